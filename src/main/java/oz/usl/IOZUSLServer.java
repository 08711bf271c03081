package oz.usl;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import oz.util.OZAttributeList;

/**
 * Server side of a USL 3.0 (User Security Logic, protocol 10003): a customer class, named in
 * uslmngr.properties and loaded by name, that secures the request and response streams.
 */
public interface IOZUSLServer {

	/**
	 * @param clientIP address of the client
	 */
	public void setClientIP(String clientIP);

	/**
	 * @param in the request stream as received
	 * @return the stream to read the request from, or null to read it as received
	 */
	public InputStream createSecureInputStream(DataInputStream in) throws Exception;

	/**
	 * @param out the response stream
	 * @return the stream to write the response to, or null to write it as is
	 */
	public OutputStream createSecureOutputStream(DataOutputStream out) throws Exception;

	/**
	 * @return the parameters the client USL sent
	 */
	public OZAttributeList getClientParameter();

	/**
	 * @param className the request class being served
	 */
	public void setRequestClassName(String className);

	/**
	 * @param type the type of the request being served
	 */
	public void setRequestFunctionType(int type);

	/**
	 * @param category the category of the requested repository item
	 * @param item the requested repository item
	 * @return null or "" if the item may be served, else why not
	 */
	public String check(String category, String item);
}
