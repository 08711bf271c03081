/*
 * Stand-in for the OZ Report viewer API (oz.api.OZReportAPI), the maker's report renderer, which is not
 * part of this project. It renders nothing: every output it is asked for is a plain placeholder file
 * (or byte array) naming the report, the format and the parameters.
 * It serves the callers in the server (ServerPrint, ServerExport and OZHttpServer call runToServer and
 * MakeOZBinaryURL by reflection; OZScheduler only loads the class) and, through main, the scheduler's
 * viewer child process (oz.scheduler.thread.ViewerProcessSession and oz.scheduler.json.ExportTask).
 */
package oz.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class OZReportAPI {

	public OZReportAPI() {
	}

	/**
	 * Server-side export: for export.filename and childN.export.filename of the configuration, the placeholder
	 * bytes under the key "C:" + File.separator + file name.
	 */
	public Hashtable runToServer(Object server, Object request, Object response, Hashtable conf, Object log) {
		Hashtable result = new Hashtable();
		for (Enumeration e = conf.keys(); e.hasMoreElements();) {
			String key = String.valueOf(e.nextElement());
			if (key.equals("export.filename") || (key.startsWith("child") && key.endsWith(".export.filename"))) {
				String prefix = key.substring(0, key.length() - "export.filename".length());
				String name = String.valueOf(conf.get(key));
				Object report = conf.get(prefix + "connection.reportname");
				if (report == null) {
					report = conf.get(prefix + "connection.openfile"); // the document ServerPrint/ServerExport hand over
				}
				result.put("C:" + File.separator + name, placeholder(String.valueOf(report), name, conf));
			}
		}
		return result;
	}

	/**
	 * Keeps the bytes (a document to open) in a temporary file and returns its path.
	 */
	public String MakeOZBinaryURL(byte[] data) throws IOException {
		File file = File.createTempFile("ozbinary", ".ozd");
		file.deleteOnExit();
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		return file.getAbsolutePath();
	}

	/**
	 * The scheduler's viewer process: args[0] is a properties file (UTF-8) of viewer parameters.
	 * With html5.mode it makes an HTML5 viewer job in html5.dir; with viewer.mode=print it prints nothing;
	 * otherwise it writes each &lt;kind&gt;.filename into the export.path of its section.
	 * A report parameter standin.delay=&lt;seconds&gt; stands for a report that takes that long to make.
	 */
	public static void main(String[] args) throws IOException, InterruptedException {
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(args[0]);
		try {
			p.load(new InputStreamReader(in, "UTF-8"));
		} finally {
			in.close();
		}
		for (Object value : p.values()) {
			if (String.valueOf(value).startsWith("standin.delay=")) {
				Thread.sleep(1000L * Integer.parseInt(String.valueOf(value).substring(14).trim()));
			}
		}
		String html5 = p.getProperty("html5.mode");
		if (html5 != null) {
			File dir = new File(p.getProperty("html5.dir"));
			if ("1".equals(html5)) {
				makeFrame(p, dir);
			} else {
				String report = p.getProperty("connection.reportname", "report");
				String base = new File(report.replace('\\', '/')).getName();
				if (base.lastIndexOf('.') > 0) {
					base = base.substring(0, base.lastIndexOf('.'));
				}
				StringTokenizer formats = new StringTokenizer(p.getProperty("export.format", "pdf"), ",; ");
				while (formats.hasMoreTokens()) {
					String name = base + "." + formats.nextToken();
					write(new File(dir, name), placeholder(report, name, p));
				}
				write(new File(dir, "export_end.mark"), new byte[0]);
			}
			System.out.println("Viewer stand-in: HTML5 job (mode " + html5 + ") written to " + dir);
			return;
		}
		if ("print".equals(p.getProperty("viewer.mode"))) {
			System.out.println("Viewer stand-in: print of " + p.getProperty("connection.reportname") + " (nothing is printed).");
			return;
		}
		for (Enumeration e = p.propertyNames(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if (!key.endsWith(".filename") || key.startsWith("connection.")) {
				continue;
			}
			String prefix = key.startsWith("child") ? key.substring(0, key.indexOf('.') + 1) : "";
			String dir = p.getProperty(prefix + "export.path", p.getProperty("export.path", "."));
			String name = p.getProperty(key);
			write(new File(dir, name), placeholder(p.getProperty(prefix + "connection.reportname"), name, p));
			System.out.println("Viewer stand-in: " + name + " written to " + dir);
		}
	}

	/** A new frame of one page per document (root and viewer.childcount children) */
	private static void makeFrame(Properties p, File dir) throws IOException {
		write(new File(dir, "frame_init.mark"), new byte[0]);
		int docs = 1;
		try {
			docs += Integer.parseInt(p.getProperty("viewer.childcount", "0").trim());
		} catch (NumberFormatException e) {
		}
		for (int d = 0; d < docs; d++) {
			String prefix = d == 0 ? "" : "child" + d + ".";
			String report = p.getProperty(prefix + "connection.reportname", "");
			File doc = new File(dir, "docs" + File.separator + d);
			write(new File(doc, "doc_init.json"), ("{\"docindex\":" + d + ",\"reportname\":\"" + report.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}").getBytes("UTF-8"));
			write(new File(doc, "doc_init.mark"), new byte[0]);
			write(new File(doc, "ingpageinfo" + File.separator + "1.data"), "{\"page\":1}".getBytes("UTF-8"));
			write(new File(doc, "paperinfo" + File.separator + "1.json"), "[{\"page\":1,\"width\":595,\"height\":842}]".getBytes("UTF-8"));
			String page = d + "-1";
			write(new File(dir, "svgs" + File.separator + page + ".svg"), ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"595\" height=\"842\"><text x=\"40\" y=\"60\">"
					+ "Placeholder page of " + report.replace("&", "&amp;").replace("<", "&lt;") + " (viewer stand-in, no rendering)</text></svg>").getBytes("UTF-8"));
			write(new File(dir, "html" + File.separator + page + ".mht"), placeholder(report, page + ".mht", p));
			write(new File(dir, "pdfs" + File.separator + page + ".pdf"), placeholder(report, page + ".pdf", p));
			write(new File(doc, "doc_end.json"), "{\"pagecount\":1}".getBytes("UTF-8"));
			write(new File(doc, "doc_end.mark"), new byte[0]);
		}
		write(new File(dir, "frame_end.mark"), new byte[0]);
	}

	private static byte[] placeholder(String report, String name, Map params) {
		StringBuffer sb = new StringBuffer();
		sb.append("Placeholder output of the OZ Report viewer stand-in: nothing is rendered.\n");
		sb.append("report=").append(report).append('\n');
		sb.append("output=").append(name).append('\n');
		for (Object key : params.keySet()) {
			String k = String.valueOf(key);
			if (k.indexOf("connection.args") >= 0 || k.indexOf("connection.pcount") >= 0) {
				sb.append(k).append('=').append(params.get(key)).append('\n');
			}
		}
		try {
			return sb.toString().getBytes("UTF-8");
		} catch (IOException e) {
			return sb.toString().getBytes();
		}
	}

	private static void write(File file, byte[] data) throws IOException {
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}
