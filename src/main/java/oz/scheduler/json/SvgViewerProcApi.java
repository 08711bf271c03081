/*
 * Serves the HTML5 SVG viewer's server calls against a file repository: each call maps a key to a
 * folder under the configured viewer repository path, and results pass between request and worker
 * through marker files and JSON files kept there. Start calls register a trace record, usually
 * wait while the shared idle-time flag is set, stamp the idle time and hand an ExportTask a mode
 * number, then either run it in place with run() or launch it with start(). Check calls then test
 * for error.mark and export_end.mark (or the doc and frame marks in checkStatus) to report
 * progress, and fetch and get calls return the path of the finished file, zipping several outputs
 * into noname.zip. Outcomes go back as data: Hashtables with result, fileName and file (or result,
 * errMsg and file for page renders), or JSONObjects with errcode and errmsg.
 */
package oz.scheduler.json;

import com.forcs.log4oz.OZLog;
import com.forcs.zip.ZipEntry;
import com.forcs.zip.ZipOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import oz.OZThreadLocal;
import oz.dm.meta.xmldtd.Base64;
import oz.framework.cp.Crypto;
import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerException;
import oz.framework.log.LogConfigurator2;
import oz.scheduler.main.OZScheduler;
import oz.scheduler.main.PropertiesManager;
import oz.scheduler.thread.PeriodicCheckThread;
import oz.scheduler.udl.impl.OZEndTargetImpl;
import oz.scheduler.udl.impl.OZRequestTargetImpl;
import oz.util.SortProperties;
import oz.util.StreamUtil;
import oz.util.StringUtil2;
import oz.version.OZSCHEDULERVER;
import oz.webconsole.util.CloseUtil;

/**
 * Has no instance fields; every method works from its parameters, the repository path and flags
 * held by PropertiesManager, and the static loggers and file names below.
 */
public class SvgViewerProcApi {

