package oz.scheduler.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Writes a stream gzip-compressed (the form the HTML5 viewer messages carry files in).
 */
class GzipFileWriter {
	/**
	 * Compresses the input into the output and closes the output.
	 */
	static void compress(InputStream in, OutputStream out) throws IOException {
		GZIPOutputStream gz = new GZIPOutputStream(out);
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				gz.write(buf, 0, n);
			}
		} finally {
			gz.close();
		}
	}
}
