package oz.webconsole.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.webconsole.json.JsonArray;
import oz.webconsole.json.JsonObject;

/**
 * File downloads of the web console. A download answers with the file's bytes,
 * preceded by an error status: a JSON array with one entry for each requested
 * item that could not be read (its stream is null), whose length in bytes the
 * header Stream-ErrorStatus-Length gives (0 when every item was read), as the
 * check-out handler writes it.
 */
public class DownloadUtil {

	public static final String ERROR_STATUS_LENGTH = "Stream-ErrorStatus-Length";

	private DownloadUtil() {
	}

	/** an octet-stream attachment named fileName */
	public static void setDownloadHeaders(OZHttpServletRequest req, OZHttpServletResponse res, String fileName) {
		String name = URLEncoder.encode(fileName == null ? "" : fileName, StandardCharsets.UTF_8).replace("+", "%20");
		res.setContentType("application/octet-stream");
		res.setHeader("Content-Disposition", "attachment; filename=\"" + name + "\"; filename*=UTF-8''" + name);
	}

	/**
	 * writes the error status of the items: names[i] is the item of streams[i];
	 * the streams themselves are not read
	 */
	public static void writeItemStreams(OutputStream out, InputStream[] streams, OZHttpServletResponse res, String[] names)
			throws IOException {
		JsonArray errors = new JsonArray();
		for (int i = 0; i < streams.length; i++) {
			if (streams[i] == null) {
				JsonObject item = new JsonObject();
				item.put("id", names != null && i < names.length ? names[i] : "");
				item.put("isSuccessable", false);
				item.put("errorMsg", "The file could not be read.");
				item.putInt("errorCode", 2000005);
				errors.put(item);
			}
		}
		byte[] status = errors.length() == 0 ? new byte[0] : errors.toString().getBytes(StandardCharsets.UTF_8);
		res.setHeader("Access-Control-Expose-Headers", ERROR_STATUS_LENGTH);
		res.setHeader(ERROR_STATUS_LENGTH, String.valueOf(status.length));
		out.write(status);
	}

	/** copies in (closed afterwards) to out; a null in writes nothing */
	public static void copyStream(OutputStream out, InputStream in, OZHttpServletResponse res) throws IOException {
		if (in == null) {
			return;
		}
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			out.flush();
		} finally {
			CloseUtil.closeQuietly(in);
		}
	}

	/** deletes a file, or a directory with everything in it */
	public static void deleteRecursively(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				deleteRecursively(children[i]);
			}
		}
		file.delete();
	}
}
