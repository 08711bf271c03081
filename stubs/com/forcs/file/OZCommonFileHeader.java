/*
 * Stand-in for the maker's file library (com.forcs.file, a separate jar).
 * OZCommonFileHeader: the header in front of an OZ file (ODI, OZR, ...). Layout, big-endian:
 *   magic "OZFH" (4 bytes) | file type (DataOutput.writeUTF) | version v1..v4 (4 ints) |
 *   description length (int) | description (UTF-8 bytes)
 * then the body. A description "@<slot>:<company code>" marks an encrypted body: GZIP of the plain body,
 * encrypted with oz.framework.cp.io.EncryptedOutputStream under the key GetUserPassKey(slot) gives for that
 * product key's company code (s_PasswordMap, filled from the product key file). A file without a header
 * (plain XML) is accepted by FetchHeader as it is.
 */
package com.forcs.file;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import oz.framework.cp.Crypto;

public class OZCommonFileHeader
{
	private static final byte[] MAGIC = { 'O', 'Z', 'F', 'H' };
	private static final int MAX_DESCRIPTION = 1 << 20;

	/** company code -> "" for each valid product key (filled by OZItemEncryptionManager) */
	public static final Hashtable s_PasswordMap = new Hashtable();

	private String fileType;
	private String header = null;
	private VERSION_INFO version = new VERSION_INFO(0, 0, 0, 0);
	private byte[] description = null;

	private String passKeyCode = null;
	private int passKeySlot = 0;

	/** fileType: the type this header is for and writes, e.g. "ODI" or "OZR" */
	public OZCommonFileHeader(String fileType)
	{
		this.fileType = fileType;
	}

	/** Same as FetchHeader(in, false). */
	public InputStream FetchHeader(InputStream in) throws IOException
	{
		return FetchHeader(in, false);
	}

	/**
	 * Reads the header, if the stream has one, and returns the body: the stream itself after the header, or the
	 * decrypted body of an encrypted file, or the whole stream when it has no header.
	 * Unless anyType, a header of another file type than this one's (case aside) is refused.
	 */
	public InputStream FetchHeader(InputStream in, boolean anyType) throws IOException
	{
		if (!in.markSupported()) {
			in = new BufferedInputStream(in);
		}
		in.mark(MAGIC.length);
		byte[] magic = new byte[MAGIC.length];
		int n = 0;
		for (int r; n < magic.length && (r = in.read(magic, n, magic.length - n)) > 0; n += r) {
		}
		if (n < MAGIC.length || !Arrays.equals(magic, MAGIC)) {
			in.reset();
			header = null;
			return in;
		}
		readFields(new DataInputStream(in));
		if (!anyType && !header.equalsIgnoreCase(fileType)) {
			throw new IOException("Error occurred during fetching file header; " + fileType + " expected, " + header + " found");
		}
		fileType = header;

		String desc = description == null ? "" : new String(description, StandardCharsets.UTF_8);
		if (!desc.startsWith("@")) {
			return in;
		}
		int colon = desc.indexOf(':');
		String code = colon > 0 ? desc.substring(colon + 1) : "";
		if (!s_PasswordMap.containsKey(code)) {
			throw new IOException("The file is encrypted for a product key that is not installed");
		}
		int slot;
		try {
			slot = Integer.parseInt(desc.substring(1, colon));
		}
		catch (NumberFormatException e) {
			throw new IOException("Invalid description of an encrypted file");
		}
		return new GZIPInputStream(new CipherInputStream(in, Crypto.getCipher(Cipher.DECRYPT_MODE, passKey(code, slot))));
	}

	/**
	 * Reads the header from the stream, which is left just after it, and returns its file type.
	 * A stream without a header is refused.
	 */
	public String ParseHeader(InputStream in) throws IOException
	{
		DataInputStream din = new DataInputStream(in);
		byte[] magic = new byte[MAGIC.length];
		din.readFully(magic);
		if (!Arrays.equals(magic, MAGIC)) {
			throw new IOException("Error occurred during fetching file header; " + fileType);
		}
		readFields(din);
		fileType = header;
		return header;
	}

	private void readFields(DataInputStream in) throws IOException
	{
		header = in.readUTF();
		version = new VERSION_INFO(in.readInt(), in.readInt(), in.readInt(), in.readInt());
		int length = in.readInt();
		if (length < 0 || length > MAX_DESCRIPTION) {
			throw new IOException("Invalid file header; description length " + length);
		}
		description = new byte[length];
		in.readFully(description);
	}

	/** Writes the header (this type, version and description); the stream is flushed, not closed. */
	public void WriteHeader(OutputStream out) throws IOException
	{
		DataOutputStream dout = new DataOutputStream(out);
		dout.write(MAGIC);
		dout.writeUTF(fileType);
		dout.writeInt(version.v1);
		dout.writeInt(version.v2);
		dout.writeInt(version.v3);
		dout.writeInt(version.v4);
		byte[] desc = description == null ? new byte[0] : description;
		dout.writeInt(desc.length);
		dout.write(desc);
		dout.flush();
	}

	/** the file type read from the stream, or null when none was read */
	public String GetHeader()
	{
		return header;
	}

	public void SetFileType(String fileType)
	{
		this.fileType = fileType;
	}

	public VERSION_INFO GetVersion()
	{
		return version;
	}

	public void SetVersion(VERSION_INFO version)
	{
		this.version = version;
	}

	/** the description bytes, or null when there are none */
	public byte[] GetDescription()
	{
		return description == null || description.length == 0 ? null : description;
	}

	/** The description that marks a body encrypted with the key GetUserPassKey gave this header. */
	public String GetDescription(String key)
	{
		if (passKeyCode == null || !passKey(passKeyCode, passKeySlot).equals(key)) {
			throw new IllegalArgumentException("The key was not given by this header");
		}
		return "@" + passKeySlot + ":" + passKeyCode;
	}

	public void SetDescriptionText(String text)
	{
		description = text == null ? null : text.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The key to encrypt a body with, for the given key slot, from the installed product keys (the first company
	 * code in order); null when no product key is installed.
	 */
	public String GetUserPassKey(int slot)
	{
		TreeSet codes = new TreeSet(s_PasswordMap.keySet());
		if (codes.isEmpty()) {
			return null;
		}
		passKeyCode = (String) codes.first();
		passKeySlot = slot;
		return passKey(passKeyCode, slot);
	}

	private static String passKey(String code, int slot)
	{
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest((slot + ":" + code).getBytes(StandardCharsets.UTF_8));
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < hash.length; i++) {
				sb.append(Integer.toHexString((hash[i] & 0xFF) | 0x100).substring(1));
			}
			return sb.toString();
		}
		catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 is not available");
		}
	}
}
