/*
 * Stand-in for the OZ licence library (oz.system2, a separate jar of the maker).
 * Hex text of a byte array.
 */
package oz.system2;

public class HexEncoder
{
	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	public static String encode(byte[] data)
	{
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++)
		{
			out[i * 2] = DIGITS[(data[i] >> 4) & 0x0F];
			out[i * 2 + 1] = DIGITS[data[i] & 0x0F];
		}
		return new String(out);
	}
}
