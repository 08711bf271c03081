/*
 * Serves the monitor log files kept by MonitorLogManager. A GET returns a JSON list giving each
 * file's name, last-modified time and size. A POST reads a JSON body whose "req" array names the
 * files to download. One file is streamed as-is, or gzipped into a temporary file when the client
 * accepts gzip. Several files are zipped into one temporary archive. On failure it still sends
 * download headers and an empty item. Temporary files created along the way are deleted in the
 * finally block whether the download succeeded or not.
 */
package oz.webconsole.v1.log;

import com.forcs.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import oz.framework.context.MonitorLogManager;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.log.OZLogManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.exception.ApiException;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import oz.webconsole.util.CloseUtil;
import oz.webconsole.util.DownloadUtil;
import oz.webconsole.util.GzipUtil;
import oz.webconsole.util.StringUtil2;
import oz.webconsole.util.ZipUtil;
import net.bull.javamelody.internal.common.Parameters;

public class Monitorfile extends BaseRestService {

	/** Logger */
	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".log.MonitorFile");

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse resp) {
		// Other HTTP methods get no response body.
		if (req.getMethod().equalsIgnoreCase("GET")) { // log list

			this.sendAsJson(resp, getMonitorList(req));
		} else if (req.getMethod().equalsIgnoreCase("POST")) { // download Log

			this.downloadMonitorFile(req, resp);
		}
	}

	public String getMonitorList(OZHttpServletRequest req) {
		JsonObject jsonResp = new JsonObject();

		try {
			JsonArray resources = new JsonArray();
			File[] logFiles = MonitorLogManager.getInstance().getLogFiles(0L);

			JsonObject res = null;
			for (int i = 0; i < logFiles.length; i++) {
				res = new JsonObject();
				res.put("fileName", logFiles[i].getName());
				res.put("lastModifiedTime", logFiles[i].lastModified());
				res.put("size", logFiles[i].length());

				resources.put(res);
			}

			jsonResp.put("result", resources);
			jsonResp.putInt("status", 200);
			jsonResp.put("message", "");
			jsonResp.putInt("errorCode", 0);
		} catch (Exception e) {
			logger.error(e);
			Hashtable<String, String> params = new Hashtable<String, String>();
			try {
				// 1060103 is the fallback code for listing failures.
				int errorCode = this.getErrorCode(e, params, 1060103);
				jsonResp.putInt("status", 500);
				jsonResp.put("message", e.getMessage());
				jsonResp.putInt("errorCode", errorCode);
			} catch (JsonException je) {
				// ignore
			}
		}

		return jsonResp.toString();
	}

	/**
	 * monitor log file download
	 * 
	 * @param req
	 * @param resp
	 */
	public void downloadMonitorFile(OZHttpServletRequest req, OZHttpServletResponse resp) {
		String body = this.getBody(req);

		InputStream[] inputStream;
		File tempFile = null;
		String temporaryFile = null;
		String tmpDir = Parameters.TEMPORARY_DIRECTORY.getPath();
		String logFileName;
		// The request time prefixes the temporary file names so that concurrent downloads of the
		// same file get separate temporary paths.
		long logTime = System.currentTimeMillis();
		String[] list = null;
		InputStream inputFileStream = null;

		boolean acceptGzip = GzipUtil.acceptsGzip(req);

		try {
			JsonObject jsonobject = new JsonObject(body);
			JsonArray jsonarray = null;

			String fileName = "";
			String encoding = "UTF-8";
			String header = null;

			// The encoding chosen here is only used for entry names when several files are zipped:
			// UTF-8 if accept-language mentions "utf-8", otherwise EUC-KR.
			header = req.getHeader("accept-language") == null ? "" : req.getHeader("accept-language");
			String userAgent = null;
			if (header != null && header.toLowerCase().indexOf("utf-8") >= 0) {
				encoding = "UTF-8";
			} else {
				encoding = "EUC-KR";
			}

			jsonarray = jsonobject.getJsonArray("req");

			String[] ss1 = new String[jsonarray.length()];
			inputStream = new InputStream[jsonarray.length()];
			File[] f = new File[jsonarray.length()];
			list = new String[jsonarray.length()];
			for (int i = 0; i < jsonarray.length(); i++) {
				ss1[i] = jsonarray.getString(i);
				list[i] = ss1[i];
				// Each name is resolved through MonitorLogManager, and the raw names are kept in
				// ss1 and list for headers, zip entries and the error response.
				f[i] = MonitorLogManager.getInstance().getLogFile(ss1[i]);
			}

			// An empty "req" array is reported as an ApiException with 1060105.
			if (f.length == 0) {
				throw new ApiException(1060105, "Requested file is not monitor log file.");
			} else if (f.length == 1) {
				logFileName = StringUtil2.getLastPathSegment(ss1[0]);
				File file = null;
				try {
					// With gzip accepted, the response is marked Content-Encoding gzip and the
					// compressed copy goes to a temporary file in the javamelody temporary
					// directory; otherwise the log file itself is opened.
					if (acceptGzip) {
						resp.setHeader("Content-Encoding", "gzip");
						tempFile = new File(tmpDir, logTime + "_" + f[0].getName() + ".zip");
						GzipUtil.gzipFile(f[0], tempFile);
						file = tempFile;
					} else {
						file = f[0];
					}
					inputFileStream = new BufferedInputStream(new FileInputStream(file));
					inputStream[0] = inputFileStream;
				} catch (FileNotFoundException e) {
					throw new ApiException(1060105, "Requested file is not monitor log file. - " + file.getName());
				}
			} else {
				// Every file is opened before zipping, and the first one that fails to open aborts
				// the request with 2000005.
				for (int i = 0; i < f.length; i++) {
					try {
						inputStream[i] = new BufferedInputStream(new FileInputStream(f[i]));
					} catch (Exception ae) {
						throw new ApiException(2000005, ae.getMessage());
					}
				}

				logFileName = "monitorLog_files.zip";
				String tempFileName = logTime + "_" + logFileName;
				temporaryFile = new File(tmpDir, tempFileName).getPath();

				// If zipStreams reports false, inputFileStream is left null.
				if (ZipUtil.zipStreams(inputStream, new FileOutputStream(temporaryFile), ss1, encoding)) {
					inputFileStream = new FileInputStream(temporaryFile);
				} else {
					inputFileStream = null;
				}
			}

			OutputStream outStream = resp.getOutputStream();

			// Headers are set with logFileName, which is the requested file's last path segment or
			// "monitorLog_files.zip", and then both DownloadUtil writers run in this order on the
			// same output stream.
			DownloadUtil.setDownloadHeaders(req, resp, logFileName);
			DownloadUtil.writeItemStreams(outStream, inputStream, resp, ss1);
			DownloadUtil.copyStream(outStream, inputFileStream, resp);

		} catch (Exception e) {
			logger.error(e);
			OutputStream outStream = null;

			try {
				// Error path: headers use the first requested name, or "" if the list was never
				// built, and a single null stream is written as the item; any failure here ends
				// the request silently.
				DownloadUtil.setDownloadHeaders(req, resp, list == null ? "" : list[0]);
				outStream = resp.getOutputStream();
				DownloadUtil.writeItemStreams(outStream, new OZDataInputStream[] { null }, resp, list == null ? new String[] { "" } : list);
			} catch (Exception e1) {
				return;
			} finally {
				CloseUtil.closeQuietly(outStream);
			}

		} finally {
			// Runs on success and on error, so the zip archive and the gzip copy never outlive the
			// request.
			if (temporaryFile != null) {
				File file = new File(temporaryFile);
				if (file.exists()) {
					file.delete();
				}
			}

			if (tempFile != null && tempFile.exists()) {
				tempFile.delete();
			}
		}
	}

}
