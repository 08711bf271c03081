package oz.framework.cp.io;

import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Deflates (zlib) the data written to it; flush() pushes out everything written so far
 * (sync flush), so a reader with an InflaterInputStream gets the rows as they are fetched.
 * close() finishes the deflate stream; the response stream underneath stays open.
 */
public class CompressedOutputStream extends DeflaterOutputStream
{
    private boolean closed = false;

    public CompressedOutputStream(OZDataOutputStream out)
        throws IOException
    {
        this(out, 512);
    }

    public CompressedOutputStream(OZDataOutputStream out, int bufferSize)
        throws IOException
    {
        super(out, new Deflater(), bufferSize > 0 ? bufferSize : 512, true);
    }

    public void close()
        throws IOException
    {
        if(closed)
            return;
        closed = true;
        finish();
        def.end();
        out.flush();
    }
}
