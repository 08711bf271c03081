/*
 * Stand-in for the maker's zip library (com.forcs.zip, a separate jar): a zip entry, on java.util.zip.
 */
package com.forcs.zip;

public class ZipEntry extends java.util.zip.ZipEntry
{
	public ZipEntry(String name)
	{
		super(name);
	}
}
