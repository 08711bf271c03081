/*
 * Forwards a POST request's JSON body to a scheduler server over TCP and streams the file it
 * returns to the HTTP client as a download. itemDownload parses and checks the body, opens a
 * channel and socket, sends a file request, and reads the response's result flag. On success it
 * writes download headers and copies the response's input stream into the HTTP output. On any
 * exception it logs the error and answers with an empty item stream under the requested name. The
 * finally block closes the input stream and socket.
 */
package oz.webconsole.v1.config.scheduler.file;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.log.OZLogManager;
import oz.scheduler.cp.client.SCHDTCPChannel;
import oz.scheduler.cp.message.OZSCHDRequestWebConsoleFile;
import oz.scheduler.cp.message.OZSCHDResponseWebConsoleFile;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.json.JsonObject;
import oz.webconsole.util.CloseUtil;
import oz.webconsole.util.DownloadUtil;
import oz.webconsole.util.StringUtil2;

public class Download extends BaseRestService {
	private final static OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.LOG_VERSION + ".Download");

	/**
	 * Keys the request body must carry; they are checked before any connection is opened.
	 */
	final private static String[] requiredParameters = {"ip", "port", "parent", "fileName", "type" };
	final public static int VIEWER_TYPE_ETC = 0xff00;
	@Override
	public void call(OZHttpServletRequest request, OZHttpServletResponse response) {
		String method = request.getMethod();
		// Requests with any other method get no body written by this handler.
		if (method.equals("POST")) {
			itemDownload(request, response);
		}
	}

	public void itemDownload(OZHttpServletRequest request, OZHttpServletResponse response) {
		String reqParam = getBody(request);

		JsonObject body = null;

		OZSCHDRequestWebConsoleFile req = null;
		OZSCHDResponseWebConsoleFile res = null;
		SCHDTCPChannel channel = null;
		Socket socket = null;
		OZDataInputStream is = null;
		String tmpFile = null;
		String validFileName = "";
		try {
			body = new JsonObject(reqParam);
			validParameter(body, requiredParameters);
			// Read before connecting so the error path can still name the download.
			validFileName = body.getString("fileName");
			channel = getChannelEx(body);
			socket = channel.connect();
			
			req = new OZSCHDRequestWebConsoleFile();
			req.setType(226);
			req.setJsonString(body.toString());
			
			channel.sendMessage(socket, req);
			// Uses the non-closing receive because the response's input stream is read from this
			// socket afterwards; the socket is closed in finally.
			res = (OZSCHDResponseWebConsoleFile)channel.receiveMessageNotClose(socket);

			is = res.getInputStream();
			String result = res.getResult();
			String errMsg = res.getErrMsg();			
			// Any result other than "true", ignoring case, goes to the error path carrying the
			// server's message.
			if (!result.equalsIgnoreCase("true")) {
				throw new Exception(errMsg);
			} else {
				// Ignore file length
				is.readInt();
				// The leading int is consumed first, so the copy below starts at the data that
				// follows it.
				nocache(response);

				DownloadUtil.setDownloadHeaders(request, response, StringUtil2.getLastPathSegment(validFileName));

				DownloadUtil.writeItemStreams(response.getOutputStream(),
						new OZDataInputStream[] { is },
						response,
						new String[] { validFileName });
				DownloadUtil.copyStream(response.getOutputStream(), is, response);				
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			OutputStream os = null;
			try {
				// answer with an empty item stream
				DownloadUtil.setDownloadHeaders(request, response, validFileName);
				os = response.getOutputStream();
				DownloadUtil.writeItemStreams(os,
						new OZDataInputStream[] { null },
						response,
						new String[] { validFileName });
			} catch (Exception ex) {
			} finally {
				CloseUtil.closeQuietly(os);
			}

		} finally {
			try {
				if (is != null) {
					is.close();
					logger.debug("Closed a input-stream.");
				}
			} catch (IOException e) {
				logger.warn("Fail to close a inpu-stream.", e);
			}
			if (socket != null) {
				try {
					socket.close();
					logger.debug("Released Socket");
				} catch (IOException e) {
					logger.warn("Fail to close socket.", e);
				}
			}
			if (tmpFile != null) {
				File file = new File(tmpFile);
				if (file.exists()) {
					file.delete();
				}
			}
		}
	}	
}
