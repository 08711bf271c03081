/*
 * Serves a POST request by dumping the threads of the running server process and sending the text
 * as a file download. call forwards only POST requests to getDump. getDump builds the dump and
 * gzips it when the client accepts gzip. It names the file after the host, the process id and the
 * current time, then writes it out. Any Throwable is logged and answered with a download carrying
 * a null stream.
 */
package oz.webconsole.v1.monitoring;

import com.forcs.log4oz.OZLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.log.OZLogManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.util.CloseUtil;
import oz.webconsole.util.DownloadUtil;
import oz.webconsole.util.GzipUtil;
import net.bull.javamelody.internal.common.Parameters;
import net.bull.javamelody.internal.model.PID;

public class ServerThreadDump extends BaseRestService {

	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".ServerThreadDump");

	public ServerThreadDump() {
		super();
	};

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res) {
		
		String method = req.getMethod();
	
		if (method.equals("POST")) {
			getDump(req, res);
		}
		
	}

	public void getDump(OZHttpServletRequest req, OZHttpServletResponse res) {
		
		InputStream[] streams = null;
		String content = "";
		
		try {
			content = StringUtil2.dumpAllThreads();
			
			// The header is set before any body bytes are written, and gzipBytes receives the same
			// flag that decided it.
			boolean acceptsGzip = GzipUtil.acceptsGzip(req);
			if (acceptsGzip) {
				res.setHeader("Content-Encoding", "gzip");
			}
			
			// getBytes with no argument encodes with the platform default charset.
			byte[] data = content.getBytes();
			data = GzipUtil.gzipBytes(data, acceptsGzip, logger);
			
			// A fresh formatter is made for each call and uses the default time zone. A host named
			// web1 with process id 4242 gives a name of the form
			// threaddump-web1-4242-yyyyMMdd_HHmmss.txt.
			final SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
			final String fileName = "threaddump-" + Parameters.getHostName() + '-' + net.bull.javamelody.internal.model.PID.getPID() + '-' + df.format(new Date()) + ".txt";
			streams = new InputStream[1];
			streams[0] = new ByteArrayInputStream(data);
			final String[] fileNames = new String[] { fileName };
			
			OutputStream outputStream = res.getOutputStream();
			DownloadUtil.setDownloadHeaders(req, res, fileNames[0]);
			DownloadUtil.writeItemStreams(outputStream, streams, res, fileNames);
			DownloadUtil.copyStream(outputStream, streams[0], res);
			
		} catch (Throwable e) {
			logger.error(e);
			
			OutputStream outputStream = null;
			try {
				if(StringUtil2.isEmpty(content)) {
					content = "java thread dump.txt";
				}
				DownloadUtil.setDownloadHeaders(req, res, content);
				outputStream = res.getOutputStream();
				DownloadUtil.writeItemStreams(outputStream, new OZDataInputStream[] {null}, res, new String[] { content });
			} catch (Exception e2) {
			} finally {
				CloseUtil.closeQuietly(outputStream);
			}
		} 
	}
}
