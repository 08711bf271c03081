/*
 * Writes length-prefixed strings, null markers, stack traces and UTF-8 text to a wrapped stream,
 * with DataOutputStream's big-endian primitives for prefixes. Strings go as an int char count then
 * two bytes per char, and a null marker as a count of -1.
 */
package oz.framework.cp.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import oz.dm.stream.DMOutputStream;

public class OZDataOutputStream extends DataOutputStream
implements DMOutputStream
{
    public OZDataOutputStream(OutputStream outputstream)
    {
        super(outputstream);
    }

    public OutputStream getOriginalOutputStream()
    {
        return out;
    }

    /**
     * The return value counts only the char bytes, not the 4-byte prefix: "ab" writes 8 bytes but
     * returns 4.
     */
    public final int writeString(String str)
        throws IOException
    {
        // A null string is sent as an empty one (count 0), not as the -1 marker from writeNull.
        if(str == null)
        {
            str = new String("");
            return writeString(str);
        }
        int len = str.length();
        writeInt(len);
        char chars[] = new char[len];
        str.getChars(0, len, chars, 0);
        for(int i = 0; i < len; i++)
        {
            // These bytes go straight to the wrapped stream, so DataOutputStream's written counter
            // leaves them out.
            out.write(chars[i] >>> 8 & 0xff);
            out.write(chars[i] >>> 0 & 0xff);
        }

        return len * 2;
    }

    public final int writeNull()
        throws IOException
    {
        writeInt(-1);
        return 4;
    }

    public final int writeException(Throwable t)
        throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(bos);
        t.printStackTrace(pw);
        pw.flush();
        String message = bos.toString();
        pw.close();
        return writeString(message);
    }

    public final void writeUTF2(String s)
        throws IOException
    {
        byte bytes[] = s.getBytes("UTF8");
        int length = bytes.length;
        // From 65535 bytes up, 65535 is written as an escape and then a 4-byte length, so 70000
        // bytes gives FF FF then int 70000.
        if(length >= 65535)
        {
            writeShort(65535);
            writeInt(length);
        } else
        {
            writeByte(length >>> 8 & 0xff);
            writeByte(length >>> 0 & 0xff);
        }
        write(bytes, 0, length);
    }

    public boolean SetPos(int pos, int origin)
        throws IOException
    {
        return false;
    }

    public byte[] GetBytes()
        throws IOException
    {
        return null;
    }

    public byte[] GetBytes(int index, int len)
        throws IOException
    {
        return null;
    }
}
