package oz.framework.cp.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

import oz.framework.cp.Crypto;

/**
 * Encrypts what is written to it with the given key (Crypto.getCipher: AES/CBC/PKCS5Padding,
 * key and IV from SHA-256 of the key). With encrypt false the bytes pass through unchanged.
 * close() writes the final cipher block and closes the stream underneath.
 */
public class EncryptedOutputStream extends FilterOutputStream
{
    public EncryptedOutputStream(OutputStream out, String key, boolean encrypt)
    {
        super(encrypt ? new CipherOutputStream(out, Crypto.getCipher(Cipher.ENCRYPT_MODE, key)) : out);
    }

    public void write(byte b[], int off, int len)
        throws IOException
    {
        out.write(b, off, len);
    }

    public void writeEncrypted(byte b[], int off, int len)
        throws IOException
    {
        write(b, off, len);
    }
}
