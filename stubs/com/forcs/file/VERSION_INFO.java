/*
 * Stand-in for the maker's file library (com.forcs.file, a separate jar).
 * VERSION_INFO: the four-part version in the header of an OZ file (see OZCommonFileHeader).
 */
package com.forcs.file;

public class VERSION_INFO
{
	public int v1;
	public int v2;
	public int v3;
	public int v4;

	public VERSION_INFO(int v1, int v2, int v3, int v4)
	{
		this.v1 = v1;
		this.v2 = v2;
		this.v3 = v3;
		this.v4 = v4;
	}
}
