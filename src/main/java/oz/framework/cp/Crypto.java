package oz.framework.cp;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import oz.framework.cp.message.OZFrameworkConst;

/**
 * Symmetric encryption shared by the server and its clients.
 * AES/CBC/PKCS5Padding; the AES key is bytes 0-15 and the IV bytes 16-31 of SHA-256(UTF-8 key).
 * Text values ("[encryptedforserver]." parameters, Environment user/password) use the product key
 * OZFrameworkConst.DEFAULT_PASSWORD and travel as Base64; viewer tokens use the product key plus
 * an int (the HTTP session hash) and travel as URL-safe Base64 without padding.
 */
public class Crypto
{
    private Crypto()
    {
    }

    /** The cipher for the given key (Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE). */
    public static Cipher getCipher(int mode, String key)
    {
        try
        {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(Arrays.copyOfRange(hash, 0, 16), "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(hash, 16, 32)));
            return cipher;
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException("AES is not available: " + e.getMessage(), e);
        }
    }

    private static byte[] run(int mode, String key, byte[] data)
    {
        try
        {
            return getCipher(mode, key).doFinal(data);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalArgumentException("Invalid encrypted value", e);
        }
    }

    /** Encrypts a UTF-8 text with the product key; the result is Base64. */
    public static String encrypt(String plain)
    {
        byte[] data = run(Cipher.ENCRYPT_MODE, OZFrameworkConst.DEFAULT_PASSWORD, plain.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(data);
    }

    /** Decrypts a value encrypted with the product key; the text is in the platform charset. */
    public static String decrypt(String encrypted)
    {
        return decryptUtf8(encrypted, false);
    }

    /** Decrypts a value encrypted with the product key; utf8 tells whether the text is UTF-8 or the platform charset. */
    public static String decryptUtf8(String encrypted, boolean utf8)
    {
        byte[] data;
        try
        {
            data = Base64.getDecoder().decode(encrypted.trim());
        }
        catch (IllegalArgumentException e)
        {
            throw new IllegalArgumentException("Invalid encrypted value", e);
        }
        data = run(Cipher.DECRYPT_MODE, OZFrameworkConst.DEFAULT_PASSWORD, data);
        return new String(data, utf8 ? StandardCharsets.UTF_8 : Charset.defaultCharset());
    }

    public static String decryptWithCharset(String encrypted, boolean utf8)
    {
        return decryptUtf8(encrypted, utf8);
    }

    public static String decryptWithEncoding(String encrypted, boolean utf8)
    {
        return decryptUtf8(encrypted, utf8);
    }

    /** Encrypts a viewer token bound to the given key (the HTTP session hash). */
    public static String encrypt(String token, int key)
    {
        byte[] data = run(Cipher.ENCRYPT_MODE, OZFrameworkConst.DEFAULT_PASSWORD + ":" + key, token.getBytes(StandardCharsets.UTF_8));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    /** Decodes a token made by encrypt(String, int) with the same key; returns "" when it does not decode. */
    public static String decodeToken(String token, int key)
    {
        try
        {
            byte[] data = run(Cipher.DECRYPT_MODE, OZFrameworkConst.DEFAULT_PASSWORD + ":" + key, Base64.getUrlDecoder().decode(token.trim()));
            return new String(data, StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException e)
        {
            return "";
        }
    }
}
