package oz.server;

import com.forcs.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * The TCP service of the stand-alone server (the daemon and the bare stand-alone mode).
 * Each accepted connection carries one OZ Common Protocol request: a handler thread passes it to
 * MessageHandler.fetchMessage and closes the socket afterwards.
 * stop() and restart() close the listening socket; the accept loop then waits for the running
 * handlers (at most HANDLER_WAIT ms) and releases the ResourceManager. After a stop the daemon
 * process ends (runServiceLoop exits the JVM); after a restart runServiceLoop returns so that
 * OZServer.main starts the server again.
 */
public class ServiceLoop implements MainService {
	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".ServiceLoop");

	private static final long HANDLER_WAIT = 10000;

	private final ResourceManager resourceManager;

	private ServerSocket serverSocket = null;

	private volatile boolean stopRequested = false;

	private volatile boolean restartRequested = false;

	private int activeHandlers = 0;

	public ServiceLoop(ResourceManager resourceManager) {
		this.resourceManager = resourceManager;
		resourceManager.setService(this);
	}

	/** Binds the server port (PathProperties.getPortNo: the bare port, or server.portnumber). */
	public void openSocket() throws IOException {
		int port = PathProperties.getInstance().getPortNo();
		serverSocket = new ServerSocket(port);
		logger.info("OZ Server is listening on port " + port);
	}

	/** Daemon: serves until a restart (returns) or a stop (the process ends). */
	public void runServiceLoop() throws IOException {
		openSocket();
		loopService();
		if (stopRequested) {
			logger.info("OZ Server is stopped");
			System.exit(0);
		}
		logger.info("OZ Server is restarting");
	}

	public void loopService() {
		try {
			while (!stopRequested && !restartRequested) {
				Socket socket;
				try {
					socket = serverSocket.accept();
				} catch (IOException e) {
					if (stopRequested || restartRequested || serverSocket.isClosed()) {
						break;
					}
					logger.error("Fail to accept a connection", e);
					continue;
				}
				startHandler(socket);
			}
		} finally {
			closeServerSocket();
			waitForHandlers();
			resourceManager.release();
		}
	}

	private void startHandler(final Socket socket) {
		synchronized (this) {
			activeHandlers++;
		}
		Thread handler = new Thread(new Runnable() {
			public void run() {
				handle(socket);
			}
		}, "OZServer-Handler-" + socket.getInetAddress().getHostAddress());
		handler.setDaemon(true);
		handler.start();
	}

	private void handle(Socket socket) {
		String ip = socket.getInetAddress().getHostAddress();
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			new MessageHandler(resourceManager).fetchMessage(in, out, socket, null, null, null, null, ip, false, false, null);
			out.flush();
		} catch (Throwable t) {
			logger.error("Fail to handle the request of [" + ip + "]", t);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				logger.warn("Error in close socket", e);
			}
			synchronized (this) {
				activeHandlers--;
				notifyAll();
			}
		}
	}

	private synchronized void waitForHandlers() {
		long end = System.currentTimeMillis() + HANDLER_WAIT;
		long left;
		while (activeHandlers > 0 && (left = end - System.currentTimeMillis()) > 0) {
			try {
				wait(left);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void closeServerSocket() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			logger.warn("Error in close server socket", e);
		}
	}

	public void stop(boolean unlockLicense) {
		logger.info("Stop is requested");
		stopRequested = true;
		closeServerSocket();
	}

	public void stopForNTService() {
		stop(true);
	}

	public void restart() {
		logger.info("Restart is requested");
		restartRequested = true;
		closeServerSocket();
	}
}
