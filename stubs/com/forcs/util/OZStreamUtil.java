/*
 * Stand-in for the maker's utility library (com.forcs.util, a separate jar): stream helpers.
 */
package com.forcs.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class OZStreamUtil
{
	/**
	 * The bytes the stream holds at hand (what can be read without blocking), e.g. the rest of a
	 * request that did not match the protocol, for the log.
	 */
	public static byte[] getBytes(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int available;
		while ((available = in.available()) > 0) {
			int n = in.read(buffer, 0, Math.min(buffer.length, available));
			if (n <= 0) {
				break;
			}
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
