package oz.util;

import java.util.Base64;

/**
 * Base64 (RFC 4648, with padding).
 */
public class OZBase64
{
	public static String encode(byte[] data)
	{
		return Base64.getEncoder().encodeToString(data);
	}

	/**
	 * @throws IllegalArgumentException text is not Base64
	 */
	public static byte[] decode(String text)
	{
		return Base64.getDecoder().decode(text);
	}
}
