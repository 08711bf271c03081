package oz.framework.repositoryex.adapter;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 저장소 계정의 암호를 저장하고 비교할 때 쓰는 단방향 해시.
 * 같은 암호는 언제나 같은 값이 되므로 저장된 값과 같은지로 확인한다.
 */
public class Cryptography {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * @param plain 평문 암호 (null 은 빈 문자열로 본다)
	 * @return SHA-256 digest of the UTF-8 bytes, as 64 lower-case hex digits
	 */
	public String encrypt(String plain) {
		if (plain == null) plain = "";
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(plain.getBytes(StandardCharsets.UTF_8));
			char[] out = new char[digest.length * 2];
			for (int i = 0; i < digest.length; i++) {
				out[i * 2] = HEX[(digest[i] >> 4) & 0xF];
				out[i * 2 + 1] = HEX[digest[i] & 0xF];
			}
			return new String(out);
		} catch (NoSuchAlgorithmException e) {
			// every Java platform has SHA-256
			throw new IllegalStateException(e.getMessage());
		}
	}
}
