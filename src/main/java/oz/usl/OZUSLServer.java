package oz.usl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the USL 3.0 server classes that run in a javax servlet container: it keeps the HTTP request
 * and response the server hands over (by name, setHttpRequest and setHttpResponse).
 */
public abstract class OZUSLServer implements IOZUSLServer {

	private HttpServletRequest httpRequest;

	private HttpServletResponse httpResponse;

	public void setHttpRequest(HttpServletRequest request) {
		this.httpRequest = request;
	}

	public void setHttpResponse(HttpServletResponse response) {
		this.httpResponse = response;
	}

	/**
	 * @return the HTTP request, or null over TCP
	 */
	protected HttpServletRequest getHttpRequest() {
		return httpRequest;
	}

	/**
	 * @return the HTTP response, or null over TCP
	 */
	protected HttpServletResponse getHttpResponse() {
		return httpResponse;
	}
}
