/*
 * Serves a POST by sending a type-262 file request to a scheduler over a TCP channel, then
 * streaming the file in the reply to the HTTP response as a download. On any failure it logs the
 * error and writes a download under a fallback name with a null item stream. The input stream and
 * socket are released in the finally block on every path.
 */
package oz.webconsole.v1.monitoring;

import com.forcs.log4oz.OZLog;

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
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.exception.ApiException;
import oz.webconsole.json.JsonObject;
import oz.webconsole.util.CloseUtil;
import oz.webconsole.util.DownloadUtil;

public class Schedulerheapdump extends BaseRestService {

	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".SchedulerHeapDump");
	
	public Schedulerheapdump() {
		super();
	};

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res) {
		String method = req.getMethod();

		// Only POST is handled; other methods return without writing anything to the response.
		if (method.equals("POST")) {
			getDump(req, res);
		}
	}
	
	public void getDump(OZHttpServletRequest req, OZHttpServletResponse res) {
		String errmsg = "";
		String fileName = "";
		
		OZDataInputStream in = null;
		Socket _socket = null;
		
		try {
			String body = getBody(req);
			JsonObject jso = new JsonObject(body);
			
			SCHDTCPChannel tcpChannel = getChannelEx(jso);
			_socket = tcpChannel.connect();
			
			OZSCHDRequestWebConsoleFile schdReq = new OZSCHDRequestWebConsoleFile();
			schdReq.setType(262);
			
			tcpChannel.sendMessage(_socket, schdReq);
			
			// The socket stays open after this call and is closed only in the finally block, after
			// the reply's stream has been read.
			OZSCHDResponseWebConsoleFile schdResp = (OZSCHDResponseWebConsoleFile) tcpChannel.receiveMessageNotClose(_socket);
			
			in = schdResp.getInputStream();
			fileName = schdResp.getFileName();
			errmsg = schdResp.getErrMsg();
			
			String result = schdResp.getResult();
			// One int is read and discarded, so it is not copied into the download.
			in.readInt();
			
			nocache(res);
			
			// Any result other than "true" (ignoring case) throws, which sends control to the
			// catch block and its fallback download.
			if (!result.equalsIgnoreCase("true")) {
				throw new ApiException(1041604, errmsg);
			}
				
			OutputStream outputStream = res.getOutputStream();
			DownloadUtil.setDownloadHeaders(req, res, fileName);
			DownloadUtil.writeItemStreams(outputStream, new OZDataInputStream[] {in}, res,
						new String[] { fileName });
			DownloadUtil.copyStream(outputStream, in, res);

		} catch (Exception e) {

			logger.error(e.getMessage(), e);
			
			OutputStream outputStream = null;
			try {
				
				// The name is still empty if the failure came before the reply was read.
				if(StringUtil2.isEmpty(fileName)) {
					fileName = "java heap dump.phd";
				}
				DownloadUtil.setDownloadHeaders(req, res, fileName);
				outputStream = res.getOutputStream();
				// A null stream is passed because no data from the scheduler is available here.
				DownloadUtil.writeItemStreams(outputStream, new OZDataInputStream[] {null}, res, new String[] { fileName });
				
			} catch (Exception e2) {
			} finally {
				CloseUtil.closeQuietly(outputStream);
			}

		} finally {
			if (in != null) {
				try {
					in.close();
					logger.debug("Closed a input-stream.");
				} catch (IOException e) {
					logger.warn("Fail to close a inpu-stream.", e);
				}
			}
			if (_socket != null) {
				try {
					_socket.close();
					logger.debug("Released Socket");
				} catch (IOException e) {
					logger.warn("Fail to close socket.", e);
				}
			}
		}
	}
}
