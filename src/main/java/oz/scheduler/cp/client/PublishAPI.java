package oz.scheduler.cp.client;

import java.io.IOException;
import java.net.Socket;

import oz.framework.svgviewer.SchedulerInfo;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.cp.IMessageConst;
import oz.scheduler.cp.message.OZSCHDRequestScheduler;
import oz.scheduler.cp.message.OZSCHDResponseScheduler;

/**
 * Client API of a scheduler's published files (the task outputs under RepositoryFileRootPath).
 */
public class PublishAPI {
	private final SCHDTCPChannel channel;

	public PublishAPI(String host, int port) {
		this.channel = new SCHDTCPChannel(host, port);
	}

	public PublishAPI(SchedulerInfo info) {
		this.channel = new SCHDTCPChannel(info);
	}

	/**
	 * The bytes of a published file (path relative to the repository root).
	 */
	public byte[] getFile(ServerInfo info, String path) throws SchedulerException {
		OZSCHDRequestScheduler request = new OZSCHDRequestScheduler();
		request.setType(IMessageConst.GET_FILE);
		request.setServerInfo(info);
		request.setName(path);
		Socket socket = channel.connect();
		try {
			channel.sendMessage(socket, request);
			return ((OZSCHDResponseScheduler) channel.receiveMessage(socket)).getBytes();
		} catch (IOException e) {
			throw new SchedulerException(20701000, "I/O Error. Fail to read or write message via network. " + e.getMessage());
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
