package oz.xml;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * The XML text of a report file (its common file header already read): anything before the first '<'
 * (a byte order mark, line breaks left after the header) is skipped, so that the parser sees the XML
 * declaration first.
 */
public class ReportInputStream extends FilterInputStream
{
	private boolean started = false;

	public ReportInputStream(InputStream in)
	{
		super(new PushbackInputStream(in, 1));
	}

	private void skipToMarkup() throws IOException
	{
		if (started)
			return;
		started = true;
		int b;
		while ((b = in.read()) >= 0 && b != '<')
		{
		}
		if (b >= 0)
			((PushbackInputStream) in).unread(b);
	}

	public int read() throws IOException
	{
		skipToMarkup();
		return in.read();
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		skipToMarkup();
		return in.read(b, off, len);
	}

	public long skip(long n) throws IOException
	{
		skipToMarkup();
		return in.skip(n);
	}

	public boolean markSupported()
	{
		return false;
	}
}
