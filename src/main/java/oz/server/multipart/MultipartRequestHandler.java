package oz.server.multipart;

import com.forcs.log4oz.OZLog;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Hashtable;

import javax.mail.internet.MimeUtility;

import oz.framework.log.OZLogManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.util.FilePathUtil;
import oz.util.StreamUtil;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Reflects a file uploaded as multipart/form-data ('ozreflect2') back to the
 * client as a download: the multipart form of the 'ozreflect' request. The
 * file is the part that has a file name; the form fields (or the request
 * parameters) 'compress', 'OZ-Content-Type', 'OZ-Content-Disposition-Type'
 * and 'filename' mean what they mean for 'ozreflect'.
 */
public class MultipartRequestHandler {

	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + "." + "server");

	private Hashtable<String, String> fields = new Hashtable<String, String>();

	private byte[] fileData = null;

	private String fileName = null;

	public boolean isMultipartRequest(OZHttpServletRequest req) {
		return getBoundary(req.getHeader("Content-Type")) != null;
	}

	public void handleRequest(OZHttpServletRequest req, OZHttpServletResponse rsp) throws IOException {
		log.info("Start to reflect user provided multipart data. ");

		parse(req.getInputStream().readAllBytes(), getBoundary(req.getHeader("Content-Type")));
		if (fileData == null) {
			rsp.sendError(400, "Cannot resolve file to reflect. ");
			return;
		}

		InputStream in = new ByteArrayInputStream(fileData);
		if ("true".equalsIgnoreCase(getParameter(req, "compress"))) {
			in = StreamUtil.decompress(in);
		}
		byte[] data = in.readAllBytes();

		String contentType = getParameter(req, "OZ-Content-Type");
		if (StringUtil2.isEmpty(contentType)) {
			contentType = "application/octet-stream";
		}
		rsp.setContentType(contentType);

		String dispositionType = getParameter(req, "OZ-Content-Disposition-Type");
		if (StringUtil2.isEmpty(dispositionType)) {
			dispositionType = "attachment";
		}

		String filename = getParameter(req, "filename");
		filename = filename == null ? fileName : URLDecoder.decode(filename, "UTF-8");
		if (!StringUtil2.isEmpty(filename)) {
			String userAgent = req.getHeader("user-agent");
			if (userAgent != null && userAgent.indexOf("MSIE 5.5") > -1) {
				rsp.setHeader("Content-Disposition", "filename=" + FilePathUtil.encodeFileName(filename, "UTF-8") + ";");
			} else if (userAgent != null && userAgent.indexOf("MSIE") > -1) {
				rsp.setHeader("Content-Disposition", dispositionType + "; filename=" + FilePathUtil.encodeFileName(filename, "UTF-8") + ";");
			} else {
				rsp.setHeader("Content-Disposition", dispositionType + "; filename=" + MimeUtility.encodeText(filename, "utf-8", "B") + ";");
			}
		}

		rsp.setContentLength(data.length);
		OutputStream out = new BufferedOutputStream(rsp.getOutputStream());
		out.write(data);
		out.flush();

		log.info("Success to reflect user provided multipart data. ");
	}

	private String getParameter(OZHttpServletRequest req, String name) {
		String value = fields.get(name);
		return value != null ? value : req.getParameter(name);
	}

	/** the boundary of a multipart/form-data content type, or null */
	private static String getBoundary(String contentType) {
		if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data")) {
			return null;
		}
		int index = contentType.toLowerCase().indexOf("boundary=");
		if (index < 0) {
			return null;
		}
		String boundary = contentType.substring(index + 9);
		int end = boundary.indexOf(';');
		if (end >= 0) {
			boundary = boundary.substring(0, end);
		}
		boundary = boundary.trim();
		if (boundary.length() > 1 && boundary.startsWith("\"") && boundary.endsWith("\"")) {
			boundary = boundary.substring(1, boundary.length() - 1);
		}
		return boundary.length() == 0 ? null : boundary;
	}

	/** splits the body into its parts: the form fields and the first file */
	private void parse(byte[] body, String boundary) throws IOException {
		byte[] delimiter = ("\r\n--" + boundary).getBytes("ISO-8859-1");
		byte[] headerEnd = new byte[] { '\r', '\n', '\r', '\n' };
		// the first delimiter stands at the start, without the CRLF before it
		int pos = indexOf(body, ("--" + boundary).getBytes("ISO-8859-1"), 0);
		if (pos < 0) {
			throw new IOException("The multipart data has no boundary.");
		}
		pos = pos + delimiter.length - 2;
		while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
			int start = indexOf(body, headerEnd, pos);
			int next = start < 0 ? -1 : indexOf(body, delimiter, start + 4);
			if (next < 0) {
				throw new IOException("The multipart data is not complete.");
			}
			String name = null;
			String filename = null;
			String[] headers = new String(body, pos, start - pos, "UTF-8").trim().split("\r\n");
			for (int i = 0; i < headers.length; i++) {
				if (headers[i].toLowerCase().startsWith("content-disposition:")) {
					name = getHeaderParameter(headers[i], "name");
					filename = getHeaderParameter(headers[i], "filename");
				}
			}
			start = start + 4;
			if (filename != null) {
				if (fileData == null) {
					fileName = filename;
					fileData = new byte[next - start];
					System.arraycopy(body, start, fileData, 0, next - start);
				}
			} else if (name != null && !fields.containsKey(name)) {
				fields.put(name, new String(body, start, next - start, "UTF-8"));
			}
			pos = next + delimiter.length;
		}
	}

	/** the value of 'key="value"' in a header line, or null */
	private static String getHeaderParameter(String line, String key) {
		String[] items = line.split(";");
		for (int i = 1; i < items.length; i++) {
			String item = items[i].trim();
			if (item.toLowerCase().startsWith(key + "=")) {
				String value = item.substring(key.length() + 1).trim();
				if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
					value = value.substring(1, value.length() - 1);
				}
				return value;
			}
		}
		return null;
	}

	/** the index of pattern in data from 'from' on, or -1 */
	private static int indexOf(byte[] data, byte[] pattern, int from) {
		for (int i = from; i + pattern.length <= data.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) {
				j++;
			}
			if (j == pattern.length) {
				return i;
			}
		}
		return -1;
	}
}
