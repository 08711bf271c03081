package oz.framework.cp.io;

import java.io.OutputStream;

/**
 * An OutputStream that throws away everything written to it.
 */
public class DiscardOutputStream extends OutputStream
{
    public void write(int b)
    {
    }

    public void write(byte b[], int off, int len)
    {
    }
}
