package oz.webconsole.upload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oz.server.servlet.OZHttpServletRequest;
import oz.webconsole.util.StringUtil2;

/**
 * Reads a multipart/form-data request of the web console: the form fields (the
 * request JSON comes in the field "q") and the uploaded files, each saved into
 * a given directory under its own file name.
 */
public class MultipartFormParser {

	private static final Pattern NAME = Pattern.compile("(?i)(?:^|;)\\s*name\\s*=\\s*(\"([^\"]*)\"|[^;]*)");

	private static final Pattern FILENAME = Pattern.compile("(?i)(?:^|;)\\s*filename\\s*=\\s*(\"([^\"]*)\"|[^;]*)");

	private final Hashtable<String, String> parameters = new Hashtable<String, String>();

	private final Vector<String> fileNames = new Vector<String>();

	private final Vector<String> filePaths = new Vector<String>();

	/**
	 * parses the request body; the files go into dir (made if missing). A field
	 * given more than once keeps its first value.
	 */
	public void parse(OZHttpServletRequest req, String dir) throws IOException {
		String boundary = getBoundary(req.getHeader("Content-Type"));
		if (boundary == null) {
			throw new IOException("The request is not multipart/form-data.");
		}
		byte[] body = req.getInputStream().readAllBytes();
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headerEnd = { '\r', '\n', '\r', '\n' };

		// the first delimiter may stand at the very start, without the CRLF before it
		int pos = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
		if (pos < 0) {
			throw new IOException("The multipart data has no boundary.");
		}
		pos += delimiter.length - 2;
		while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
			int start = indexOf(body, headerEnd, pos);
			int end = start < 0 ? -1 : indexOf(body, delimiter, start + 4);
			if (end < 0) {
				throw new IOException("The multipart data is not complete.");
			}
			String name = null;
			String fileName = null;
			String[] headers = new String(body, pos, start - pos, StandardCharsets.UTF_8).trim().split("\r\n");
			for (int i = 0; i < headers.length; i++) {
				if (headers[i].toLowerCase().startsWith("content-disposition:")) {
					String disposition = headers[i].substring(headers[i].indexOf(':') + 1);
					name = headerParameter(NAME, disposition);
					fileName = headerParameter(FILENAME, disposition);
				}
			}
			start += 4;
			if (fileName != null) {
				fileName = StringUtil2.getLastPathSegment(fileName);
				if (fileName.length() > 0) {
					saveFile(dir, fileName, body, start, end - start);
				}
			} else if (name != null && !parameters.containsKey(name)) {
				parameters.put(name, new String(body, start, end - start, StandardCharsets.UTF_8));
			}
			pos = end + delimiter.length;
		}
	}

	/** the original names (without their path) of the uploaded files */
	public Vector getFileNames() {
		return fileNames;
	}

	/** where each uploaded file was saved, in the order of getFileNames() */
	public Vector getFilePaths() {
		return filePaths;
	}

	/** the same as getFilePaths() */
	public Vector getFiles() {
		return filePaths;
	}

	/** the form fields: name to value */
	public Hashtable getParameters() {
		return parameters;
	}

	/** the same as getParameters() */
	public Hashtable getFormFields() {
		return parameters;
	}

	private void saveFile(String dir, String fileName, byte[] body, int offset, int length) throws IOException {
		File directory = new File(dir);
		directory.mkdirs();
		File file = new File(directory, fileName);
		for (int n = fileNames.size(); file.exists(); n++) {
			file = new File(directory, n + "_" + fileName);
		}
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(body, offset, length);
		} finally {
			out.close();
		}
		fileNames.add(fileName);
		filePaths.add(file.getPath());
	}

	private static String headerParameter(Pattern pattern, String header) {
		Matcher m = pattern.matcher(header);
		if (!m.find()) {
			return null;
		}
		return m.group(2) != null ? m.group(2) : m.group(1).trim();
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

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
