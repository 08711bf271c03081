package oz.scheduler.cp.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.svgviewer.SchedulerInfo;
import oz.scheduler.SchedulerException;
import oz.scheduler.cp.IMessageConst;
import oz.scheduler.cp.message.OZSCHDException;
import oz.scheduler.cp.message.OZSCHDRequestAbstract;
import oz.scheduler.cp.message.OZSCHDResponseAbstract;

/**
 * A connection to a scheduler (TCPMessageHandler on its side).
 * <p>
 * A request goes out as written by OZSCHDRequestAbstract.write: [int version][request class][int version]
 * [request class][payload] (the first int is the protocol version, SCHEDULER_CP unless the request set one).
 * The answer comes as [int 6554][response class][int version][response class][viewer count, viewer max if
 * version &gt;= 6552][payload]; an OZSCHDException answer is thrown as a SchedulerException.
 */
public class SCHDTCPChannel {
	private final String host;
	private final int port;
	private int version = IMessageConst.SCHEDULER_CP;

	public SCHDTCPChannel(SchedulerInfo info) {
		this(info.getHost(), info.getPort());
	}

	public SCHDTCPChannel(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public Socket connect() throws SchedulerException {
		return connect(0);
	}

	/**
	 * @param timeout connect time-out in ms (0: none)
	 */
	public Socket connect(int timeout) throws SchedulerException {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), timeout);
			return socket;
		} catch (IOException e) {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			throw new SchedulerException(20701000, "Can't connect to the scheduler " + host + ":" + port + ". " + e.getMessage());
		}
	}

	/**
	 * Writes the request; the socket is closed when that fails, as receiveMessage closes it after the answer.
	 */
	public void sendMessage(Socket socket, OZSCHDRequestAbstract request) throws IOException {
		if (request.getVersion() < IMessageConst.SCHEDULER_CP_OLD) {
			request.setVersion(IMessageConst.SCHEDULER_CP);
		}
		version = request.getVersion();
		try {
			OZDataOutputStream os = new OZDataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			request.write(os);
			os.flush();
		} catch (IOException e) {
			socket.close();
			throw e;
		}
	}

	/**
	 * Reads the answer and closes the socket.
	 */
	public OZSCHDResponseAbstract receiveMessage(Socket socket) throws IOException, SchedulerException {
		try {
			return receiveMessageNotClose(socket);
		} finally {
			socket.close();
		}
	}

	/**
	 * Reads the answer and leaves the socket open: a file that follows the answer (getInputStream of the
	 * response) is read by the caller, who closes the socket.
	 */
	public OZSCHDResponseAbstract receiveMessageNotClose(Socket socket) throws IOException, SchedulerException {
		OZDataInputStream is = new OZDataInputStream(new BufferedInputStream(socket.getInputStream()));
		is.readInt();
		String className = is.readString();
		OZSCHDResponseAbstract response;
		try {
			Class<?> c = Class.forName(className, false, SCHDTCPChannel.class.getClassLoader());
			if (!OZSCHDResponseAbstract.class.isAssignableFrom(c)) {
				throw new IOException("Not a scheduler response : " + className);
			}
			response = (OZSCHDResponseAbstract) c.getDeclaredConstructor().newInstance();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Can't make the scheduler response " + className + " : " + e);
		}
		response.read(is, version);
		if (response instanceof OZSCHDException) {
			throw ((OZSCHDException) response).toException();
		}
		return response;
	}
}
