package oz.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Encodes file names for the Content-Disposition header of downloads.
 */
public class FileNameEncoder
{
	/**
	 * the URL-encoded form of name in charset (a blank becomes '+').
	 *
	 * @throws IllegalArgumentException charset is not supported
	 */
	public static String encode(String name, String charset)
	{
		try
		{
			return URLEncoder.encode(name, charset);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalArgumentException("Unsupported encoding : " + charset);
		}
	}
}
