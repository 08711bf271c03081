package oz.webconsole.oauth.issuer;

import java.security.SecureRandom;

/**
 * Makes random token values: 32 random bytes as 64 hexadecimal digits.
 */
public class RandomTokenGenerator {

	private static final SecureRandom random = new SecureRandom();

	public String generateValue() {
		byte[] bytes = new byte[32];
		random.nextBytes(bytes);
		StringBuilder sb = new StringBuilder(64);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
