package oz.scheduler.cp;

import com.forcs.log4oz.OZLog;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import oz.framework.log.OZLogManager;
import oz.scheduler.main.PropertiesManager;
import oz.version.OZSCHEDULERVER;

/**
 * Accepts the clients of the scheduler on SchedulerPort; each connection is served by a TCPMessageHandler thread.
 */
public class SchedulerTCPDaemon extends Thread {
	private static final OZLog logger = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".SchedulerTCPDaemon");

	private final OZHandlerManage handlerManage;
	private ServerSocket serverSocket;
	private volatile boolean running = true;

	public SchedulerTCPDaemon(OZHandlerManage handlerManage) {
		super("Scheduler-TCP Daemon");
		this.handlerManage = handlerManage;
	}

	@Override
	public void run() {
		int port = PropertiesManager.getSchedulerPortNo();
		try {
			serverSocket = new ServerSocket(port);
			logger.info("Scheduler TCP daemon listens on port " + port + ".");
		} catch (Exception e) {
			logger.fatal("Can't listen on port " + port + ". " + e.getMessage());
			running = false;
			return;
		}
		while (running) {
			try {
				Socket socket = serverSocket.accept();
				Thread handler = new Thread(new TCPMessageHandler(socket, handlerManage), "Scheduler-TCP Handler");
				handler.setDaemon(true);
				handler.start();
			} catch (IOException e) {
				if (running) {
					logger.error("Error in accepting a connection. " + e.getMessage());
				}
			}
		}
		logger.info("Scheduler TCP daemon is ended.");
	}

	/**
	 * Stops accepting connections; the handlers that run end by themselves.
	 */
	public void stop(boolean force) {
		running = false;
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Ends the daemon so that the main thread of the scheduler starts it again.
	 */
	public void restart() {
		stop(true);
	}

	public void stopForNTService() {
		stop(true);
	}
}
