/*
 * Stand-in for jazzlib (net.sf.jazzlib, a pure-Java zip library bundled by the maker): writes a zip file, on java.util.zip.
 */
package net.sf.jazzlib;

import java.io.OutputStream;

public class ZipOutputStream extends java.util.zip.ZipOutputStream
{
	public ZipOutputStream(OutputStream out)
	{
		super(out);
	}
}
