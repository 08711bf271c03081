package oz.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

/**
 * Stream helpers: copying, closing, the framed streams of the protocol and the text form of requests.
 * <p>
 * Framed stream: an int byte count (-1 for none), then the bytes. Compressed framed stream: the same
 * frame holding the GZIP form of the data.
 * <p>
 * Text form of a request: each byte of the binary request as two hex digits ("00002711..." for 10001).
 */
public class StreamUtil
{
	private static final int BUFFER_SIZE = 8192;

	// ------------------------------------------------------------------ closing

	public static void closeQuietly(Closeable c)
	{
		if (c == null)
			return;
		try
		{
			c.close();
		}
		catch (IOException ignore)
		{
		}
	}

	/** closes c, ignoring errors */
	public static void close(Closeable c)
	{
		closeQuietly(c);
	}

	// ------------------------------------------------------------------ copying

	/**
	 * copies in to its end into out.
	 *
	 * @return the number of bytes copied
	 */
	public static int copy(InputStream in, OutputStream out) throws IOException
	{
		return copy(in, out, BUFFER_SIZE);
	}

	public static int copy(InputStream in, OutputStream out, int bufferSize) throws IOException
	{
		byte[] buf = new byte[bufferSize > 0 ? bufferSize : BUFFER_SIZE];
		int total = 0;
		for (int n; (n = in.read(buf)) > 0;)
		{
			out.write(buf, 0, n);
			total += n;
		}
		return total;
	}

	/**
	 * copies the GZIP data of in, to its end, uncompressed into out.
	 *
	 * @return the number of uncompressed bytes
	 */
	public static int copyDecompressed(InputStream in, OutputStream out) throws IOException
	{
		return copy(new GZIPInputStream(in), out);
	}

	/** all bytes of in to its end */
	public static byte[] readFully(InputStream in) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try
		{
			copy(in, bos);
		}
		finally
		{
			closeQuietly(in);
		}
		return bos.toByteArray();
	}

	/** all remaining bytes of in */
	public static byte[] readBytes(DataInputStream in) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		copy(in, bos);
		return bos.toByteArray();
	}

	// ------------------------------------------------------------------ framed streams

	/** writes the rest of in as a framed stream (-1 for a null in) */
	public static void writeStream(OZDataOutputStream out, InputStream in) throws IOException
	{
		if (in == null)
		{
			out.writeInt(-1);
			return;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		copy(in, bos);
		out.writeInt(bos.size());
		bos.writeTo(out);
	}

	/** reads a framed stream (null for -1) */
	public static InputStream readStream(OZDataInputStream in) throws IOException
	{
		int length = in.readInt();
		if (length < 0)
			return null;
		byte[] data = new byte[length];
		in.readFully(data);
		return new ByteArrayInputStream(data);
	}

	/** writes the rest of in compressed, as a compressed framed stream (-1 for a null in) */
	public static void writeCompressedStream(OZDataOutputStream out, InputStream in) throws IOException
	{
		if (in == null)
		{
			out.writeInt(-1);
			return;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(bos);
		copy(in, gz);
		gz.finish();
		out.writeInt(bos.size());
		bos.writeTo(out);
	}

	public static void writeCompressed(OZDataOutputStream out, InputStream in) throws IOException
	{
		writeCompressedStream(out, in);
	}

	/**
	 * reads a compressed framed stream and gives its data uncompressed (null for -1), in memory as readStream
	 * does, so that readers may mark and reset it (the RDB item store does)
	 */
	public static InputStream readCompressedStream(OZDataInputStream in) throws IOException
	{
		InputStream frame = readStream(in);
		return frame == null ? null : new ByteArrayInputStream(new GZIPInputStream(frame).readAllBytes());
	}

	/**
	 * the uncompressed data of a compressed framed stream, or, if in starts with the GZIP magic number,
	 * of bare GZIP data to the end of in; read whole, so that available() is its length (ozreflect's Content-Length).
	 */
	public static InputStream decompress(InputStream in) throws IOException
	{
		PushbackInputStream pin = new PushbackInputStream(in, 2);
		int b1 = pin.read();
		int b2 = pin.read();
		if (b2 >= 0)
			pin.unread(b2);
		if (b1 >= 0)
			pin.unread(b1);
		if (b1 == 0x1f && b2 == 0x8b)
			return new ByteArrayInputStream(new GZIPInputStream(pin).readAllBytes());
		DataInputStream din = new DataInputStream(pin);
		int length = din.readInt();
		if (length < 0)
			throw new IOException("No compressed data");
		byte[] data = new byte[length];
		din.readFully(data);
		return new ByteArrayInputStream(new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes());
	}

	// ------------------------------------------------------------------ properties

	/** writes an int count, then each key and value as strings, in order (a null properties as none) */
	public static void writeSortProperties(OZDataOutputStream out, SortProperties properties) throws IOException
	{
		if (properties == null)
		{
			out.writeInt(0);
			return;
		}
		Vector keys = properties.propertyNames();
		out.writeInt(keys.size());
		for (int i = 0; i < keys.size(); i++)
		{
			String key = (String) keys.get(i);
			out.writeString(key);
			out.writeString(properties.getProperty(key, ""));
		}
	}

	public static SortProperties readSortProperties(OZDataInputStream in) throws IOException
	{
		SortProperties properties = new SortProperties();
		int count = in.readInt();
		for (int i = 0; i < count; i++)
		{
			String key = in.readString();
			properties.setProperty(key, in.readString());
		}
		return properties;
	}

	// ------------------------------------------------------------------ text form of requests

	/**
	 * the bytes of a request sent in text form: two hex digits per byte (either case); line breaks and
	 * other white space are skipped.
	 *
	 * @throws IOException a character is not a hex digit, or a digit is left over
	 */
	public static byte[] decodeBytes(byte[] text) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream(text.length / 2);
		int high = -1;
		for (int i = 0; i < text.length; i++)
		{
			char c = (char) (text[i] & 0xff);
			if (Character.isWhitespace(c))
				continue;
			int digit = Character.digit(c, 16);
			if (digit < 0)
				throw new IOException("Invalid character in encoded request at " + i);
			if (high < 0)
			{
				high = digit;
			}
			else
			{
				bos.write((high << 4) | digit);
				high = -1;
			}
		}
		if (high >= 0)
			throw new IOException("Odd number of digits in encoded request");
		return bos.toByteArray();
	}
}
