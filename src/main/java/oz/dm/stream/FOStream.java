package oz.dm.stream;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import oz.framework.cp.io.OZDataOutputStream;

/**
 * A data module stream written to a file (created or emptied); what was written is read back from the file.
 */
public class FOStream extends OZDataOutputStream {

	private final String fileName;

	public FOStream(String fileName) throws IOException {
		super(new BufferedOutputStream(new FileOutputStream(fileName)));
		this.fileName = fileName;
	}

	public String GetFileName() {
		return fileName;
	}

	public byte[] GetBytes() throws IOException {
		return GetBytes(0, size());
	}

	public byte[] GetBytes(int index, int len) throws IOException {
		flush();
		byte[] b = new byte[len];
		RandomAccessFile raf = new RandomAccessFile(fileName, "r");
		try {
			raf.seek(index);
			raf.readFully(b);
		} finally {
			raf.close();
		}
		return b;
	}
}
