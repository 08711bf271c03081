package oz.dm;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream whose buffer can be read without a copy: getBuffer() gives the internal array,
 * valid up to size().
 */
public class MemoryOutputStream extends ByteArrayOutputStream {

	public MemoryOutputStream() {
		super();
	}

	public MemoryOutputStream(int size) {
		super(size);
	}

	public byte[] getBuffer() {
		return buf;
	}
}
