package oz.webconsole.oauth.common.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

/**
 * Token times of the web console and small request helpers of the token end point.
 * An access token lives hours, a refresh token days; the stored tokens are
 * deleted (TokenDelete) once they are older than the longest lifetime.
 */
public class TokenExpiry {

	private static final long HOUR = 60L * 60L * 1000L;
	private static final long DAY = 24L * HOUR;

	private TokenExpiry() {
	}

	/** now + hours */
	public static Date accessExpiry(int hours) {
		return new Date(System.currentTimeMillis() + hours * HOUR);
	}

	/** now + days */
	public static Date refreshExpiry(int days) {
		return new Date(System.currentTimeMillis() + days * DAY);
	}

	/** now - days: stored tokens created before this are out of date */
	public static Date cutoffDate(int days) {
		return new Date(System.currentTimeMillis() - days * DAY);
	}

	/** now in epoch seconds, the unit of the JWT "exp" claim */
	public static long now() {
		return System.currentTimeMillis() / 1000L;
	}

	public static boolean isBlankValue(String value) {
		return value == null || value.trim().length() == 0;
	}

	/**
	 * the {id, secret} of an "Authorization: Basic base64(id:secret)" header, or
	 * null when the header is absent or not of that form
	 */
	public static String[] parseBasicAuth(String header) {
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
			return null;
		}
		String decoded;
		try {
			decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int colon = decoded.indexOf(':');
		if (colon < 0) {
			return null;
		}
		return new String[] { decoded.substring(0, colon), decoded.substring(colon + 1) };
	}
}
