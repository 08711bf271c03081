package oz.scheduler.json;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import oz.OZThreadLocal;
import oz.framework.log.OZLogManager;
import oz.scheduler.main.PropertiesManager;
import oz.scheduler.thread.PeriodicCheckThread;
import oz.scheduler.thread.ViewerProcessSession;
import oz.scheduler.udl.impl.OZEndTargetImpl;
import oz.util.SortProperties;
import oz.version.OZSCHEDULERVER;

/**
 * One job of the HTML5 viewer service, run by the viewer child process (ViewerProcessSession.startViewer)
 * under a viewer slot, in the job folder &lt;HTML5 repository&gt;/&lt;key&gt;/.
 * <p>
 * Modes: 1 new frame (the documents: docs/N/..., svgs/, html/, pdfs/, the marks frame_init, doc_init,
 * doc_end, frame_end), 2 export and 5 print (into exports/&lt;export ID&gt;/), 6 scheduler print (exports/pdf/),
 * 7 scheduler export (exports/export/); exports end with export_end.mark. The viewer is given a properties
 * file with the job's viewer properties, html5.mode and html5.dir (the folder to write); a new frame keeps
 * its properties as frame.param for the exports of the same job. When the viewer fails, the job writes
 * error.json (the message) and error.mark.
 * Pages already made are given gzip-compressed by createSvgPage, createMhtPage and createPdfPage.
 */
