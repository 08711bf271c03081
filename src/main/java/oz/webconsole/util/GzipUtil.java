package oz.webconsole.util;

import com.forcs.log4oz.OZLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import oz.server.servlet.OZHttpServletRequest;

/**
 * gzip content encoding of downloads, and reading of whole streams.
 */
public class GzipUtil {

	private GzipUtil() {
	}

	/** true if the client accepts a gzip-encoded answer */
	public static boolean acceptsGzip(OZHttpServletRequest req) {
		String accept = req.getHeader("Accept-Encoding");
		return accept != null && accept.toLowerCase().indexOf("gzip") >= 0;
	}

	/** writes the gzip form of src to dest */
	public static void gzipFile(File src, File dest) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = null;
		try {
			out = new GZIPOutputStream(new FileOutputStream(dest));
			in.transferTo(out);
		} finally {
			CloseUtil.closeQuietly(in);
			CloseUtil.closeQuietly(out);
		}
	}

	/** the gzip form of data if gzip is set, else data itself (also when compressing fails) */
	public static byte[] gzipBytes(byte[] data, boolean gzip, OZLog logger) {
		if (!gzip) {
			return data;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			GZIPOutputStream out = new GZIPOutputStream(bytes);
			out.write(data);
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			logger.error("Fail to gzip the data : " + e.getMessage(), e);
			return data;
		}
	}

	/** everything in up to its end; in is closed */
	public static byte[] readAllBytes(InputStream in) throws IOException {
		try {
			return in.readAllBytes();
		} finally {
			CloseUtil.closeQuietly(in);
		}
	}

	/** the content of in (closed afterwards) in memory, so that available() gives its whole length */
	public static InputStream bufferStream(InputStream in) throws IOException {
		return new ByteArrayInputStream(readAllBytes(in));
	}

	/** exactly length bytes of in */
	public static byte[] readFully(DataInputStream in, int length) throws IOException {
		byte[] data = new byte[length];
		in.readFully(data);
		return data;
	}
}
