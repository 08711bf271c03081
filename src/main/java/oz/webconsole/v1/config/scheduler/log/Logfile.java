/*
 * Serves the scheduler's log files to the web console by relaying requests over a TCP channel to a
 * scheduler. A GET request asks the scheduler for the log list and returns its JSON text. A POST
 * request sends the JSON body to the scheduler as a download request and streams the returned file
 * data to the HTTP response. Failures become a JSON error string for the list, and an item stream
 * with no input for the download.
 */
package oz.webconsole.v1.config.scheduler.log;

import com.forcs.log4oz.OZLog;

import java.io.IOException;
import java.io.InputStream;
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

public class Logfile extends BaseRestService {
	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.LOG_VERSION + ".SC_LogFile");

	/**
	 * Names that validParameter requires: the list needs only the scheduler's address, while the
	 * download also needs the "req" array of file names.
	 */
	private static final String[] listParams = { "ip", "port" };
	private static final String[] downloadParams = { "ip", "port", "req" };

	@Override
	public void call(OZHttpServletRequest request, OZHttpServletResponse response) {
		// Any method other than GET or POST falls through and writes nothing.
		if (request.getMethod().equalsIgnoreCase("GET"))
			sendAsJson(response, getLogList(request));
		else if (request.getMethod().equalsIgnoreCase("POST"))
			downloadLogFile(request, response);
	}

	public String getLogList(OZHttpServletRequest request) {
		Socket socket = null;
		// Stays empty only if building the error JSON also fails, so callers can receive an empty
		// string.
		String result = "";
		try {
			validParameter(request, listParams);
			SCHDTCPChannel channel = getChannel(request);
			socket = channel.connect();

			OZSCHDRequestWebConsoleFile req = new OZSCHDRequestWebConsoleFile();
			// The list request carries no JSON; type 253 marks it, while the download uses 252.
			req.setType(253);
			channel.sendMessage(socket, req);

			OZSCHDResponseWebConsoleFile res = (OZSCHDResponseWebConsoleFile) channel.receiveMessage(socket);
			result = res.getJsonString();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);

			int errorCode = this.getErrorCode(e, new Hashtable<String, Integer>(), 1041403);
			try {
				// The error is returned as JSON text rather than thrown, so call still sends it
				// through sendAsJson.
				JsonObject errResult = new JsonObject();
				errResult.putInt("status", 500);
				errResult.put("message", e.getMessage());
				errResult.putInt("errorCode", errorCode);
				result = errResult.toString();
			} catch (JsonException json) {
				/* Nothing to do */ }
		}
		return result;
	}

	public void downloadLogFile(OZHttpServletRequest request, OZHttpServletResponse response) {
		Socket socket = null;
		OutputStream out = null;
		OZDataInputStream in = null;
		// The body is read outside the try block, so a failure here is not handled by this
		// method's error path.
		String reqJsonString = getBody(request);
		String fileName = "";

		try {
			JsonObject reqJson = new JsonObject(reqJsonString);
			boolean acceptsGzip = GzipUtil.acceptsGzip(request);
			validParameter(reqJson, downloadParams);
			JsonArray reqArray = reqJson.getJsonArray("req");

			// One entry such as ["a.log"] names the download "a.log"; two or more entries use the
			// fixed zip name.
			if (reqArray.length() == 1) {
				fileName = reqArray.getString(0);
			} else {
				fileName = "sc_Log_files.zip";
			}

			// The address comes from the JSON body here, not from request parameters as in
			// getLogList.
			SCHDTCPChannel channel = getChannelEx(reqJson);
			socket = channel.connect();

			OZSCHDRequestWebConsoleFile req = new OZSCHDRequestWebConsoleFile();
			req.setType(252);
			req.setJsonString(reqJson.toString());
			req.setGzip(acceptsGzip);
			channel.sendMessage(socket, req);

			// The socket is kept open because the file body is read from this stream afterwards;
			// the finally block closes both.
			OZSCHDResponseWebConsoleFile res = (OZSCHDResponseWebConsoleFile) channel.receiveMessageNotClose(socket);
			in = res.getInputStream();
			String result = res.getResult();
			String errorMsg = res.getErrMsg();
			boolean isGzip = res.getGzip();
			// Any result other than "true", in any letter case, is turned into an exception
			// carrying the scheduler's message, which sends control to the error path.
			if (!result.equalsIgnoreCase("true")) {
				throw new Exception(errorMsg);
			}

			// skip the size header of the stream
			in.readInt();

			nocache(response);

			InputStream[] ins = new InputStream[] { in };

			// The gzip header is set only for a single file, so a multi-file download never gets
			// it, even when the scheduler reports gzip.
			if (isGzip) {
				if (reqArray.length() == 1) {
					response.setHeader("Content-Encoding", "gzip");
				}
			}

			out = response.getOutputStream();
			DownloadUtil.setDownloadHeaders(request, response, fileName);
			DownloadUtil.writeItemStreams(out, ins, response, new String[] { fileName });
			DownloadUtil.copyStream(out, in, response);
		} catch (Exception e) {
			logger.error(e);
			OutputStream errStream = null;
			try {
				DownloadUtil.setDownloadHeaders(request, response, fileName);
				errStream = response.getOutputStream();
				// The null entry makes the error response an item stream under the same file name
				// with no input stream.
				OZDataInputStream[] ins = new OZDataInputStream[] { null };
				DownloadUtil.writeItemStreams(errStream, ins, response, new String[] { fileName });
			} catch (Exception ee) {
				/* Nothing to do. */
			} finally {
				CloseUtil.closeQuietly(errStream);
			}
		} finally {
			if (in != null) {
				try {
					in.close();
					logger.debug("Closed a input-stream.");
				} catch (IOException sc) {
					logger.warn("Fail to close a inpu-stream.", sc);
				}
			}
			if (socket != null) {
				try {
					socket.close();
					logger.debug("Released Socket");
				} catch (IOException sc) {
					logger.warn("Fail to close socket.", sc);
				}
			}
		}
	}
}
