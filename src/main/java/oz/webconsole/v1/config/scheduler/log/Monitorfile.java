/*
 * Relays web console requests to a scheduler over TCP to list or download its monitor log files. A
 * GET sends a type 255 request and returns the scheduler's JSON list, or an error JSON object if
 * anything fails. A POST reads a JSON body naming the files, sends it as a type 254 request, and
 * streams the returned bytes into the HTTP response. Each call opens its own socket, and the
 * download closes its stream and socket in a finally block.
 */
package oz.webconsole.v1.config.scheduler.log;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.log.OZLogManager;
import oz.scheduler.cp.client.SCHDTCPChannel;
import oz.scheduler.cp.message.OZSCHDRequestWebConsoleFile;
import oz.scheduler.cp.message.OZSCHDResponseWebConsoleFile;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import oz.webconsole.util.CloseUtil;
import oz.webconsole.util.DownloadUtil;
import oz.webconsole.util.GzipUtil;

public class Monitorfile extends BaseRestService {
	
	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.LOG_VERSION + ".SC_MonitorFile");
	/**
	 * The list call checks the query parameters against these; the download checks its JSON body
	 * instead, where req is the array of file names.
	 */
	private static final String[] requiredParams = new String[] { "ip", "port" };
	private static final String[] downloadParams = new String[] { "ip", "port", "req" };

	public Monitorfile() {
	}

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse resp) {
		// Methods other than GET and POST write nothing here.
		if (req.getMethod().equalsIgnoreCase("GET")) {
			sendAsJson(resp, getMonitorLogList(req));
		} else if (req.getMethod().equalsIgnoreCase("POST")) {
			downloadMonitorLogFile(req, resp);
		}
	}

	public String getMonitorLogList(OZHttpServletRequest req) {
		String jsonString = "";
		SCHDTCPChannel channel = null;
		Socket socket = null;
		OZSCHDRequestWebConsoleFile request = null;
		OZSCHDResponseWebConsoleFile response = null;
		try {
			// Any exception from validation, connecting or the exchange is caught below and turned
			// into error JSON.
			validParameter(req, requiredParams);
			channel = getChannel(req);
			socket = channel.connect();

			request = new OZSCHDRequestWebConsoleFile();
			// request type 255: list of monitor log files
			request.setType(255);
			channel.sendMessage(socket, request);

			response = (OZSCHDResponseWebConsoleFile) channel.receiveMessage(socket);
			jsonString = response.getJsonString();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// The error body has the form {"status":500,"message":...,"errorCode":...}.
			int errorCode = getErrorCode(e, new Hashtable(), 1041503);
			try {
				JsonObject jo = new JsonObject();
				jo.putInt("status", 500);
				jo.put("message", e.getMessage());
				jo.putInt("errorCode", errorCode);
				jsonString = jo.toString();
			} catch (JsonException ignored) {
			}
		}
		return jsonString;
	}

	public void downloadMonitorLogFile(OZHttpServletRequest req, OZHttpServletResponse resp) {
		String jsonString = "";
		String zip = null;
		SCHDTCPChannel channel = null;
		Socket socket = null;
		OZSCHDRequestWebConsoleFile request = null;
		OZSCHDResponseWebConsoleFile response = null;
		OZDataInputStream is = null;
		JsonArray req_file = null;
		boolean gzip = false;
		OutputStream os = null;
		String fileName = "";
		String downloadJsonString = getBody(req);
		JsonObject downloadJo = null;

		try {
			// A malformed body throws here and goes to the error path before any socket is opened.
			downloadJo = new JsonObject(downloadJsonString);
			gzip = GzipUtil.acceptsGzip(req);
			validParameter(downloadJo, downloadParams);
			req_file = downloadJo.getJsonArray("req");
			// A single name such as ["a.log"] is served as a.log; an empty or longer array gets
			// the zip name.
			if (req_file.length() == 1) {
				fileName = req_file.getString(0);
			} else {
				fileName = "sc_monitorLog_files.zip";
			}
			channel = getChannelEx(downloadJo);
			socket = channel.connect();

			request = new OZSCHDRequestWebConsoleFile();
			// request type 254: download of the requested monitor log files
			request.setType(254);
			// The whole body is forwarded so the scheduler receives the req list itself.
			request.setJsonString(downloadJo.toString());
			request.setGzip(gzip);
			channel.sendMessage(socket, request);

			// The stream must stay open because the file bytes are read from it after the message.
			response = (OZSCHDResponseWebConsoleFile) channel.receiveMessageNotClose(socket);
			is = response.getInputStream();
			String result = response.getResult();
			jsonString = response.getErrMsg();
			// The scheduler's answer overrides whether the client accepts gzip, so the header
			// below follows what was actually sent.
			gzip = response.getGzip();
			// Any result other than "true" (ignoring case) raises the scheduler's error message
			// and goes to the error path.
			if (!result.equalsIgnoreCase("true")) {
				throw new Exception(jsonString);
			}

			// A leading int is read and discarded before the file data.
			is.readInt();
			nocache(resp);
			// A multi-file zip is sent without Content-Encoding.
			if (gzip && req_file.length() == 1) {
				resp.setHeader("Content-Encoding", "gzip");
			}

			os = resp.getOutputStream();
			DownloadUtil.setDownloadHeaders(req, resp, fileName);
			DownloadUtil.writeItemStreams(os, new OZDataInputStream[] { is }, resp, new String[] { fileName });
			DownloadUtil.copyStream(os, is, resp);
		} catch (Exception e) {
			// Headers use fileName, which is still empty if the failure came before it was chosen;
			// failures here are swallowed.
			OutputStream errorOs = null;
			try {
				DownloadUtil.setDownloadHeaders(req, resp, fileName);
				errorOs = resp.getOutputStream();
				DownloadUtil.writeItemStreams(errorOs, new OZDataInputStream[] { null }, resp, new String[] { fileName });
			} catch (Exception e2) {
			} finally {
				CloseUtil.closeQuietly(errorOs);
			}
		} finally {
			// Both checks are needed because a failure can occur before the stream or socket is
			// assigned.
			if (is != null) {
				try {
					is.close();
					logger.debug("Closed a input-stream.");
				} catch (IOException ioe) {
					logger.warn("Fail to close a inpu-stream.", ioe);
				}
			}
			if (socket != null) {
				try {
					socket.close();
					logger.debug("Released Socket");
				} catch (IOException ioe) {
					logger.warn("Fail to close socket.", ioe);
				}
			}
			if (zip != null) {
				File f = new File(zip);
				if (f.exists())
					f.delete();
			}
		}
	}
}
