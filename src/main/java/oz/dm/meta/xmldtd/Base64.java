package oz.dm.meta.xmldtd;

/**
 * Base64 (RFC 2045 alphabet) for the ODI/XML values and the web requests that carry binary data.
 * decode skips characters outside the alphabet (line breaks, blanks).
 */
public final class Base64 {

	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
	private static final int[] CODES = new int[128];

	static {
		for (int i = 0; i < CODES.length; i++) CODES[i] = -1;
		for (int i = 0; i < ALPHABET.length; i++) CODES[ALPHABET[i]] = i;
	}

	private Base64() {
	}

	public static String encode(byte[] data) {
		if (data == null) return null;
		StringBuffer sb = new StringBuffer((data.length + 2) / 3 * 4);
		for (int i = 0; i < data.length; i += 3) {
			int b0 = data[i] & 0xff;
			int b1 = i + 1 < data.length ? data[i + 1] & 0xff : 0;
			int b2 = i + 2 < data.length ? data[i + 2] & 0xff : 0;
			sb.append(ALPHABET[b0 >> 2]);
			sb.append(ALPHABET[((b0 & 0x03) << 4) | (b1 >> 4)]);
			sb.append(i + 1 < data.length ? ALPHABET[((b1 & 0x0f) << 2) | (b2 >> 6)] : '=');
			sb.append(i + 2 < data.length ? ALPHABET[b2 & 0x3f] : '=');
		}
		return sb.toString();
	}

	public static byte[] decode(String data) {
		if (data == null) return null;
		byte[] out = new byte[data.length() * 3 / 4 + 3];
		int len = 0;
		int bits = 0;
		int count = 0;
		for (int i = 0; i < data.length(); i++) {
			char c = data.charAt(i);
			if (c == '=') break;
			int code = c < 128 ? CODES[c] : -1;
			if (code < 0) continue;
			bits = (bits << 6) | code;
			count++;
			if (count == 4) {
				out[len++] = (byte)(bits >> 16);
				out[len++] = (byte)(bits >> 8);
				out[len++] = (byte)bits;
				bits = 0;
				count = 0;
			}
		}
		if (count == 2) {
			out[len++] = (byte)(bits >> 4);
		} else if (count == 3) {
			out[len++] = (byte)(bits >> 10);
			out[len++] = (byte)(bits >> 2);
		}
		byte[] result = new byte[len];
		System.arraycopy(out, 0, result, 0, len);
		return result;
	}
}