public class ExportTask extends Thread {
	private static final OZLog logger = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".ExportTask");
	static final String FRAME_PARAM = "frame.param";

	OZLog cat = logger;
	public String svgType = "";
	private final int mode;
	private String key;
	private String[] part;
	private String svrobj;
	private SortProperties hms;
	private SortProperties info;
	private String taskId = "";
	private String processorId = "";
	private String threadLocalValue;
	private SortProperties exportProperties = new SortProperties();

	/** For the pages of a job already made */
	public ExportTask() {
		this.mode = 0;
	}

	/** An export (mode 2) or print (mode 5) of the job key; part[1] names the export */
	public ExportTask(String key, String[] part, String svrobj, int mode) {
		this.key = key;
		this.part = part;
		this.svrobj = svrobj;
		this.mode = mode;
	}

	/** A new frame (mode 1), scheduler print (6) or scheduler export (7) of the given viewer properties */
	public ExportTask(SortProperties hms, SortProperties info, String key, int mode) {
		this.hms = hms;
		this.info = info;
		this.key = key;
		this.mode = mode;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public void setProcessorId(String processorId) {
		this.processorId = processorId;
	}

	public void setThreadLocalValue(String value) {
		this.threadLocalValue = value;
	}

	public void setExportProperties(SortProperties exportProperties) {
		this.exportProperties = exportProperties;
	}

	private File outputDir(File root) {
		switch (mode) {
		case 2:
		case 5:
			return new File(root, "exports" + File.separator + part[1]);
		case 6:
			return new File(root, "exports" + File.separator + "pdf");
		case 7:
			return new File(root, "exports" + File.separator + "export");
		default:
			return root;
		}
	}

	/** Makes the job's output folder before the task runs, so that a check coming right after the request finds it */
	@Override
	public synchronized void start() {
		outputDir(new File(PropertiesManager.getSVGViewerRepositoryPath(), key)).mkdirs();
		super.start();
	}

	@Override
	public void run() {
		boolean debug = threadLocalValue != null && threadLocalValue.length() > 0;
		if (debug) {
			OZThreadLocal.set(threadLocalValue);
			cat = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + OZThreadLocal.FORCEDEBUG + "ExportTask");
			cat.setPriority("FORCEDEBUG");
		}
		File root = new File(PropertiesManager.getSVGViewerRepositoryPath(), key);
		File out = outputDir(root);
		out.mkdirs();
		String error = "";
		PeriodicCheckThread.taskCounter.acquire();
		try {
			File paramFile = mode == 1 ? new File(root, FRAME_PARAM) : new File(out, "viewer.param");
			writeParams(root, out, paramFile);
			Process process = ViewerProcessSession.startViewer(paramFile, new File(out, "viewer.log"));
			ProcessTimeoutThread watch = new ProcessTimeoutThread(this, process);
			watch.start();
			int exit;
			try {
				exit = process.waitFor();
			} finally {
				PeriodicCheckThread.unregisterProcess(process);
				watch.setStopped(true);
				watch.join();
			}
			if (watch.isTimedOut()) {
				error = "The viewer did not end in the viewer time-out and was stopped.";
			} else if (exit != 0) {
				error = "The viewer ended with status " + exit + ".";
			}
		} catch (Exception e) {
			error = String.valueOf(e.getMessage());
		} finally {
			PeriodicCheckThread.taskCounter.release();
		}
		if (error.length() > 0) {
			cat.error("[" + taskId + "] " + error);
			writeText(new File(out, "error.json"), error);
			writeText(new File(out, "error.mark"), "");
		}
		OZEndTargetImpl udl = new OZEndTargetImpl();
		udl.setTaskID(taskId);
		udl.setSVGType(svgType);
		udl.setSuccessfulString(String.valueOf(error.length() == 0));
		udl.setErrorMsg(error);
		udl.setExportMap(info != null ? info : exportProperties);
		PropertiesManager.setTraceUDL(udl);
		if (debug) {
			OZThreadLocal.unset();
		}
	}

	private void writeParams(File root, File out, File paramFile) throws IOException {
		Properties params = new Properties();
		if (mode == 2 || mode == 5) {
			File frame = new File(root, FRAME_PARAM);
			if (frame.isFile()) {
				InputStream in = new FileInputStream(frame);
				try {
					params.load(new InputStreamReader(in, "UTF-8"));
				} finally {
					in.close();
				}
			}
			copy(exportProperties, params);
			params.setProperty("html5.request", svrobj == null ? "" : svrobj);
		} else {
			copy(hms, params);
			copy(info, params);
		}
		if (mode == 5 || mode == 6) {
			params.setProperty("export.format", "pdf");
		}
		params.setProperty("html5.mode", String.valueOf(mode));
		params.setProperty("html5.dir", out.getAbsolutePath());
		params.setProperty("global.processorid", processorId == null ? "" : processorId);
		OutputStream os = new FileOutputStream(paramFile);
		try {
			params.store(new OutputStreamWriter(os, "UTF-8"), "OZ Scheduler HTML5 viewer job " + key);
		} finally {
			os.close();
		}
	}

	private static void copy(SortProperties from, Properties to) {
		if (from == null) {
			return;
		}
		Vector keys = from.propertyNames();
		for (int i = 0; i < keys.size(); i++) {
			String k = (String) keys.elementAt(i);
			to.setProperty(k, from.getProperty(k, ""));
		}
	}

	private static void writeText(File file, String text) {
		OutputStream os = null;
		try {
			os = new FileOutputStream(file);
			os.write(text.getBytes("UTF-8"));
		} catch (IOException e) {
			logger.error("Can't write " + file + ". " + e.getMessage());
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * An SVG page: svrobj holds docindex and pagenum. Returns { result, error JSON, gzip file }.
	 */
	public String[] createSvgPage(String key, String[] part, String svrobj) {
		return page(key, "svgs", pageOf(svrobj), ".svg", part[1]);
	}

	/**
	 * A PDF page: svrobj holds docindex and pagenum. Returns { result, error JSON, gzip file }.
	 */
	public String[] createPdfPage(String key, String[] part, String svrobj) {
		return page(key, "pdfs", pageOf(svrobj), ".pdf", part[1]);
	}

	/**
	 * An MHT page (docindex-pagenum). Returns { result, error JSON, gzip file }.
	 */
	public String[] createMhtPage(String key, HashMap svrobj, String pageno, String comp) {
		return page(key, "html", pageno, ".mht", pageno + "_" + System.currentTimeMillis());
	}

	private static String pageOf(String svrobj) {
		String doc = "0";
		String page = "1";
		try {
			JSONObject o = (JSONObject) new JSONParser().parse(svrobj);
			if (o.get("docindex") != null) {
				doc = o.get("docindex").toString();
			}
			if (o.get("pagenum") != null) {
				page = o.get("pagenum").toString();
			}
		} catch (Exception e) {
		}
		return doc + "-" + page;
	}

	private String[] page(String key, String folder, String page, String extension, String outName) {
		File dir = new File(new File(PropertiesManager.getSVGViewerRepositoryPath(), key), folder);
		File source = new File(dir, page + extension);
		if (!source.isFile()) {
			return new String[] { "false", error(20705010, "Page " + page + " does not exist."), "" };
		}
		File gz = new File(dir, outName + ".gz");
		InputStream in = null;
		try {
			in = new FileInputStream(source);
			GzipFileWriter.compress(in, new FileOutputStream(gz));
			return new String[] { "true", "", gz.getAbsolutePath() };
		} catch (IOException e) {
			cat.error("[" + taskId + "] " + e.getMessage(), e);
			return new String[] { "false", error(20705012, e.getMessage()), "" };
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
	}

	private static String error(int code, String message) {
		JSONObject error = new JSONObject();
		error.put("errcode", Integer.valueOf(code));
		error.put("errmsg", message);
		return error.toString();
	}
}
