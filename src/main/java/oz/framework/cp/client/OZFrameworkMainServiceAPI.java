package oz.framework.cp.client;

import com.forcs.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.Environment;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.FrameworkRequestStopCM;
import oz.framework.cp.message.OZCPExceptionMessage;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.cp.message.OZCPResponseAbstract;
import oz.framework.cp.message.OZFrameworkConst;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Client of the OZ Common Protocol (version 10001), the same protocol oz.server.MessageHandler serves.
 * One request per connection: TCP to host:port (the daemon or the bare stand-alone server), or an
 * HTTP POST of the same bytes to the servlet URL.
 * Request:  int 10001, String class name, Environment, int type, payload (the request's write()).
 * Response: int 10001, String class name, then the response's read() (Environment, int type, payload);
 *           or int 10001, String "oz.framework.cp.message.OZCPExceptionMessage", int code, String message,
 *           which is thrown as OZCPException(code, message).
 */
public class OZFrameworkMainServiceAPI {
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZFrameworkMainServiceAPI");

	private static final String EXCEPTION_MESSAGE = "oz.framework.cp.message.OZCPExceptionMessage";

	private String host = null;
	private int port = 0;
	private String url = null;

	protected String user;
	protected String password;
	protected boolean encrypted;

	/**
	 * @param encrypted send the user and password encrypted (Environment.isEncrypted)
	 */
	public OZFrameworkMainServiceAPI(String host, int port, String user, String password, boolean encrypted) {
		this(user, password, encrypted);
		this.host = host;
		this.port = port;
	}

	/**
	 * @param url the URL of the OZ servlet
	 * @param encrypted send the user and password encrypted (Environment.isEncrypted)
	 */
	public OZFrameworkMainServiceAPI(String url, String user, String password, boolean encrypted) {
		this(user, password, encrypted);
		this.url = url;
	}

	/** for subclasses that override exchange() */
	protected OZFrameworkMainServiceAPI(String user, String password, boolean encrypted) {
		this.user = user;
		this.password = password;
		this.encrypted = encrypted;
	}

	/**
	 * Stops the server (FrameworkRequestStop 500; the server checks that the user is an administrator).
	 * The server sends no response message for a stop: the call returns when the server has closed the
	 * connection. The flag is not sent: the server always stops as MainService.stop(true).
	 */
	public void stop(boolean unlockLicense) throws OZCPException {
		FrameworkRequestStopCM request = new FrameworkRequestStopCM();
		request.setType(OZFrameworkConst.SERVER_STOP);
		OZDataInputStream in = open(request);
		try {
			readHeader(in);
		} catch (EOFException e) {
			// the stop has no response
		} catch (IOException e) {
			throw new OZCPException(10901000, e.getMessage());
		} finally {
			close(in);
		}
	}

	/** Sends the request and reads the answer into response. */
	protected void send(OZCPRequestAbstract request, OZCPResponseAbstract response) throws OZCPException {
		OZDataInputStream in = open(request);
		try {
			readHeader(in);
			response.read(in);
		} catch (IOException e) {
			throw new OZCPException(10901000, e.getMessage());
		} finally {
			close(in);
		}
	}

	/**
	 * Sends the request and returns the answer positioned after the response class name
	 * (the caller closes it); an exception message is thrown as OZCPException.
	 */
	protected OZDataInputStream sendRaw(OZCPRequestAbstract request) throws OZCPException {
		OZDataInputStream in = open(request);
		try {
			readHeader(in);
			return in;
		} catch (IOException e) {
			close(in);
			throw new OZCPException(10901000, e.getMessage());
		}
	}

	/** Writes the request with this client's user and password, and returns the server's answer unread. */
	protected OZDataInputStream open(OZCPRequestAbstract request) throws OZCPException {
		Environment env = request.getEnvironment();
		env.setUser(user);
		env.setPasswd(password);
		env.setEncrypted(encrypted);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			OZDataOutputStream out = new OZDataOutputStream(bytes);
			out.writeInt(OZFrameworkConst.OZOLAP_CP_VERSION);
			request.write(out);
			out.flush();
			return new OZDataInputStream(new BufferedInputStream(exchange(bytes.toByteArray())));
		} catch (IOException e) {
			cat.error("Fail to send the request " + request.getClassName(), e);
			throw new OZCPException(10901000, e.getMessage());
		}
	}

	/** Reads int 10001 and the response class name; throws the server's exception message. */
	private String readHeader(OZDataInputStream in) throws IOException, OZCPException {
		int version = in.readInt();
		if (version != OZFrameworkConst.OZOLAP_CP_VERSION) {
			throw new OZCPException(10901000, "Unexpected protocol version [" + version + "]");
		}
		String className = in.readString();
		if (EXCEPTION_MESSAGE.equals(className)) {
			OZCPExceptionMessage message = new OZCPExceptionMessage();
			message.read(in);
			throw new OZCPException(message.getCode(), message.getMessage());
		}
		return className;
	}

	/** Sends the request bytes and returns the response stream: TCP to host:port, or HTTP POST to the URL. */
	protected InputStream exchange(byte[] request) throws IOException {
		if (url != null) {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			OutputStream out = connection.getOutputStream();
			out.write(request);
			out.close();
			return connection.getInputStream();
		}
		Socket socket = new Socket(host, port);
		OutputStream out = socket.getOutputStream();
		out.write(request);
		out.flush();
		return socket.getInputStream();
	}

	protected static void close(InputStream in) {
		try {
			in.close();
		} catch (IOException e) {
			// nothing more to read
		}
	}
}
