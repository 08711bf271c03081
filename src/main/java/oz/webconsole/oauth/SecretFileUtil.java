package oz.webconsole.oauth;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Pattern;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repositoryex.adapter.local.OZLocalRepositoryAdapter;

/**
 * The web console secret in the local repository's password file
 * (OZLocalRepositoryAdapter.PASS_FILE): one OZDataOutputStream string
 * "&lt;admin id&gt;$OZ$&lt;password hash&gt;$OZ$&lt;secret&gt;".
 */
public class SecretFileUtil {

	private SecretFileUtil() {
	}

	/** the fields of the file's content: admin id, password hash and, when set, the secret */
	public static String[] readSecretParts(String path, String content) throws IOException {
		String[] parts = content == null ? new String[0]
				: content.split(Pattern.quote(OZLocalRepositoryAdapter.PASS_FILE_SEPARATOR), -1);
		if (parts.length < 2 || parts[0].length() == 0) {
			throw new IOException("Invalid repository password file : " + path);
		}
		return parts;
	}

	/** the secret kept in the file, or null when it has none */
	public static String readSecret(String path) throws IOException {
		OZDataInputStream in = new OZDataInputStream(new FileInputStream(path));
		try {
			String[] parts = readSecretParts(path, in.readString());
			return parts.length > 2 && parts[2].length() > 0 ? parts[2] : null;
		} finally {
			in.close();
		}
	}

	/**
	 * writes the file again with the same account and a new secret, and tells
	 * whether the file now holds that secret
	 */
	public static boolean verifySecret(String path, String adminId, String passwordHash, String secret) throws IOException {
		OZDataOutputStream out = new OZDataOutputStream(new FileOutputStream(path, false));
		try {
			String sep = OZLocalRepositoryAdapter.PASS_FILE_SEPARATOR;
			out.writeString(adminId + sep + passwordHash + sep + secret);
			out.flush();
		} finally {
			out.close();
		}
		return secret.equals(readSecret(path));
	}
}
