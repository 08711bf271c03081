/*
 * Stand-in for jazzlib (net.sf.jazzlib, a pure-Java zip library bundled by the maker): a zip entry, on java.util.zip.
 */
package net.sf.jazzlib;

public class ZipEntry extends java.util.zip.ZipEntry
{
	public ZipEntry(String name)
	{
		super(name);
	}
}
