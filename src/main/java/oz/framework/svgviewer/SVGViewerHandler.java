/*
 * Handles one SVG viewer HTTP request. It builds a service from the query string and gives it the
 * client address, the server and the request. It then runs the service between a start record and
 * an end record in the monitor log.
 */
package oz.framework.svgviewer;

import com.forcs.log4oz.OZLog;

import java.io.IOException;

import oz.framework.context.MonitorLogManager;
import oz.framework.log.OZLogManager;
import oz.server.OZHttpServer;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.server.servlet.OZServletException;
import oz.version.OZSERVERFRAMEWORKVER;

public class SVGViewerHandler {
	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.LOG_VERSION + ".SVGViewerHandler");

	public void fetchMessage(OZHttpServer httpserver, OZHttpServletRequest httpServletRequest, OZHttpServletResponse httpServletResponse)	throws OZServletException, IOException{
		log.info("Start Handing Message.");
		String qstr = httpServletRequest.getQueryString();
		SVGViewerService viewer = new SVGViewerService(qstr);
		viewer.setClientIP(httpServletRequest.getRemoteAddr());
		viewer.setHttpServer(httpserver);
		viewer.setCurrentRequest(httpServletRequest);
		// recordEnd is reached only when service returns normally, because an exception from
		// service propagates out before that line.
		MonitorLogManager.getInstance().recordStart(viewer);
		viewer.service(httpServletRequest, httpServletResponse);
		if(viewer != null)
			MonitorLogManager.getInstance().recordEnd(viewer);
		log.info("End Handing Message.");
	}

}
