package oz.framework.cp.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads what OZDataOutputStream writes: writeString (int char count, then UTF-16BE chars;
 * -1 from writeNull reads as null) and writeUTF2 (u16 byte count, or 0xFFFF and an int count,
 * then UTF-8 bytes). Everything else is plain big-endian DataInputStream.
 */
public class OZDataInputStream extends DataInputStream
{
    public OZDataInputStream(InputStream inputstream)
    {
        super(inputstream);
    }

    public final String readString()
        throws IOException
    {
        int len = readInt();
        if(len == -1)
            return null;
        if(len < 0)
            throw new IOException("Invalid string length: " + len);
        char chars[] = new char[len];
        for(int i = 0; i < len; i++)
            chars[i] = readChar();

        return new String(chars);
    }

    public final String readUTF2()
        throws IOException
    {
        int length = readUnsignedShort();
        if(length == 65535)
            length = readInt();
        if(length < 0)
            throw new IOException("Invalid UTF2 length: " + length);
        byte bytes[] = new byte[length];
        readFully(bytes);
        return new String(bytes, "UTF8");
    }
}
