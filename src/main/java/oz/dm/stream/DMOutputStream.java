package oz.dm.stream;

import java.io.DataOutput;
import java.io.IOException;

/**
 * The stream a data module is written to: DataOutput (big-endian) plus writeUTF2 (u16 byte count, or 0xFFFF
 * and an int count, then UTF-8 bytes), its size so far, and, for streams that keep what was written, a way
 * to read it back.
 */
public interface DMOutputStream extends DataOutput {

	public void writeUTF2(String s) throws IOException;

	/** The number of bytes written so far. */
	public int size();

	public void flush() throws IOException;

	public void close() throws IOException;

	/** Moves the write position, if the stream can; false if it can not. */
	public boolean SetPos(int pos, int origin) throws IOException;

	/** All bytes written so far, or null if the stream does not keep them. */
	public byte[] GetBytes() throws IOException;

	/** len bytes written from index on, or null if the stream does not keep them. */
	public byte[] GetBytes(int index, int len) throws IOException;
}
