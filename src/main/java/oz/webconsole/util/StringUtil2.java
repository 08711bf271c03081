package oz.webconsole.util;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

import oz.webconsole.exception.ApiException;

/**
 * String helpers of the web console handlers (also standing for the former
 * webconsole.util.StringUtil and WebStringUtil).
 */
public class StringUtil2 {

	/** the characters a repository user, group or category name may not hold */
	private static final String RESERVED_NAME_CHARS = ":;<>\"*?@\t\\|/";

	private StringUtil2() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static int parseIntOrDefault(String s, int defaultValue) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static int parseIntOrZero(String s) {
		return parseIntOrDefault(s, 0);
	}

	/** "true"/"false" in any case; anything else gives the default */
	public static boolean parseBooleanOrDefault(String s, boolean defaultValue) {
		if (s != null) {
			if (s.trim().equalsIgnoreCase("true")) {
				return true;
			}
			if (s.trim().equalsIgnoreCase("false")) {
				return false;
			}
		}
		return defaultValue;
	}

	/** the part after the last '/' or '\' (an item id or file path gives its file name) */
	public static String getLastPathSegment(String path) {
		if (path == null) {
			return null;
		}
		int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return path.substring(i + 1);
	}

	/**
	 * cuts a repository error message at its first "//", where the adapters append
	 * their internal detail
	 */
	public static String stripAfterDoubleSlash(String message) {
		if (message == null) {
			return "";
		}
		int i = message.indexOf("//");
		return i > 0 ? message.substring(0, i) : message;
	}

	/** splits at every occurrence of the separator text, keeping empty fields */
	public static String[] splitByString(String s, String separator) {
		return s.split(Pattern.quote(separator), -1);
	}

	/** the fields from index start on, each preceded by the separator: a path such as "/g1/g2" ("/" when none) */
	public static String joinFrom(String[] fields, String separator, int start) {
		StringBuilder sb = new StringBuilder();
		for (int i = start; i < fields.length; i++) {
			sb.append(separator).append(fields[i]);
		}
		return sb.length() == 0 ? separator : sb.toString();
	}

	/** the bytes the hexadecimal digits of s stand for; other characters (the dashes of a UUID) are skipped */
	public static byte[] hexToBytes(String s) {
		StringBuilder digits = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			if (Character.digit(s.charAt(i), 16) >= 0) {
				digits.append(s.charAt(i));
			}
		}
		byte[] bytes = new byte[digits.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * the characters of s that lie within bytes [begin, end) of its EUC-KR form;
	 * a character is never cut in half
	 */
	public static String substringByEucKrBytes(String s, int begin, int end) {
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		try {
			for (int i = 0; i < s.length(); i++) {
				int len = String.valueOf(s.charAt(i)).getBytes("EUC-KR").length;
				if (pos >= begin && pos + len <= end) {
					sb.append(s.charAt(i));
				}
				pos += len;
				if (pos >= end) {
					break;
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	/**
	 * checks a user, group or category name as the RDB repository does
	 * (OZRDBRepositoryAdapter.trimAndSanityCheck) and throws the given codes
	 */
	public static void validateName(String name, String process, String kind, int nullCode, int emptyCode, int reservedCode) throws ApiException {
		if (name == null) {
			throw new ApiException(nullCode, process + ": " + kind + " name is null");
		}
		String value = name.trim();
		if (value.length() == 0) {
			throw new ApiException(emptyCode, process + ": " + kind + " name is empty");
		}
		for (int i = 0; i < value.length(); i++) {
			if (RESERVED_NAME_CHARS.indexOf(value.charAt(i)) >= 0) {
				throw new ApiException(reservedCode, "Reserved character is used: '" + value.charAt(i) + "'");
			}
		}
	}
}
