/*
 * Stand-in for the maker's zip library (com.forcs.zip, a separate jar): writes a zip file, on java.util.zip,
 * with the entry names in a given encoding (UTF-8 when none is given).
 */
package com.forcs.zip;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class ZipOutputStream extends java.util.zip.ZipOutputStream
{
	public ZipOutputStream(OutputStream out)
	{
		super(out);
	}

	/** encoding: the charset of the entry names; a name that is no supported charset is refused */
	public ZipOutputStream(OutputStream out, String encoding) throws UnsupportedEncodingException
	{
		super(out, charset(encoding));
	}

	private static Charset charset(String encoding) throws UnsupportedEncodingException
	{
		try {
			return Charset.forName(encoding.trim());
		}
		catch (RuntimeException e) {
			// the text is not echoed: a caller may pass a zip password here, which this library does not support
			throw new UnsupportedEncodingException("Unsupported zip entry name encoding (password-protected zip files are not supported)");
		}
	}
}
