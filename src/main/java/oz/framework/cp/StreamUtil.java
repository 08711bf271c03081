package oz.framework.cp;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers of the protocol layer.
 */
public class StreamUtil
{
    private StreamUtil()
    {
    }

    /** Reads exactly len bytes into b at off; throws EOFException if the stream ends first. */
    public static void readFully(InputStream in, byte[] b, int off, int len)
        throws IOException
    {
        while (len > 0)
        {
            int n = in.read(b, off, len);
            if (n < 0)
                throw new EOFException("Stream ended " + len + " bytes early");
            off += n;
            len -= n;
        }
    }
}
