/*
 * Serves a POST request by asking a scheduler for a text dump and sending it back as a file
 * download; the scheduler is reached over a TCP channel chosen from the JSON request body. call
 * passes POST requests to getDump. getDump sends a typed request, checks the reply's result flag,
 * optionally gzips the text, then sets download headers and writes the bytes. On any failure it
 * logs the error and answers with a download that carries a null stream, named after the reply's
 * file name or a fixed default.
 */
package oz.webconsole.v1.monitoring;

import com.forcs.log4oz.OZLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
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
import oz.webconsole.util.GzipUtil;

public class SchedulerThreadDump extends BaseRestService {

	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".SchedulerThreadDump");

	public SchedulerThreadDump() {
		super();
	};

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res) {
		String method = req.getMethod();

		// Any other method returns without writing anything to the response.
		if (method.equals("POST")) {
			getDump(req, res);
		}
	}

	public void getDump(OZHttpServletRequest req, OZHttpServletResponse res) {
		String content = "";

		String result = "";
		String errmsg = "";
		String fileName = "";

		InputStream[] streams = null;
		try {

			String body = getBody(req);
			JsonObject jso = new JsonObject(body);
			// The parsed JSON body is handed to getChannelEx, which picks the scheduler to
			// contact.
			SCHDTCPChannel tcpChannel = getChannelEx(jso);

			Socket _socket = tcpChannel.connect();
			OZSCHDRequestWebConsoleFile schdReq = new OZSCHDRequestWebConsoleFile();

			schdReq.setType(256);
			tcpChannel.sendMessage(_socket, schdReq);
			// The reply is read with receiveMessage and its text taken from getThreadDump, so the
			// whole dump is in memory before anything is written.
			OZSCHDResponseWebConsoleFile schdResp = (OZSCHDResponseWebConsoleFile) tcpChannel.receiveMessage(_socket);
			
			content = schdResp.getThreadDump();
			errmsg = schdResp.getErrMsg();
			result = schdResp.getResult();
			fileName = schdResp.getFileName();
			
			// Only a result of "true", in any letter case, counts as success; otherwise the
			// scheduler's error message becomes an ApiException handled by the catch below.
			if (!result.equalsIgnoreCase("true")) {
				throw new ApiException(1041602, errmsg);
			}

			streams = new InputStream[1];
			boolean acceptsGzip = GzipUtil.acceptsGzip(req);
			// The Content-Encoding header is set before any body bytes are written, and gzipBytes
			// is passed the same flag that decided the header.
			if (acceptsGzip) {
				res.setHeader("Content-Encoding", "gzip");
			}
			// getBytes with no argument encodes with the platform default charset.
			byte[] data = content.getBytes();
			data = GzipUtil.gzipBytes(data, acceptsGzip, logger);
			streams[0] = new ByteArrayInputStream(data);
			
			OutputStream outputStream = res.getOutputStream();
			DownloadUtil.setDownloadHeaders(req, res, fileName);
			DownloadUtil.writeItemStreams(outputStream, streams, res, new String[] {fileName});
			DownloadUtil.copyStream(outputStream, streams[0], res);
			
		} catch (Exception e) {
			
			logger.error(e.getMessage(), e);
		
			OutputStream outputStream = null;
			try {
				// fileName is still empty when the failure happened before the reply was read.
				if(StringUtil2.isEmpty(fileName)) {
					fileName = "java thread dump.txt";
				}
				DownloadUtil.setDownloadHeaders(req, res, fileName);
				outputStream = res.getOutputStream();
				DownloadUtil.writeItemStreams(outputStream, new OZDataInputStream[] {null}, res, new String[] { fileName });
			} catch (Exception e2) {
			} finally {
				CloseUtil.closeQuietly(outputStream);
			}
			
		} 
	}
}
