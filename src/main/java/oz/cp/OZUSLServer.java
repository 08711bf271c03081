package oz.cp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import oz.server.servlet.OZHttpSession;

/**
 * Server side of a USL 2.5 (User Security Logic, protocol 10002): a customer class, named by the
 * client and loaded by name, that secures the request and response streams.
 */
public interface OZUSLServer {

	/**
	 * @param session the HTTP session, or null over TCP
	 */
	public void setHttpSession(OZHttpSession session);

	/**
	 * @param clientIP address of the client
	 */
	public void setClientIP(String clientIP);

	/**
	 * @param in the request stream as received
	 * @return the stream to read the request from, or null to read it as received
	 */
	public InputStream getSecureInputStream(DataInputStream in) throws Exception;

	/**
	 * @param out the response stream
	 * @return the stream to write the response to, or null to write it as is
	 */
	public OutputStream getSecureOutputStream(DataOutputStream out) throws Exception;
}