	/**
	 * General logger for info and errors; logError uses debugLog instead when the current thread
	 * carries a thread-local value.
	 */
	private static final OZLog log = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".SVGOutterProcAPI");
	static final OZLog debugLog = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + OZThreadLocal.FORCEDEBUG + "SVGOutterProcAPI");

	/**
	 * Receives the tab-separated REQ and CHK lines built by formatLogLine, written only when
	 * LogConfigurator2.level is 1, 3, 5 or 7.
	 */
	private static final OZLog schedulerMonitorLog = OZLogManager.getLogger("scheduler_monitor");

	/**
	 * Names of files inside a key or document folder: the .json files carry data that is read back
	 * into responses, while the .mark files are only tested for existence to decide which state a
	 * request is in.
	 */
	private static String docInitJsonName = "doc_init.json";
    private static String docEndJsonName = "doc_end.json";
	private static String frameEndJsonName = "frame_end.json";
	private static String frameInitJsonName = "frame_init.json";
	private static String exportEndMark = "export_end.mark";

    private static String frameEndMark = "frame_end.mark";
	private static String docInitMark = "doc_init.mark";
	private static String docEndMark = "doc_end.mark";
	private static String frameInitMark = "frame_init.mark";

	/**
	 * error.mark signals failure for the folder it sits in; error.json beside it holds the text
	 * returned as the error message.
	 */
	private static String errorJsonName = "error.json";
	private static String errorMarkName = "error.mark";

	/**
	 * Builds one monitor line: command, used heap, total heap, the two counts and the request id,
	 * separated by tabs and bars. The division runs on longs before the cast to float, so the MB
	 * values are whole numbers: 536870912 total and 209715200 free bytes give 312.0MB used and
	 * 512.0MB total.
	 */
	private String formatLogLine(String svrapino, String cmd, int taskCount, int queueCount){
		Runtime r = Runtime.getRuntime();
		long totalMem = r.totalMemory();
		long freeMem = r.freeMemory();

		return cmd + "\t | " + (float)((totalMem - freeMem) / 1024 / 1024) + "MB\t | " + (float)(totalMem / 1024 / 1024) + "MB\t | "  + taskCount + "\t | " + queueCount + "\t | " + svrapino + "\t";
	}

	/**
	 * Renders one SVG page in the calling thread through ExportTask.createSvgPage and copies its
	 * three-element answer (status, error text, file path) into result, errMsg and file. If the
	 * key folder is gone, result false with a JSON error in errMsg is returned instead and no task
	 * is built.
	 */
	public Hashtable getPage(String key, String svrobj, String procId)
			throws SchedulerException {

		Hashtable result = new Hashtable();

		String[] part = ViewerPathUtil.splitKey(4, key);

		String exportDir = PropertiesManager.getSVGViewerRepositoryPath() + File.separator + key;
		if(!(new File(exportDir)).exists())
		{
			JSONObject error = new JSONObject();
			error.put("errcode", new Integer(20705011));
			error.put("errmsg", key + " is expired.");

			// The expired answer keeps the same three keys as success, so callers read result,
			// errMsg and file the same way; file is empty here.
			result.put("result", "false");
			result.put("errMsg", error.toString());
			result.put("file", "");

			return result;
		}

		// Task id has the shape key/svgs/<part[1]>;GetPage; the same string names the trace
		// record, the monitor line and the task.
		String ak = key + "/svgs/" + part[1] + ";GetPage";

		SortProperties exportProp = JSONUtils.toExportProperties(svrobj, procId);

		OZRequestTargetImpl udl = new OZRequestTargetImpl();

		udl.setTaskID(ak);
		udl.setSVGType("GetPage");
		udl.setExportMap(exportProp);
		PropertiesManager.setTraceUDL(udl);

		// Page requests stamp the idle time without first waiting for the idle-time flag, unlike
		// the export and print starts.
		PropertiesManager.setIdleTime(System.currentTimeMillis());

		// Monitor output is written only for the odd levels 1, 3, 5 and 7; the same test guards
		// every monitor line in this class.
		if(LogConfigurator2.level == 1 ||
				LogConfigurator2.level == 3 ||
				LogConfigurator2.level == 5 ||
				LogConfigurator2.level == 7){

			// The queue figure here comes from getTaskCount, which adds the scheduler queue to the
			// pending count; the export and print starts log only the pending count.
			schedulerMonitorLog.info(formatLogLine(ak, "REQ",getRunningCount(), getTaskCount()));
		}

		ExportTask task = new ExportTask();

		task.setTaskId(ak);
		task.setProcessorId(procId);
		task.setThreadLocalValue(OZThreadLocal.get());
		task.setExportProperties(exportProp);
		task.svgType = "GetPage";

		String[] res = task.createSvgPage(key, part, svrobj);

		result.put("result", res[0]);
		result.put("errMsg", res[1]);
		result.put("file", res[2]);

		return result;
	}

	/**
	 * Like getPage but for an MHT page: svrobj is parsed into a map first, and the map, not the
	 * raw string, drives both the export properties and createMhtPage together with comp.
	 */
	public Hashtable getMhtPage(String key, String svrobj, String comp,
			String procId) throws SchedulerException {

		Hashtable result = new Hashtable();

		String exportDir = PropertiesManager.getSVGViewerRepositoryPath() + File.separator + key;
		if(!(new File(exportDir)).exists())
		{
			JSONObject error = new JSONObject();
			error.put("errcode", new Integer(20705011));
			error.put("errmsg", key + " is expired.");

			result.put("result", "false");
			result.put("errMsg", error.toString());
			result.put("file", "");

			return result;
		}

		HashMap svrobj_map = null;
		try {
			// A svrobj that is not valid JSON is answered with result false and its own error
			// code, before any trace record is written.
			svrobj_map = JSONUtils.parseToMap(svrobj);
		} catch (ParseException ex) {
			String errmsg = "Fail to create export file." + ex.getMessage();
			JSONObject error = new JSONObject();
			error.put("errcode", new Integer(20705012));
			error.put("errmsg", errmsg);

			result.put("result", "false");
			result.put("errMsg", error.toString());
			result.put("file", "");

			return result;
		}

		// Builds the page id as <docindex>-<pagenum>, each defaulting to 0 when missing; docindex
		// 2 and pagenum 7 give 2-7 and the task id key/html/2-7;GetMHTPage.
		String docIdx = svrobj_map.get("docindex") == null ? "0" : svrobj_map.get("docindex").toString();
		docIdx += "-";

		String pageno = svrobj_map.get("pagenum") == null ? "0" : svrobj_map.get("pagenum").toString();
		pageno = docIdx + pageno;

		String ak = key + "/html/" + pageno + ";GetMHTPage";

		OZRequestTargetImpl udl = new OZRequestTargetImpl();
		SortProperties exportProp = JSONUtils.mapToExportProperties(svrobj_map, procId);

		udl.setTaskID(ak);
		udl.setSVGType("GetMHTPage");
		udl.setExportMap(exportProp);
		PropertiesManager.setTraceUDL(udl);

		PropertiesManager.setIdleTime(System.currentTimeMillis());

		if(LogConfigurator2.level == 1 ||
				LogConfigurator2.level == 3 ||
				LogConfigurator2.level == 5 ||
				LogConfigurator2.level == 7){

			schedulerMonitorLog.info(formatLogLine(ak, "REQ",getRunningCount(), getTaskCount()));
		}

		ExportTask task = new ExportTask();

		task.setTaskId(ak);
		task.setProcessorId(procId);
		task.setExportProperties(exportProp);
		task.setThreadLocalValue(OZThreadLocal.get());
		task.svgType = "GetMHTPage";

		String[] res = task.createMhtPage(key, svrobj_map, pageno, comp);

		result.put("result", res[0]);
		result.put("errMsg", res[1]);
		result.put("file", res[2]);

		return result;
	}

	/**
	 * Same flow as getPage, but the key is split with 8 instead of 4, the task id sits under
	 * /pdfs/ and createPdfPage does the rendering.
	 */
	public Hashtable getPdfPage(String key, String svrobj, String procId)
	throws SchedulerException {

		Hashtable result = new Hashtable();

		String[] part = ViewerPathUtil.splitKey(8, key);
		String exportDir = PropertiesManager.getSVGViewerRepositoryPath() + File.separator + key;
		if(!(new File(exportDir)).exists())
		{
			JSONObject error = new JSONObject();
			error.put("errcode", new Integer(20705011));
			error.put("errmsg", key + " is expired.");

			result.put("result", "false");
			result.put("errMsg", error.toString());
			result.put("file", "");

			return result;
		}

		String ak = key + "/pdfs/" + part[1] + ";GetPDFPage";

		SortProperties exportProp = JSONUtils.toExportProperties(svrobj, procId);

		OZRequestTargetImpl udl = new OZRequestTargetImpl();

		udl.setTaskID(ak);
		udl.setSVGType("GetPDFPage");
		udl.setExportMap(exportProp);
		PropertiesManager.setTraceUDL(udl);

		PropertiesManager.setIdleTime(System.currentTimeMillis());

		if(LogConfigurator2.level == 1 ||
				LogConfigurator2.level == 3 ||
				LogConfigurator2.level == 5 ||
				LogConfigurator2.level == 7){

			schedulerMonitorLog.info(formatLogLine(ak, "REQ",getRunningCount(), getTaskCount()));
		}

		ExportTask task = new ExportTask();

		task.setTaskId(ak);
		task.setProcessorId(procId);
		task.setThreadLocalValue(OZThreadLocal.get());
		task.setExportProperties(exportProp);
		task.svgType = "GetPDFPage";

		String[] res = task.createPdfPage(key, part, svrobj);

		result.put("result", res[0]);
		result.put("errMsg", res[1]);
		result.put("file", res[2]);

		return result;
	}



	/**
	 * Writes every source that still exists into a new archive at dest, each entry named by the
	 * file's bare name without its folder; sources that have vanished are skipped. An existing
	 * dest is deleted first. Any I/O failure is rethrown as ExportException with the original
	 * message, and the finally block closes both streams, ignoring close errors.
	 */
	public void zipFiles(File[] source, String dest, String pwd)
	throws ExportException {

		File out = new File(dest);
		ZipOutputStream dest_zip = null;
		BufferedInputStream bu_in = null;


		if(out.exists())
			out.delete();

		// One 4 KB buffer is reused for every file.
		byte buf[] = new byte[4096];
		try
		{
			// password-protected archive when a password is given
			if(!StringUtil2.isEmpty(pwd))
				dest_zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(out.getAbsolutePath())), pwd);
			else
				dest_zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(out.getAbsolutePath())));

			// Entries are added in the order of the source array.
			for (int i=0; i < source.length; i++) {

				if(source[i].exists())
				{
					bu_in = new BufferedInputStream(new FileInputStream(source[i]));

					String filename = source[i].getName();

					ZipEntry entry = new ZipEntry(filename);
					entry.setMethod(8);

					dest_zip.putNextEntry(entry);

					int readLen = 0;
					// read returns -1 only at end of stream, so the >= 0 test keeps looping on a
					// zero-length read and writes nothing for it.
					while((readLen = bu_in.read(buf)) >= 0)
						dest_zip.write(buf, 0, readLen);
					dest_zip.closeEntry();

					if(dest_zip != null)
						dest_zip.flush();
					// Each input is closed and nulled as soon as its entry is done, so the finally
					// block only closes an input left open by a failure mid-copy.
					if (bu_in != null) {
						bu_in.close();
						bu_in = null;
					}
				}
			}
		}catch (FileNotFoundException notfoundex) {
			throw new ExportException("Error occured during compressing file : "+notfoundex.getMessage());
		}catch (IOException ex) {

			throw new ExportException("Error occured during compressing file : "+ex.getMessage());
		}  finally {
			try {
				if(dest_zip != null)
				{
					dest_zip.flush();
					dest_zip.close();
					dest_zip = null;
				}

				if (bu_in != null) {
					bu_in.close();
					bu_in = null;
				}
			}catch (IOException ioe) {

			}
		}
	}

	/**
	 * Returns the finished export for download. When svrobj is JSON object text (starts with { and
	 * ends with }), it is the export request itself: the export runs to completion in this thread
	 * first and the folder name becomes part[1]. Any other svrobj is used directly as the folder
	 * name under exports, so only an export started earlier is looked up. On failure file holds
	 * the path of an error file and fileName is empty.
	 */
	public Hashtable fetchExportFile(String key, String svrobj, String zippwd, String procId) {
		Hashtable result = new Hashtable();
		String repository = PropertiesManager.getSVGViewerRepositoryPath();

		String token = null;
		if(svrobj.startsWith("{") && svrobj.endsWith("}"))
		{
			String[] part = ViewerPathUtil.splitKey(3, key);
			token = svrobj;
			svrobj = part[1];

			String exportDir = repository + File.separator + key;
			if(!(new File(exportDir)).exists())
			{
				result.put("result", "false");
				result.put("fileName", "");

				String errdir = repository + File.separator + key + File.separator + "exports" + File.separator + svrobj + File.separator;
				writeTextFile(errdir + "errorfile.json", "File Not Fount.");
				result.put("file", errdir + "errorfile.json");

				return result;
			}

			// Blocks, checking every 100 ms with no time limit, until the shared idle-time flag
			// clears; interrupts are swallowed and the wait goes on. The same wait precedes every
			// export, print and frame start below.
			while(PropertiesManager.getIdleTimeActive())
				try {Thread.sleep(100);}catch(Exception e){}

			PropertiesManager.setIdleTime(System.currentTimeMillis());

			String ak = key + "/exports/" + part[1] + ";RequestExport";

			SortProperties exportProp = JSONUtils.toExportProperties(token, procId);

			OZRequestTargetImpl udl = new OZRequestTargetImpl();

			udl.setTaskID(ak);
			udl.setSVGType("RequestExport");
			udl.setExportMap(exportProp);
			PropertiesManager.setTraceUDL(udl);

			if (LogConfigurator2.level == 1
					|| LogConfigurator2.level == 3
					|| LogConfigurator2.level == 5
					|| LogConfigurator2.level == 7) {

				schedulerMonitorLog.info(formatLogLine(ak, "REQ",PeriodicCheckThread.taskCounter.getRunningCount(), PeriodicCheckThread.taskCounter.getPendingCount()));
			}

			// Mode 2 is the value startExport also passes; run() instead of start() keeps this
			// call waiting until the export is done, so the mark checks below see its outcome.
			ExportTask task = new ExportTask(key,part,token,2);

			task.setTaskId(ak);
			task.setProcessorId(procId);
			task.setExportProperties(exportProp);
			task.setThreadLocalValue(OZThreadLocal.get());
			task.run();
		}

		// The error mark is checked before the end mark; with neither present the export counts as
		// not found and an error file is written into the folder.
		String exportDir = repository + File.separator + key + File.separator + "exports" + File.separator + svrobj + File.separator;
		File errorMark = new File(exportDir + errorMarkName);
		File exportEnd = new File(exportDir + exportEndMark);

		if(errorMark.exists())
		{
			result.put("result", "false");
			result.put("fileName", "");
			result.put("file", exportDir + errorJsonName);
		}else{
			if(exportEnd.exists())
			{
				File[] source_files = (new File(exportDir)).listFiles(new ExportFileFilter());
				File zip = null;
				result.put("result", "true");

				try
				{
					// One output is returned as it is; two or more are packed into noname.zip with
					// the optional zippwd, so three files give fileName noname.zip and file
					// pointing at that archive.
					if(source_files.length == 0)
						throw new ExportException("File Not Fount.");
					else if( source_files.length > 1)
					{
						zipFiles(source_files, exportDir + "noname" + ".zip", zippwd);
						zip = new File(exportDir + "noname" + ".zip");

						result.put("fileName", "noname.zip");
						result.put("file", zip.getAbsolutePath());
					}else{

						result.put("fileName", source_files[0].getName());
						zip = source_files[0];
						result.put("file", source_files[0].getAbsolutePath());
					}
				}catch(ExportException ex)
				{
					result.put("result", "false");
					result.put("fileName", "");
					writeTextFile(exportDir + "errorfile.json", ex.getMessage());
					result.put("file", exportDir + "errorfile.json");
				}
			}else{

				result.put("result", "false");
				result.put("fileName", "");
				writeTextFile(exportDir + "errorfile.json", "File Not Fount.");
				result.put("file", exportDir + "errorfile.json");
			}
		}


		return result;
	}

	/**
	 * Overwrites filename with msg as UTF-8 bytes. Every failure, a missing parent folder
	 * included, is swallowed, so callers still return the path even when nothing was written.
	 */
	public void writeTextFile(String filename, String msg)
	{
		BufferedOutputStream out_stream = null;

		try {

			out_stream = new BufferedOutputStream(new FileOutputStream(filename));
			out_stream.write(msg.getBytes("UTF-8"));
		}catch(Exception e){
		} finally {

			if(out_stream != null)
			{
				try{
					out_stream.flush();
					out_stream.close();
				}catch(Exception e){}
			}
		}
	}

	/**
	 * Print counterpart of fetchExportFile: a JSON svrobj first runs the print task with mode 5 in
	 * this thread, then the folder is checked. It does not look for the end mark and never zips;
	 * it returns the first file the filter lists, and File.listFiles promises no order, so with
	 * several outputs which one comes back is not fixed.
	 */
	public Hashtable fetchPrintFile(String key, String svrobj, String procId) {
		Hashtable result = new Hashtable();
		String repository = PropertiesManager.getSVGViewerRepositoryPath();
		String exportDir;

		String token = null;
		if(svrobj.startsWith("{") && svrobj.endsWith("}"))
		{
			String[] part = ViewerPathUtil.splitKey(3, key);
			token = svrobj;
			svrobj = part[1];

			exportDir = repository + File.separator + key;
			if(!(new File(exportDir)).exists())
			{
				result.put("result", "false");
				result.put("fileName", "");

				String errdir = repository + File.separator + key + File.separator + "exports" + File.separator + svrobj + File.separator;
				writeTextFile(errdir + "errorfile.json", "File Not Fount.");
				result.put("file", errdir + "errorfile.json");

				return result;
			}

			while(PropertiesManager.getIdleTimeActive())
				try {Thread.sleep(100);}catch(Exception e){}

			PropertiesManager.setIdleTime(System.currentTimeMillis());

			String ak = key + "/exports/" + part[1] + ";RequestPrint";

			OZRequestTargetImpl udl = new OZRequestTargetImpl();
			SortProperties exportProp = JSONUtils.toExportProperties(token, procId);

			udl.setTaskID(ak);
			udl.setSVGType("RequestPrint");
			udl.setExportMap(exportProp);
			PropertiesManager.setTraceUDL(udl);

			if (LogConfigurator2.level == 1
					|| LogConfigurator2.level == 3
					|| LogConfigurator2.level == 5
					|| LogConfigurator2.level == 7) {

				schedulerMonitorLog.info(formatLogLine(ak, "REQ",PeriodicCheckThread.taskCounter.getRunningCount(), PeriodicCheckThread.taskCounter.getPendingCount()));
			}

			ExportTask task = new ExportTask(key,part,token,5);

			task.setTaskId(ak);
			task.setProcessorId(procId);
			task.setThreadLocalValue(OZThreadLocal.get());
			task.setExportProperties(exportProp);
			task.run();
		}

		exportDir = repository + File.separator + key + File.separator + "exports" + File.separator + svrobj + File.separator;
		File[] source_files = (new File(exportDir)).listFiles(new ExportFileFilter());
		File errorMark = new File(exportDir + errorMarkName);

		if(errorMark.exists())
		{
			result.put("result", "false");
			result.put("fileName", "");
			result.put("file", exportDir + errorJsonName);
		}else{
			// listFiles returns null when the folder does not exist, and this test turns that into
			// the not-found answer.
			if(source_files != null && source_files.length > 0 && source_files[0].exists())
			{
				try{
					result.put("result", "true");
					result.put("fileName", source_files[0].getName());
					result.put("file", source_files[0].getAbsolutePath());
				}catch(Exception e)
				{
					result.put("result", "false");
					result.put("fileName", "");
					writeTextFile(exportDir + "errorfile.json", e.getMessage());
					result.put("file", exportDir + "errorfile.json");
				}
			}else{
				result.put("result", "false");
				result.put("fileName", "");
				writeTextFile(exportDir + "errorfile.json", "File Not Fount.");
				result.put("file", exportDir + "errorfile.json");
			}
		}

		return result;
	}

	/**
	 * Returns a gzip-compressed copy of one page image stored at
	 * <repo>/<key>/<folder>/<doc_idx>-<page_no>/images/<id>; for doc_idx 0, page_no 3 and id a.png
	 * the copy is written as .../0-3/images/a.png.gzip and returned with fileName a.png. The copy
	 * is written again on every call.
	 */
	public Hashtable getImage(String key, String folder, String doc_idx, String page_no, String id){
		String repository = PropertiesManager.getSVGViewerRepositoryPath();
		String rootKeyDir = repository + File.separator + key + File.separator + folder + File.separator;

		Hashtable result = new Hashtable();

		String replacedId = doc_idx+"-"+page_no;

		// A .. segment in any of the three caller-supplied parts is refused with an empty result
		// and no error file, which keeps the built path below the key's folder.
		if(hasParentSegment(folder) || hasParentSegment(replacedId) || hasParentSegment(id))
		{
			result.put("result", "false");
			result.put("fileName", "");
			result.put("file", "");

			return result;
		}

		String imgfile = rootKeyDir + replacedId + File.separator +
		"images" + File.separator + id;
		String gzipImgfile = imgfile + ".gzip";
		File img = new File(imgfile);
		// The error mark is looked up at folder level, not per page, so one error mark there fails
		// every image request in that folder.
		File errorMark = new File(rootKeyDir + errorMarkName);

		if(errorMark.exists())
		{
			result.put("result", "false");
			result.put("fileName", "");
			result.put("file", rootKeyDir + errorJsonName);
		}else{

			if(img.exists())
			{
				FileInputStream inputstream = null;

				try{
					inputstream = new FileInputStream(imgfile);
					GzipFileWriter.compress(inputstream, new FileOutputStream(gzipImgfile));

					result.put("result", "true");
					result.put("fileName", id);
					result.put("file", gzipImgfile);
				}catch(Exception e)
				{
					result.put("result", "false");
					result.put("fileName", "");
					writeTextFile(rootKeyDir + "errorfile.json", e.getMessage());
					result.put("file", rootKeyDir + "errorfile.json");
				}finally{
					if(inputstream != null)
						try{inputstream.close();}catch(IOException ioe){}
					if(inputstream != null)
						try{inputstream.close();}catch(IOException ioe){}
				}
			}else{
				result.put("result", "false");
				result.put("fileName", "");
				writeTextFile(rootKeyDir + "errorfile.json", "File Not Fount.");
				result.put("file", rootKeyDir + "errorfile.json");
			}
		}

		return result;
	}


	/**
	 * Starts a scheduler print with task mode 6, built from hms and udlheader, launches it with
	 * start() and returns a token; completion is polled through checkSchedulerPrint. Unlike
	 * startPrint it does not check the key folder first.
	 */
	public JSONObject startSchedulerPrint(SortProperties hms, SortProperties udlheader, String key, String procId, int autoLocking) throws SchedulerException {

		String[] part = ViewerPathUtil.splitKey(5, key);

		while(PropertiesManager.getIdleTimeActive())
			try {Thread.sleep(100);}catch(Exception e){}

		PropertiesManager.setIdleTime(System.currentTimeMillis());

		String ak = key + "/pdf/" + part[1] + ";RequestSchedulerPrint";

		OZRequestTargetImpl udl = new OZRequestTargetImpl();

		udl.setTaskID(ak);
		udl.setExportMap(udlheader);
		udl.setSVGType("RequestSchedulerPrint");
		PropertiesManager.setTraceUDL(udl);

		if (LogConfigurator2.level == 1
				|| LogConfigurator2.level == 3
				|| LogConfigurator2.level == 5
				|| LogConfigurator2.level == 7) {

			schedulerMonitorLog.info(formatLogLine(ak, "REQ",PeriodicCheckThread.taskCounter.getRunningCount(), PeriodicCheckThread.taskCounter.getPendingCount()));
		}
		ExportTask task = new ExportTask(hms, udlheader, key, 6);
		task.setTaskId(ak);
		task.setThreadLocalValue(OZThreadLocal.get());
		task.start();

		// The token is key@SEP@procId, passed through Crypto.encrypt together with autoLocking
		// when that is non-zero; key K, procId P and autoLocking 0 give the plain text K@SEP@P.
		String token = null;

		if(autoLocking != 0)
			token = Crypto.encrypt(key + "@SEP@" + procId, autoLocking);
		else
			token = key + "@SEP@" + procId;

		JSONObject res = new JSONObject();
		res.put("token", token);
		res.put("errcode", new Integer(0));
		res.put("errmsg", "");

		return res;
	}

	/**
	 * Reports the state of exports/pdf under key in a fixed order: missing folder means expired,
	 * error.mark means failed with error.json as message, export_end.mark means complete,
	 * otherwise still running. A running task is told apart from a finished one by errmsg being
	 * null instead of the empty string. Every call ends by registering a CheckSchedulerPrint trace
	 * record carrying the success flag, procId and the error text.
	 */
	public JSONObject checkSchedulerPrint(String key, String procId) {

		JSONObject res = new JSONObject();
		String errmsg = "";
		boolean isSuccess = false;

		try {
			String serverType = "pdf";
			String repository = PropertiesManager.getSVGViewerRepositoryPath();
			String exportDir = repository + File.separator + key + File.separator + "exports" + File.separator + serverType + File.separator;

			File exKeyFile = new File(exportDir);
			File errorMark = new File(exportDir + errorMarkName);
			File exportEnd = new File(exportDir + exportEndMark);

			if(!exKeyFile.exists())
			{

				res.put(errCodeKey, new Integer(20705011));
				res.put(errMsgKey, "Report has expired.");
				res.put(completeKey, new Boolean(false));
				errmsg = "Report has expired.";
			}else{
				if(errorMark.exists())
				{
					errmsg = readTextFile(exportDir + errorJsonName);
					res.put(errCodeKey, new Integer(20705009));
					res.put(errMsgKey, errmsg);
					res.put(completeKey, new Boolean(false));
				}else{

					if(exportEnd.exists())
					{
						res.put(errCodeKey, new Integer(0));
						res.put(errMsgKey, "");
						res.put(completeKey, new Boolean(true));
						isSuccess = true;
					}else{
						res.put(errCodeKey, new Integer(0));
						res.put(errMsgKey, null);
						res.put(completeKey, new Boolean(false));
					}
				}
			}

		} catch(Exception e) {
			logError(e.getMessage(), e);
			errmsg = e.getMessage();
			res.put(errCodeKey, new Integer(20705007));
			res.put(errMsgKey, e.getMessage());
			res.put(completeKey, new Boolean(false));
		}

		OZEndTargetImpl udl = new OZEndTargetImpl();
		udl.setTaskID(key + ";CheckSchedulerPrint");
		udl.setSVGType("CheckSchedulerPrint");
		udl.setSuccessfulString(isSuccess + "");
		SortProperties udlProp = new SortProperties();
		udlProp.setProperty("global.processorid", procId);
		udl.setExportMap(udlProp);
		udl.setErrorMsg(errmsg);
		PropertiesManager.setTraceUDL(udl);

		return res;
	}


	/**
	 * Returns the first file the filter lists directly in the key's root folder, or the error.json
	 * path when the root holds error.mark; nothing is zipped.
	 */
	public Hashtable getFirstExportFile(String key){

		String repository = PropertiesManager.getSVGViewerRepositoryPath();
		String rootKeyDir = repository + File.separator + key + File.separator;

		Hashtable result = new Hashtable();

		File[] source_files = (new File(rootKeyDir)).listFiles(new ExportFileFilter());
		File errorMark = new File(rootKeyDir + errorMarkName);

		if(errorMark.exists())
		{
			result.put("result", "false");
			result.put("fileName", "");
			result.put("file", rootKeyDir + errorJsonName);
		}else{

			if(source_files != null && source_files.length > 0 && source_files[0].exists())
			{
				try{
					result.put("result", "true");
					result.put("fileName", source_files[0].getName());
					result.put("file", source_files[0].getAbsolutePath());
				}catch(Exception e)
				{
					result.put("result", "false");
					result.put("fileName", "");
					writeTextFile(rootKeyDir + "errorfile.json", e.getMessage());
					result.put("file", rootKeyDir + "errorfile.json");
				}
			}else{

				result.put("result", "false");
				result.put("fileName", "");
				writeTextFile(rootKeyDir + "errorfile.json", "File Not Fount.");
				result.put("file", rootKeyDir + "errorfile.json");
			}
		}

		return result;
	}

	/**
	 * Download side of scheduler exports under exports/export: one output is returned as it is,
	 * more are zipped into noname.zip with zippwd, and a zip failure gives result false with its
	 * message in errorfile.json.
	 */
	public Hashtable getExportFile(String key, String zippwd){

		String repository = PropertiesManager.getSVGViewerRepositoryPath();
		String rootKeyDir = repository + File.separator + key + File.separator + "exports" + File.separator + "export" + File.separator;

		Hashtable result = new Hashtable();

		File[] source_files = (new File(rootKeyDir)).listFiles(new ExportFileFilter());
		File errorMark = new File(rootKeyDir + errorMarkName);

		if(errorMark.exists())
		{
			result.put("result", "false");
			result.put("fileName", "");
			result.put("file", rootKeyDir + errorJsonName);
		}else{

			if(source_files != null && source_files.length > 0 && source_files[0].exists())
			{
				File zip = null;
				if(source_files.length > 1)
				{
					try
					{
						zipFiles(source_files, rootKeyDir + "noname" + ".zip", zippwd);
						zip = new File(rootKeyDir + "noname" + ".zip");

						result.put("result", "true");
						result.put("fileName", zip.getName());
						result.put("file", zip.getAbsolutePath());
					}catch(ExportException ex)
					{
						result.put("result", "false");
						result.put("fileName", "");
						writeTextFile(rootKeyDir + "errorfile.json", ex.getMessage());
						result.put("file", rootKeyDir + "errorfile.json");
					}
				}else{

					result.put("result", "true");
					result.put("fileName", source_files[0].getName());
					result.put("file", source_files[0].getAbsolutePath());
				}
			}else{

				result.put("result", "false");
				result.put("fileName", "");
				writeTextFile(rootKeyDir + "errorfile.json", "File Not Fount.");
				result.put("file", rootKeyDir + "errorfile.json");
			}
		}

		return result;
	}

	/**
	 * JSON keys shared by all check and start responses; they are static but not final, so
	 * changing one changes every response that uses it.
	 */
	static String errCodeKey = "errcode";
	static String errMsgKey = "errmsg";
	static String completeKey = "complete";
	static String infoKey = "info";

	/**
	 * Polls a viewer export begun by startExport, whose token is the same part[1] that appears
	 * after /exports/ in its task id. The folder name is the token field of svrobj; a missing
	 * token concatenates as the text null and the lookup lands in exports/null. The state order
	 * matches checkSchedulerPrint, but no trace record is written.
	 */
	public JSONObject checkExport(String key, String svrobj){

		JSONObject res = new JSONObject();

		try {

			String clientKey = (String) JSONUtils.parseToMap(svrobj).get("token");

			String exportDir = PropertiesManager.getSVGViewerRepositoryPath() + File.separator +
				key + File.separator + "exports" + File.separator + clientKey + File.separator;

			File exKeyFile = new File(exportDir);
			File errorMark = new File(exportDir + errorMarkName);
			File exportEnd = new File(exportDir + exportEndMark);

			if(!exKeyFile.exists()){

				res.put(errCodeKey, new Integer(20705011));
				res.put(errMsgKey, "Report has expired.");
				res.put(completeKey, new Boolean(false));
			}else{
				if(errorMark.exists())
				{
					res.put(errCodeKey, new Integer(20705005));
					res.put(errMsgKey, readTextFile(exportDir + errorJsonName));
					res.put(completeKey, new Boolean(false));
				}else{

					if(exportEnd.exists())
					{
						res.put(errCodeKey, new Integer(0));
						res.put(errMsgKey, "");
						res.put(completeKey, new Boolean(true));
					}else{
						res.put(errCodeKey, new Integer(0));
						res.put(errMsgKey, null);
						res.put(completeKey, new Boolean(false));
					}
				}
			}

		} catch(Exception e) {
			logError(e.getMessage(), e);
			res.put(errCodeKey, new Integer(20705007));
			res.put(errMsgKey, e.getMessage());
			res.put(completeKey, new Boolean(false));
		}

		return res;
	}

	/**
	 * Same as checkExport for print folders; only the error code used for an error mark differs.
	 */
	public JSONObject checkPrint(String key, String svrobj) {

		JSONObject res = new JSONObject();

		try {

			String clientKey = (String) JSONUtils.parseToMap(svrobj).get("token");

			String exportDir = PropertiesManager.getSVGViewerRepositoryPath() + File.separator +
			key + File.separator + "exports" + File.separator + clientKey + File.separator;

			File exKeyFile = new File(exportDir);
			File errorMark = new File(exportDir + errorMarkName);
			File exportEnd = new File(exportDir + exportEndMark);

			if(!exKeyFile.exists())
			{
				res.put(errCodeKey, new Integer(20705011));
				res.put(errMsgKey, "Report has expired.");
				res.put(completeKey, new Boolean(false));
			}else{
				if(errorMark.exists())
				{
					res.put(errCodeKey, new Integer(20705009));
					res.put(errMsgKey, readTextFile(exportDir + errorJsonName));
					res.put(completeKey, new Boolean(false));
				}else{

					if(exportEnd.exists())
					{
						res.put(errCodeKey, new Integer(0));
						res.put(errMsgKey, "");
						res.put(completeKey, new Boolean(true));
					}else{
						res.put(errCodeKey, new Integer(0));
						res.put(errMsgKey, null);
						res.put(completeKey, new Boolean(false));
					}
				}
			}

		} catch(Exception e) {
			logError(e.getMessage(), e);
			res.put(errCodeKey, new Integer(20705007));
			res.put(errMsgKey, e.getMessage());
			res.put(completeKey, new Boolean(false));
		}

		return res;
	}

	/**
	 * Parses the digits before the first dot of a file name: 12.data gives 12, and a non-numeric
	 * prefix such as a.json gives 0. The name must contain a dot, since substring(0, -1) throws an
	 * exception this method does not catch.
	 */
	public static int parseLeadingInt(String str) {
		int pageno = 0;

		try {
			pageno = Integer.parseInt(str.substring(0, str.indexOf(".")));
		} catch(NumberFormatException e) {
			pageno = 0;
		}
		return pageno;
	}

	/**
	 * Picks the paper-size JSON array that applies to a document. The page number comes from the
	 * first ingpageinfo name after the caller's sort; paperinfo names are scanned in the caller's
	 * order and the first existing file whose number is at most that page (doc_end true) or
	 * strictly below it (doc_end false) is parsed. For ingpageinfo[0] 5.data, a 5.json entry is
	 * taken when doc_end is true but skipped when it is false. A null or empty list on either side
	 * gives null.
	 */
	public JSONArray readPaperInfo(String rootDir, String[] ingpageinfo, String[] paperinfo, boolean doc_end) {

		// Used when no file matches, parsed below into an empty array.
		String info = "[]";

		if(ingpageinfo == null || ingpageinfo.length == 0)
			return null;

		if(paperinfo == null || paperinfo.length == 0)
			return null;

		JSONArray resultArray = new JSONArray();

		int pageNo = parseLeadingInt(ingpageinfo[0]);

		String file_name = null;
		File target = null;
		int targetNo = 0;

		for(int i=0; i < paperinfo.length; i++)
		{
			targetNo = parseLeadingInt(paperinfo[i]);
			file_name = rootDir + "paperinfo" + File.separator + paperinfo[i];
			target = new File(file_name);

			if(doc_end)
			{
				// doc end, paper size search
				if(pageNo >= targetNo)
				{
					if(target.exists()){

						info = readTextFile(file_name);
						break;
					}
				}
			}else{

				// doc info generate, paper size search
				if(pageNo > targetNo)
				{
					if(target.exists()){
						info = readTextFile(file_name);
						break;
					}
				}
			}
		}

		// A paper file that is not a JSON array fails the cast and is logged here.
		try {
			resultArray = (JSONArray)new JSONParser().parse(info);
		} catch(Exception e) {
			logError(e.getMessage(), e);
			resultArray.add(new JSONObject().put("parser error", e.getMessage()));
		}

		return resultArray;
	}

	/**
	 * Polled after newFrame to report render progress per document. svrobj is the client's last
	 * answer, with a docinfo array whose entries carry index, init and complete; entries already
	 * complete pass through unchanged and the others are refreshed from the marks under
	 * docs/<index>. The answer holds errcode, errmsg, the updated docinfo and total_complete from
	 * frame_end.mark. A trace record is written only when the frame is complete or the call fails;
	 * an in-progress poll records nothing.
	 */
	public JSONObject checkStatus(String key,String svrobj, String procId) {

		if(LogConfigurator2.level == 1 ||
				LogConfigurator2.level == 3 ||
				LogConfigurator2.level == 5 ||
				LogConfigurator2.level == 7)
			schedulerMonitorLog.info(formatLogLine(key + ";CheckStatus", "CHK",PeriodicCheckThread.taskCounter.getRunningCount(), PeriodicCheckThread.taskCounter.getPendingCount()));

		JSONObject result = new JSONObject();
		JSONArray temp_arr = new JSONArray();

		try {
			String repository = PropertiesManager.getSVGViewerRepositoryPath();
			String rootKeyDir = repository + File.separator + key + File.separator;

			JSONObject object = (JSONObject)new JSONParser().parse(svrobj);
			JSONArray t = (JSONArray)object.get("docinfo");

			JSONObject tmp;
			String index;
			boolean isI_complete;
			boolean isD_complete;
			String docRootDir;
			File exKeyFile = null;

			exKeyFile = new File(rootKeyDir);

			// On the two early failures the parsed client object itself is returned with errcode
			// and errmsg added, so its other fields come back as sent; the normal path builds a
			// fresh object.
			if(!exKeyFile.exists()){
				result = object;
				result.put(errCodeKey, new Integer(20705002));
				result.put(errMsgKey, "Directory not found");

				OZEndTargetImpl udl = new OZEndTargetImpl();
				udl.setTaskID(key + ";CheckStatus");
				udl.setSVGType("CheckStatus");
				udl.setSuccessfulString("false");
				SortProperties tmpProp = JSONUtils.toExportProperties(svrobj, procId);
				if(tmpProp.get("global.processorid") == null){
					tmpProp.setProperty("global.processorid", procId);
				}
				udl.setExportMap(tmpProp);
				udl.setErrorMsg("Directory not found");
				PropertiesManager.setTraceUDL(udl);

				return result;
			}

			File errorMark = new File(rootKeyDir + errorMarkName);
			if(errorMark.exists())
			{
				String errMsg = readTextFile(rootKeyDir + errorJsonName);

				result = object;
				result.put(errCodeKey, new Integer(20705002));
				result.put(errMsgKey, errMsg);

				OZEndTargetImpl udl = new OZEndTargetImpl();
				udl.setTaskID(key + ";CheckStatus");
				udl.setSVGType("CheckStatus");
				udl.setSuccessfulString("false");
				SortProperties tmpProp = JSONUtils.toExportProperties(svrobj, procId);
				if(tmpProp.get("global.processorid") == null){
					tmpProp.setProperty("global.processorid", procId);
				}
				udl.setExportMap(tmpProp);
				udl.setErrorMsg(errMsg);
				PropertiesManager.setTraceUDL(udl);

				return result;
			}


			result.put(errCodeKey, new Integer(0));
			result.put(errMsgKey, "");

			for(int i=0; i < t.size(); i++) {

				tmp = (JSONObject)t.get(i);
				// index, init and complete must all be present; a missing or non-Boolean value
				// throws and is answered through the catch below.
				index = tmp.get("index").toString();
				isI_complete = ((Boolean)tmp.get("init")).booleanValue();
				isD_complete = ((Boolean)tmp.get(completeKey)).booleanValue();
				docRootDir = rootKeyDir + "docs" + File.separator +
				index + File.separator;

				// Init data is fetched only until the client reports init true; after that
				// doc_init.json is not read again for this document.
				if(!isI_complete){
					File i_complete_mark = new File(docRootDir + docInitMark);

					if(i_complete_mark.exists()) {
						tmp.put("doc_init", this.readJsonFile(docRootDir+docInitJsonName));
						tmp.put("init", new Boolean(true));
					}else{
						tmp.put("doc_init", null);
						tmp.put("init", new Boolean(false));
					}
				}

				if(!isD_complete){
					boolean isD_end = false;

					File d_complete_mark = new File(docRootDir + docEndMark);
					if(d_complete_mark.exists())
						isD_end = true;

					// The .data files in ingpageinfo are counted for pagecnt and sorted so
					// readPaperInfo sees the intended first entry.
					String[] ingpageinfo = (new File(docRootDir+"ingpageinfo"))
						.list(new ExtensionFilter(this, ".data"));

					int pagecnt = 0;
					if (ingpageinfo != null) {

						pagecnt = ingpageinfo.length;

						Arrays.sort(ingpageinfo, new DataFileComparator(this));
					}

					String[] paperinfo = (new File(docRootDir+"paperinfo"))
						.list(new ExtensionFilter(this, ".json"));
					if (paperinfo != null) {

						Arrays.sort(paperinfo, new PaperFileComparator(this));
					}

				if(isD_end){
					tmp.put(completeKey, new Boolean(true));
					tmp.put("doc_end", this.readJsonFile(docRootDir+docEndJsonName));

					tmp.put("paperinfo", this.readPaperInfo(docRootDir, ingpageinfo, paperinfo, true));
					tmp.put("pagecnt", new Integer(pagecnt));

				}else{

					tmp.put(completeKey, new Boolean(false));
					tmp.put("doc_end", null);

					tmp.put("paperinfo", this.readPaperInfo(docRootDir, ingpageinfo, paperinfo, false));

					// the last page may still be in progress, so it is not counted
					pagecnt = pagecnt - 1;
					// 4 .data files while doc_end.mark is absent report pagecnt 3; 0 files would
					// give -1 and are clamped to 0.
					if(pagecnt < 0)
						pagecnt = 0;
					tmp.put("pagecnt", new Integer(pagecnt));
				}
				}

				temp_arr.add(tmp);

			}

			result.put("docinfo",  temp_arr);

			// frame_end.mark in the key root marks the whole frame done; until then total_complete
			// is false and frame_end is sent as null.
			File frame_complete = new File(rootKeyDir + frameEndMark);

			if (frame_complete.exists()) {
				result.put("total_complete", new Boolean(true));

				OZEndTargetImpl udl = new OZEndTargetImpl();
				udl.setTaskID(key + ";CheckStatus");
				udl.setSVGType("CheckStatus");
				udl.setSuccessfulString("true");
				SortProperties tmpProp = JSONUtils.toExportProperties(svrobj, procId);
				if(tmpProp.get("global.processorid") == null){
					tmpProp.setProperty("global.processorid", procId);
				}
				udl.setExportMap(tmpProp);
				udl.setErrorMsg("");
				PropertiesManager.setTraceUDL(udl);
			} else {
				result.put("total_complete", new Boolean(false));
				result.put("frame_end", null);
			}

		}catch(Exception e)
		{
			// Any failure, including a svrobj that is not a JSON object, is recorded as a failed
			// CheckStatus trace and answered with the error code; fields put before the failure
			// stay in result.
			OZEndTargetImpl udl = new OZEndTargetImpl();
			udl.setTaskID(key + ";CheckStatus");
			udl.setSVGType("CheckStatus");
			udl.setSuccessfulString("false");
			SortProperties tmpProp = JSONUtils.toExportProperties(svrobj, procId);
			if(tmpProp.get("global.processorid") == null){
				tmpProp.setProperty("global.processorid", procId);
			}
			udl.setExportMap(tmpProp);
			udl.setErrorMsg(e.getMessage());
			PropertiesManager.setTraceUDL(udl);

			logError(e.getMessage(), e);
			result.put(errCodeKey, new Integer(20705002));
			result.put(errMsgKey, e.getMessage());
		}

		return result;

	}

	/**
	 * Starts a viewer export with task mode 2 through start() and returns part[1] as the token the
	 * client later sends to checkExport and fetchExportFile. An expired key is answered with that
	 * token and an error code, and no task is built.
	 */
	public JSONObject startExport(String key, String svrobj, String procId) throws SchedulerException{

		String[] part = ViewerPathUtil.splitKey(3, key);

		String exportDir = PropertiesManager.getSVGViewerRepositoryPath() + File.separator + key;
		if(!(new File(exportDir)).exists())
		{
			JSONObject error = new JSONObject();
			error.put("token", part[1]);
			error.put(errCodeKey, new Integer(27000008));
			error.put(errMsgKey, "Report has expired.");

			return error;
		}


		while(PropertiesManager.getIdleTimeActive())
			try {Thread.sleep(100);}catch(Exception e){}

		PropertiesManager.setIdleTime(System.currentTimeMillis());

		String ak = key + "/exports/" + part[1] + ";RequestExport";

		SortProperties exportProp = JSONUtils.toExportProperties(svrobj, procId);

		OZRequestTargetImpl udl = new OZRequestTargetImpl();

		udl.setTaskID(ak);
		udl.setSVGType("RequestExport");
		udl.setExportMap(exportProp);
		PropertiesManager.setTraceUDL(udl);

		if (LogConfigurator2.level == 1
				|| LogConfigurator2.level == 3
				|| LogConfigurator2.level == 5
				|| LogConfigurator2.level == 7) {

			schedulerMonitorLog.info(formatLogLine(ak, "REQ",PeriodicCheckThread.taskCounter.getRunningCount(), PeriodicCheckThread.taskCounter.getPendingCount()));
		}

		ExportTask task = new ExportTask(key,part,svrobj,2);

		task.setTaskId(ak);
		task.setProcessorId(procId);
		task.setThreadLocalValue(OZThreadLocal.get());
		task.setExportProperties(exportProp);
		task.start();

		JSONObject result = new JSONObject();
		result.put("token", part[1]);
		result.put(errCodeKey, new Integer(0));
		result.put(errMsgKey, "");

		return result;
	}


	/**
	 * Print counterpart of startExport, using task mode 5 and a RequestPrint task id; the token is
	 * polled with checkPrint and fetched with fetchPrintFile.
	 */
	public JSONObject startPrint(String key, String svrobj, String procId)
	throws SchedulerException {

		String[] part = ViewerPathUtil.splitKey(3, key);

		String exportDir = PropertiesManager.getSVGViewerRepositoryPath() + File.separator + key;
		if(!(new File(exportDir)).exists())
		{
			JSONObject error = new JSONObject();
			error.put("token", part[1]);
			error.put(errCodeKey, new Integer(27000008));
			error.put(errMsgKey, "Report has expired.");

			return error;
		}

		while(PropertiesManager.getIdleTimeActive())
			try {Thread.sleep(100);}catch(Exception e){}

		PropertiesManager.setIdleTime(System.currentTimeMillis());

		String ak = key + "/exports/" + part[1] + ";RequestPrint";

		OZRequestTargetImpl udl = new OZRequestTargetImpl();
		SortProperties exportProp = JSONUtils.toExportProperties(svrobj, procId);

		udl.setTaskID(ak);
		udl.setSVGType("RequestPrint");
		udl.setExportMap(exportProp);
		PropertiesManager.setTraceUDL(udl);

		if (LogConfigurator2.level == 1
				|| LogConfigurator2.level == 3
				|| LogConfigurator2.level == 5
				|| LogConfigurator2.level == 7) {

			schedulerMonitorLog.info(formatLogLine(ak, "REQ",PeriodicCheckThread.taskCounter.getRunningCount(), PeriodicCheckThread.taskCounter.getPendingCount()));
		}

		ExportTask task = new ExportTask(key,part,svrobj,5);

		task.setTaskId(ak);
		task.setProcessorId(procId);
		task.setThreadLocalValue(OZThreadLocal.get());
		task.setExportProperties(exportProp);
		task.start();

		JSONObject result = new JSONObject();
		result.put("token", part[1]);
		result.put(errCodeKey, new Integer(0));
		result.put(errMsgKey, "");

		return result;
	}

	/**
	 * Opens a report frame under key: creates the key folder if needed, builds an ExportTask in
	 * mode 1 from hms and svrAPIInfo, and answers with a key@SEP@procId token, encrypted when
	 * autoLocking is non-zero. By default the task is launched and the client follows it with
	 * checkStatus; in await mode it runs here and the full document info comes back in one answer.
	 */
	public JSONObject newFrame(
			SortProperties hms,
			SortProperties svrAPIInfo,
			String key,
			String procId,
			int autoLocking
			) throws SchedulerException{

		String repository = PropertiesManager.getSVGViewerRepositoryPath();

		while(PropertiesManager.getIdleTimeActive())
			try {Thread.sleep(100);}catch(Exception e){}

		String ak = key + ";" + "NewFrame";

		OZRequestTargetImpl udl = new OZRequestTargetImpl();
		udl.setTaskID(ak);
		udl.setSVGType("NewFrame");
		udl.setExportMap(svrAPIInfo);
		PropertiesManager.setTraceUDL(udl);

		if(LogConfigurator2.level == 1 ||
				LogConfigurator2.level == 3 ||
				LogConfigurator2.level == 5 ||
				LogConfigurator2.level == 7)
			schedulerMonitorLog.info(formatLogLine(ak, "REQ",PeriodicCheckThread.taskCounter.getRunningCount(), PeriodicCheckThread.taskCounter.getPendingCount()));

		// Here the idle time is stamped after the trace record and monitor line rather than
		// straight after the wait.
		PropertiesManager.setIdleTime(System.currentTimeMillis());

		String rootKeyDir = repository + File.separator + key + File.separator;

		File rootKeydir = new File(rootKeyDir);
		// The key folder is created up front; checkStatus treats a missing key folder as a
		// failure.
		if(!rootKeydir.exists())
			rootKeydir.mkdirs();

		int compareNum = 0;

		// await mode is on only when html5svgviewer.await equals true ignoring case; a missing
		// property gives the empty string and leaves it off.
		String isToggleUseAwait = svrAPIInfo.getProperty("html5svgviewer.await", "");
		boolean awaitMode = false;

		if ("true".compareToIgnoreCase(isToggleUseAwait) == compareNum){
			awaitMode = true;
		}

		ExportTask task = new ExportTask(hms, svrAPIInfo, key, 1);
		task.setThreadLocalValue(OZThreadLocal.get());
		task.setTaskId(ak);

		String token = null;

		if(autoLocking != 0)
			token = Crypto.encrypt(key + "@SEP@" + procId, autoLocking);
		else
			token = key + "@SEP@" + procId;

		JSONObject res = new JSONObject();
		res.put("token", token);
		res.put(errCodeKey, new Integer(0));
		res.put(errMsgKey, "");
		// info is the literal text {}, not a nested JSON object.
		res.put(infoKey, "{}");

		if(awaitMode){
			// await mode: render synchronously and return the full document info
			task.run();

			try {

				File errorMark = new File(rootKeyDir + errorMarkName);
				if(errorMark.exists())
				{
					String errorMsg = readTextFile(rootKeyDir + errorJsonName);

					res.put(errCodeKey, new Integer(20705001));
					res.put(errMsgKey, errorMsg);

					return res;
				}else{

					File rootDir = new File(rootKeyDir + "docs");
					// Documents are read as docs/0 to docs/<n-1>, where n is the number of entries
					// DocDirFilter accepts, so the folders are expected to be numbered without
					// gaps from 0.
					String[] fileList = rootDir.list(new DocDirFilter(this));
					int targetNum = fileList.length;

					JSONArray docinfo = new JSONArray();

					for(int i=0; i < targetNum; i++)
					{
						JSONObject tmp = new JSONObject();
						String iNum = "" + i;

						String dockey = rootKeyDir + "docs" + File.separator + iNum + File.separator;

						tmp.put("doc_init", this.readJsonFile(dockey+docInitJsonName));
						tmp.put("init", new Boolean(true));
						tmp.put("idx", new Integer(i));

						String[] ingpageinfo = (new File(dockey+"ingpageinfo"))
						.list(new ExtensionFilter(this, ".data"));

						int pagecnt = 0;
						if (ingpageinfo != null) {

							pagecnt = ingpageinfo.length;

							Arrays.sort(ingpageinfo, new PageInfoComparator(this));
						}

						String[] paperinfo = (new File(dockey+"paperinfo"))
						.list(new ExtensionFilter(this, ".json"));
						if (paperinfo != null) {
							Arrays.sort(paperinfo, new PaperInfoComparator(this));
						}

						// After a run in this thread every document is final, so init and complete
						// are set true, doc_end.json is read and pagecnt is the full .data count,
						// without the in-progress deduction checkStatus makes.
						tmp.put(completeKey, new Boolean(true));
						tmp.put("doc_end", this.readJsonFile(dockey+docEndJsonName));

						tmp.put("paperinfo", this.readPaperInfo(dockey, ingpageinfo, paperinfo, true));
						tmp.put("pagecnt", new Integer(pagecnt));

						docinfo.add(tmp);
					}

					res.put("docinfo", docinfo);
					res.put("total_complete", new Boolean(true));

				}
			} catch(Exception e) {
				logError(e.getMessage(), e);
				res.put(errCodeKey, new Integer(20705001));
				res.put(errMsgKey, e.getMessage());
			}

			return res;

		}else{
			task.start();
		}

		return res;
	}


	/**
	 * Stores an uploaded file for a reflect id: the Base64 text is decoded and written as filenm
	 * in the reflect_id folder, then export_end.mark is created so checkSchedulerReflect reports
	 * completion. Both names are refused when they contain a .. segment. On failure the exception
	 * message is written into the error mark file, and the response carries the raw reflect_id as
	 * token instead of the formatted one.
	 */
	public JSONObject saveSchedulerReflect(String reflect_id, String procId, int autoLocking, String filenm, String b64bytes) throws SchedulerException{

		JSONObject res = new JSONObject();

		FileOutputStream out_stream = null;
		ByteArrayInputStream byte_stream = null;

		File new_file = null;
		String filePath = null;

		if(hasParentSegment(reflect_id) || hasParentSegment(filenm)) {
			res.put("token", reflect_id);
			res.put(errCodeKey, new Integer(20705014));
			res.put(errMsgKey, "Invalid path.");

			return res;
		}

		try {

			String path = PropertiesManager.getSVGViewerRepositoryPath();
			filePath = path + File.separator + reflect_id + File.separator;

			File rootpath = new File(filePath);
			// Created on demand, so the first upload for a reflect id needs no earlier start call.
			if(!rootpath.exists()) {
				rootpath.mkdirs();
			}

			File errorMark = new File(filePath + errorMarkName);
			File exportEnd = new File(filePath + exportEndMark);

			while(PropertiesManager.getIdleTimeActive())
				try {Thread.sleep(100);}catch(Exception e){}

			PropertiesManager.setIdleTime(System.currentTimeMillis());

			String ak = reflect_id + ";RequestSchedulerReflect";
			SortProperties tmp = new SortProperties();

			OZRequestTargetImpl udl = new OZRequestTargetImpl();

			udl.setTaskID(ak);
			udl.setExportMap(tmp);
			udl.setSVGType("RequestSchedulerReflect");
			PropertiesManager.setTraceUDL(udl);


			String token = null;
			if(autoLocking != 0)
				token = Crypto.encrypt(reflect_id + "@SEP@" + procId, autoLocking);
			else
				token = reflect_id + "@SEP@" + procId;


			// The whole file is decoded into memory before writing and copied out with an 8 KB
			// buffer.
			byte_stream = new ByteArrayInputStream(Base64.decode(b64bytes));
			new_file = new File(filePath, filenm);
			out_stream = new FileOutputStream(new_file);
			StreamUtil.copy(byte_stream, out_stream, 8 * 1024);

			res.put("token", token);
			res.put(errCodeKey, new Integer(0));
			res.put(errMsgKey, "");

			// The end mark is created only after the copy succeeded; a failure to create it is
			// ignored, which leaves checkSchedulerReflect reporting the upload as still running.
			try {
				File exportEndMark = new File(filePath, SvgViewerProcApi.exportEndMark);
				if(!exportEndMark.exists())
					exportEndMark.createNewFile();
			}catch(Exception e) {
				// do nothing
			}

		}catch(Exception e) {

			FileOutputStream error_stream = null;
			File errorfile = null;

			try {

				errorfile = new File(filePath, errorMarkName);
				error_stream = new FileOutputStream(errorfile);
				error_stream.write(e.getMessage().getBytes());
				error_stream.flush();
			} catch(Exception e1) {
				// do nothing
			} finally {
				if(error_stream != null)
					CloseUtil.closeQuietly(error_stream);
			}

			res.put("token", reflect_id);
			res.put(errCodeKey, new Integer(20705014));
			res.put(errMsgKey, e.getMessage());

		} finally {

			if(out_stream != null)
				CloseUtil.closeQuietly(out_stream);
			if(byte_stream != null)
				CloseUtil.closeQuietly(byte_stream);
		}

		return res;

	}

	/**
	 * Same state order and trace recording as checkSchedulerPrint, but the marks are read directly
	 * in the reflect_id folder where saveSchedulerReflect writes them.
	 */
	public JSONObject checkSchedulerReflect(String reflect_id, String procId) {

		JSONObject res = new JSONObject();
		String errmsg = "";
		boolean isSuccess = false;

		try {

			String serverType = "pdf";
			String repository = PropertiesManager.getSVGViewerRepositoryPath();
			String exportDir = repository + File.separator + reflect_id + File.separator;

			File exKeyFile = new File(exportDir);
			File errorMark = new File(exportDir + errorMarkName);
			File exportEnd = new File(exportDir + exportEndMark);

			if(!exKeyFile.exists())
			{

				res.put(errCodeKey, new Integer(20705011));
				res.put(errMsgKey, "Report has expired.");
				res.put(completeKey, new Boolean(false));
				errmsg = "Report has expired.";
			}else{
				if(errorMark.exists())
				{
					errmsg = readTextFile(exportDir + errorJsonName);
					res.put(errCodeKey, new Integer(20705009));
					res.put(errMsgKey, errmsg);
					res.put(completeKey, new Boolean(false));
				}else{

					if(exportEnd.exists()) {
						res.put(errCodeKey, new Integer(0));
						res.put(errMsgKey, "");
						res.put(completeKey, new Boolean(true));
						isSuccess = true;
					}else{
						res.put(errCodeKey, new Integer(0));
						res.put(errMsgKey, null);
						res.put(completeKey, new Boolean(false));
					}
				}
			}

		} catch(Exception e) {
			logError(e.getMessage(), e);
			errmsg = e.getMessage();
			res.put(errCodeKey, new Integer(20705007));
			res.put(errMsgKey, e.getMessage());
			res.put(completeKey, new Boolean(false));
		}

		OZEndTargetImpl udl = new OZEndTargetImpl();
		udl.setTaskID(reflect_id + ";CheckSchedulerReflect");
		udl.setSVGType("CheckSchedulerReflect");
		udl.setSuccessfulString(isSuccess + "");
		SortProperties udlProp = new SortProperties();
		udlProp.setProperty("global.processorid", procId);
		udl.setExportMap(udlProp);
		udl.setErrorMsg(errmsg);
		PropertiesManager.setTraceUDL(udl);

		return res;
	}


	/**
	 * Returns the first filtered file in exports/pdf under reflect_id, or the error.json path when
	 * that folder holds error.mark.
	 */
	public Hashtable getPdfFile(String reflect_id){

		String repository = PropertiesManager.getSVGViewerRepositoryPath();
		String rootKeyDir = repository + File.separator + reflect_id + File.separator + "exports" + File.separator + "pdf" + File.separator;

		Hashtable result = new Hashtable();

		File[] source_files = (new File(rootKeyDir)).listFiles(new ExportFileFilter());

		File errorMark = new File(rootKeyDir + errorMarkName);

		if(errorMark.exists())
		{
			result.put("result", "false");
			result.put("fileName", "");
			result.put("file", rootKeyDir + errorJsonName);
		}else{

			if(source_files != null && source_files.length > 0 && source_files[0].exists())
			{
				try{

					result.put("result", "true");
					result.put("fileName", source_files[0].getName());
					result.put("file", source_files[0].getAbsolutePath());
				}catch(Exception e)
				{
					result.put("result", "false");
					result.put("fileName", "");
					writeTextFile(rootKeyDir + "errorfile.json", e.getMessage());
					result.put("file", rootKeyDir + "errorfile.json");
				}
			}else{

				result.put("result", "false");
				result.put("fileName", "");
				writeTextFile(rootKeyDir + "errorfile.json", "File Not Fount.");
				result.put("file", rootKeyDir + "errorfile.json");
			}
		}

		return result;
	}


	/**
	 * Scheduler-export counterpart of startSchedulerPrint: task mode 7, key split with 6 and a
	 * /export/ task id; the outcome is polled with checkSchedulerExport and fetched with
	 * getExportFile, which both read exports/export.
	 */
	public JSONObject startSchedulerExport(SortProperties hms, SortProperties udlheader, String key, String procId, int autoLocking) throws SchedulerException {

		String[] part = ViewerPathUtil.splitKey(6, key);

		while(PropertiesManager.getIdleTimeActive())
			try {Thread.sleep(100);}catch(Exception e){}

		PropertiesManager.setIdleTime(System.currentTimeMillis());

		String ak = key + "/export/" + part[1] + ";RequestSchedulerExport";

		OZRequestTargetImpl udl = new OZRequestTargetImpl();

		udl.setTaskID(ak);
		udl.setExportMap(udlheader);
		udl.setSVGType("RequestSchedulerExport");
		PropertiesManager.setTraceUDL(udl);

		if (LogConfigurator2.level == 1
				|| LogConfigurator2.level == 3
				|| LogConfigurator2.level == 5
				|| LogConfigurator2.level == 7) {

			schedulerMonitorLog.info(formatLogLine(ak, "REQ",PeriodicCheckThread.taskCounter.getRunningCount(), PeriodicCheckThread.taskCounter.getPendingCount()));
		}

		ExportTask task = new ExportTask(hms, udlheader, key, 7);
		task.setTaskId(ak);
		task.setThreadLocalValue(OZThreadLocal.get());
		task.start();


		String token = null;

		if(autoLocking != 0)
			token = Crypto.encrypt(key + "@SEP@" + procId, autoLocking);
		else
			token = key + "@SEP@" + procId;

		JSONObject res = new JSONObject();
		res.put("token", token);
		res.put(errCodeKey, new Integer(0));
		res.put(errMsgKey, "");

		return res;
	}

	/**
	 * Checks exports/export under key in the same order as checkSchedulerPrint; here an error mark
	 * and an unexpected exception share one error code.
	 */
	public JSONObject checkSchedulerExport(String key, String procId) {

		JSONObject res = new JSONObject();
		String errmsg = "";
		boolean isSuccess = false;

		try {

			String serverType = "export";
			String repository = PropertiesManager.getSVGViewerRepositoryPath();
			String exportDir = repository + File.separator + key + File.separator + "exports" + File.separator + serverType + File.separator;

			File exKeyFile = new File(exportDir);
			File errorMark = new File(exportDir + errorMarkName);
			File exportEnd = new File(exportDir + exportEndMark);

			if(!exKeyFile.exists())
			{

				res.put(errCodeKey, new Integer(20705011));
				res.put(errMsgKey, "Report has expired.");
				res.put(completeKey, new Boolean(false));
				errmsg = "Report has expired.";
			}else{
				if(errorMark.exists())
				{
					errmsg = readTextFile(exportDir + errorJsonName);
					res.put(errCodeKey, new Integer(20705005));
					res.put(errMsgKey, errmsg);
					res.put(completeKey, new Boolean(false));
				}else{

					if(exportEnd.exists())
					{
						res.put(errCodeKey, new Integer(0));
						res.put(errMsgKey, "");
						res.put(completeKey, new Boolean(true));
						errmsg = "";
						isSuccess = true;
					}else{
						res.put(errCodeKey, new Integer(0));
						res.put(errMsgKey, null);
						res.put(completeKey, new Boolean(false));
					}
				}
			}

		} catch(Exception e) {
			logError(e.getMessage(), e);
			errmsg = e.getMessage();
			res.put(errCodeKey, new Integer(20705005));
			res.put(errMsgKey, e.getMessage());
			res.put(completeKey, new Boolean(false));
		}

		OZEndTargetImpl udl = new OZEndTargetImpl();
		udl.setTaskID(key + ";CheckSchedulerExport");
		udl.setSVGType("CheckSchedulerExport");
		udl.setSuccessfulString(isSuccess + "");
		SortProperties udlProp = new SortProperties();
		udlProp.setProperty("global.processorid", procId);
		udl.setExportMap(udlProp);
		udl.setErrorMsg(errmsg);
		PropertiesManager.setTraceUDL(udl);

		return res;
	}



	/**
	 * True when any segment of s, split on forward or back slashes, is exactly ..; a/../b is
	 * refused while a..b and null pass.
	 */
	private static boolean hasParentSegment(String s) {
		if(s == null)
			return false;
		String[] segs = s.split("[/\\\\]");
		for(int i=0; i < segs.length; i++)
			if("..".equals(segs[i]))
				return true;
		return false;
	}

	/**
	 * Reads the whole file as UTF-8. On an I/O failure it logs and returns a text naming the file
	 * and the error instead of throwing, so check methods pass that text to the client as errmsg.
	 */
	private String readTextFile(String file_name) {
		BufferedInputStream bufis = null;
		ByteArrayOutputStream bos = null;

		String text = "";

		try {
			bufis = new BufferedInputStream(new FileInputStream(file_name));
			bos = new ByteArrayOutputStream();

			byte[] buffer = new byte[2048];
			int readCnt = 0;

			while((readCnt = bufis.read(buffer)) != -1) {
				bos.write(buffer,0,readCnt);
			}

			text = new String(bos.toByteArray(), "UTF-8");
		} catch (IOException ioe) {
			text = file_name + " read error : " + ioe.getMessage();
			logError(text, ioe);
		} finally {

			try {if(bufis != null) bufis.close(); } catch( IOException ioe ) {}
			try {if(bos != null) bos.close(); } catch( IOException ioe ) {}
		}

		return text;
	}

	/**
	 * Reads and parses a JSON object file. Any failure, a missing file or a top-level array
	 * included, yields an object whose single key parser error describes it, so the response field
	 * holds an object rather than null.
	 */
	private JSONObject readJsonFile(String file_name) {

		BufferedInputStream bufis = null;
		ByteArrayOutputStream bos = null;
		JSONParser parser = new JSONParser();
		JSONObject obj = new JSONObject();

		String info = "{}";

		try {
			bufis = new BufferedInputStream(new FileInputStream(file_name));
			bos = new ByteArrayOutputStream();

			byte[] buffer = new byte[2048];
			int readCnt = 0;

			while((readCnt = bufis.read(buffer)) != -1)
			{
				bos.write(buffer,0,readCnt);
			}

			String tmp = new String(bos.toByteArray(), "UTF-8");
			obj = (JSONObject)parser.parse(tmp);

		} catch(Exception e) {
			info = file_name + " read error : " + e.getMessage();
			obj.put("parser error", info);
			logError(info, e);
		} finally {
			try {if(bufis != null) bufis.close(); } catch( IOException ioe ) {}
			try {if(bos != null) bos.close(); } catch( IOException ioe ) {}
		}

		return obj;
	}

	/**
	 * Returns the viewer configuration held by PropertiesManager and logs that it was handed out.
	 */
	public SortProperties getHtml5SVGViewerProperties()
	throws SchedulerException {

		SortProperties p = PropertiesManager.getHtml5SVGViewerProperties();

		log.info("html5svgviewer configuration is returned.");

		return p;
	}
	public void setHtml5SVGViewerProperties(SortProperties properties)
	throws SchedulerException {

		PropertiesManager.setHtml5SVGViewerProperties(properties);
	}

	/**
	 * Work not yet running: items queued in the scheduler plus tasks the counter reports as
	 * pending.
	 */
	public int getTaskCount(){

		return OZScheduler.queue.queuedCount() + PeriodicCheckThread.taskCounter.getPendingCount();
	}

	public int getRunningCount(){

		return PeriodicCheckThread.taskCounter.getRunningCount();
	}

	/**
	 * Chooses the logger per call: when the current thread carries a non-empty thread-local value
	 * the error goes to debugLog at FORCEDEBUG priority, otherwise to the regular log.
	 */
	public void logError(String msg, Throwable t)
	{
		String value = OZThreadLocal.get();
		if(!StringUtil2.isEmpty(value))
		{
			debugLog.setPriority("FORCEDEBUG");
			debugLog.error(msg, t);
		}else{
			log.error(msg, t);
		}
	}

}
