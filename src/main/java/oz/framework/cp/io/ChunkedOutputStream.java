package oz.framework.cp.io;

import java.io.FilterOutputStream;
import java.io.IOException;

/**
 * Streams data as chunks: each chunk is an int byte count followed by that many bytes.
 * A chunk is sent when the buffer (the concurrent fetch size) is full, and on flush().
 * close() flushes; the response stream underneath stays open.
 */
public class ChunkedOutputStream extends FilterOutputStream
{
    private final OZDataOutputStream dout;
    private final byte buf[];
    private int count = 0;

    public ChunkedOutputStream(OZDataOutputStream out, int chunkSize)
    {
        super(out);
        dout = out;
        buf = new byte[chunkSize > 0 ? chunkSize : 1];
    }

    public void write(int b)
        throws IOException
    {
        if(count == buf.length)
            writeChunk();
        buf[count++] = (byte)b;
    }

    public void write(byte b[], int off, int len)
        throws IOException
    {
        while(len > 0)
        {
            if(count == buf.length)
                writeChunk();
            int n = Math.min(len, buf.length - count);
            System.arraycopy(b, off, buf, count, n);
            count += n;
            off += n;
            len -= n;
        }
    }

    private void writeChunk()
        throws IOException
    {
        if(count == 0)
            return;
        dout.writeInt(count);
        dout.write(buf, 0, count);
        count = 0;
    }

    public void flush()
        throws IOException
    {
        writeChunk();
        dout.flush();
    }

    public void close()
        throws IOException
    {
        flush();
    }
}
