package oz.server;

import com.forcs.log4oz.OZLog;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import oz.framework.log.OZLogManager;
import oz.framework.svgviewer.SVGViewerHandler;
import oz.framework.ws.OZWebServiceManager;
import oz.server.servlet.BareHttpServletRequest;
import oz.server.servlet.BareHttpServletResponse;
import oz.server.servlet.BareServletContext;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * The bare HTTP server (OZServer -DoBareHttpServer &lt;port&gt;): the bare
 * stand-alone server's resources, served over HTTP on the bare port by
 * OZHttpServer as the servlet does, with the JDK's HTTP server as container.
 */
public class HttpBareServer implements Runnable, MainService, HttpHandler {

	private final BareServletContext context;

	private OZLog log = null;

	private HttpServer server = null;

	private ExecutorService executor = null;

	/**
	 * @param temppath
	 *            the directory that stands for the web application's root;
	 *            the working directory when null
	 */
	public HttpBareServer(String temppath) {
		this.context = new BareServletContext(temppath == null ? "." : temppath);
	}

	/**
	 * Loads the resources in bare mode, hands them to OZHttpServer as
	 * OZServlet.init does, starts serving and wakes OZServer.main up.
	 */
	public void run() {
		try {
			ResourceManager resourceManager = OZServer.initializeResources(null);
			log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server");

			resourceManager.setService(this);

			OZHttpServer.mngr = resourceManager;
			OZHttpServer.msghandler = new MessageHandler(resourceManager);
			if (resourceManager.getWebServiceManager().getISWebService()) {
				OZHttpServer.soapHandler = new SOAPHandler();
			}
			OZHttpServer.svgHandler = new SVGViewerHandler();
			OZHttpServer.isWebconsole = OZWebServiceManager.getWebConsole();
			if (resourceManager.getSVGViewerManager().getCheckerActive()) {
				OZHttpServer.healthCheckStart();
			}

			server = HttpServer.create(new InetSocketAddress(OZServer.BareStandAlone_port), 0);
			server.createContext("/", this);
			executor = Executors.newCachedThreadPool();
			server.setExecutor(executor);
			server.start();
			log.info("OZ bare HTTP server is listening on port " + OZServer.BareStandAlone_port);
		} catch (Throwable t) {
			t.printStackTrace();
			if (log != null) {
				log.fatal("OZ bare HTTP server could not start : " + t.getMessage());
			}
		} finally {
			synchronized (OZServer._lock) {
				OZServer._lock.notifyAll();
			}
		}
	}

	/** serves one request as the servlet container would, through OZHttpServer */
	public void handle(HttpExchange exchange) throws IOException {
		BareHttpServletRequest req = new BareHttpServletRequest(exchange);
		BareHttpServletResponse rsp = new BareHttpServletResponse(exchange);
		OZHttpServer handler = new OZHttpServer(this);
		String method = exchange.getRequestMethod();
		try {
			if ("GET".equals(method)) {
				handler.doGet(req, rsp, context);
			} else if ("POST".equals(method)) {
				handler.doPost(req, rsp, context);
			} else if ("PUT".equals(method)) {
				handler.doPut(req, rsp, context);
			} else if ("DELETE".equals(method)) {
				handler.doDelete(req, rsp, context);
			} else if ("OPTIONS".equals(method)) {
				handler.doOptions(req, rsp, context);
			} else {
				rsp.sendError(405);
			}
		} catch (Throwable t) {
			log.error("Fail to serve " + method + " " + exchange.getRequestURI() + " : " + t.getMessage(), t);
			if (!rsp.isCommitted()) {
				rsp.sendError(500, t.getMessage());
			}
		} finally {
			rsp.finish();
		}
	}

	/** stops serving; the resources stay (OZServer.stopBSAServer still mails) */
	public synchronized void shutdown() {
		if (server != null) {
			server.stop(0);
			server = null;
			executor.shutdown();
		}
		OZHttpServer.healthCheckStop();
	}

	public void stop(boolean unlockLicense) {
		shutdown();
	}

	public void stopForNTService() {
		shutdown();
	}

	public void restart() {
		throw new RuntimeException("The OZ bare HTTP server does not support restarting.");
	}
}
