package oz.server.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

/**
 * OZHttpServletRequest of the bare HTTP server, over a JDK HttpExchange. The
 * server is one servlet at the root: the context and servlet paths are empty
 * and the whole request path is the path info.
 */
public class BareHttpServletRequest implements OZHttpServletRequest {

	private final HttpExchange exchange;

	private final Hashtable<String, Object> attributes = new Hashtable<String, Object>();

	private Map<String, String[]> parameters = null;

	private String characterEncoding = null;

	private boolean bodyTaken = false;

	private BareHttpSession session = null;

	public BareHttpServletRequest(HttpExchange exchange) {
		this.exchange = exchange;
	}

	/** there is no servlet request under the bare HTTP server */
	public Object getHttpServletRequest() {
		return null;
	}

	public String getMethod() {
		return exchange.getRequestMethod();
	}

	public String getScheme() {
		return "http";
	}

	public String getServerName() {
		String host = getHeader("Host");
		if (host == null) {
			return exchange.getLocalAddress().getHostString();
		}
		int end = host.startsWith("[") ? host.indexOf(']') + 1 : host.indexOf(':');
		return end > 0 ? host.substring(0, end) : host;
	}

	public int getServerPort() {
		String host = getHeader("Host");
		if (host == null) {
			return exchange.getLocalAddress().getPort();
		}
		int colon = host.lastIndexOf(':');
		if (colon > host.lastIndexOf(']')) {
			try {
				return Integer.parseInt(host.substring(colon + 1));
			} catch (NumberFormatException e) {
			}
		}
		return 80;
	}

	public String getRemoteAddr() {
		InetSocketAddress remote = exchange.getRemoteAddress();
		return remote.getAddress() == null ? remote.getHostString() : remote.getAddress().getHostAddress();
	}

	public String getRequestURI() {
		return exchange.getRequestURI().getRawPath();
	}

	public String getContextPath() {
		return "";
	}

	public String getServletPath() {
		return "";
	}

	public String getPathInfo() {
		String path = exchange.getRequestURI().getPath();
		return path == null || path.length() == 0 || path.equals("/") ? null : path;
	}

	public String getQueryString() {
		return exchange.getRequestURI().getRawQuery();
	}

	public String getHeader(String name) {
		return exchange.getRequestHeaders().getFirst(name);
	}

	public Enumeration<String> getHeaderNames() {
		return Collections.enumeration(exchange.getRequestHeaders().keySet());
	}

	public int getContentLength() {
		try {
			return Integer.parseInt(getHeader("Content-Length").trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	public void setCharacterEncoding(String encoding) throws UnsupportedEncodingException {
		if (!Charset.isSupported(encoding)) {
			throw new UnsupportedEncodingException(encoding);
		}
		characterEncoding = encoding;
	}

	/** the set encoding, else the charset of the content type, else UTF-8 */
	private String getCharacterEncoding() {
		if (characterEncoding != null) {
			return characterEncoding;
		}
		String type = getHeader("Content-Type");
		int index = type == null ? -1 : type.toLowerCase().indexOf("charset=");
		if (index >= 0) {
			String charset = type.substring(index + 8).split(";")[0].replace("\"", "").trim();
			if (Charset.isSupported(charset)) {
				return charset;
			}
		}
		return "UTF-8";
	}

	public String getParameter(String name) {
		String[] values = getParameterMap().get(name);
		return values == null ? null : values[0];
	}

	public String[] getParameterValues(String name) {
		return getParameterMap().get(name);
	}

	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(getParameterMap().keySet());
	}

	/** the query string's parameters, then those of a url-encoded form body */
	public synchronized Map<String, String[]> getParameterMap() {
		if (parameters == null) {
			parameters = new LinkedHashMap<String, String[]>();
			try {
				addParameters(getQueryString());
				String type = getHeader("Content-Type");
				if (!bodyTaken && "POST".equals(getMethod()) && type != null
						&& type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
					bodyTaken = true;
					addParameters(new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1"));
				}
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read the request parameters: " + e.getMessage(), e);
			}
		}
		return parameters;
	}

	private void addParameters(String encoded) throws UnsupportedEncodingException {
		if (encoded == null) {
			return;
		}
		String[] pairs = encoded.split("&");
		for (int i = 0; i < pairs.length; i++) {
			if (pairs[i].length() == 0) {
				continue;
			}
			int eq = pairs[i].indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pairs[i] : pairs[i].substring(0, eq), getCharacterEncoding());
			String value = eq < 0 ? "" : URLDecoder.decode(pairs[i].substring(eq + 1), getCharacterEncoding());
			String[] old = parameters.get(name);
			String[] values = new String[old == null ? 1 : old.length + 1];
			if (old != null) {
				System.arraycopy(old, 0, values, 0, old.length);
			}
			values[values.length - 1] = value;
			parameters.put(name, values);
		}
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		if (value == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, value);
		}
	}

	public InputStream getInputStream() throws IOException {
		bodyTaken = true;
		return exchange.getRequestBody();
	}

	public BufferedReader getReader() throws IOException {
		return new BufferedReader(new InputStreamReader(getInputStream(), getCharacterEncoding()));
	}

	public OZHttpSession getSession() {
		return getSession(true);
	}

	/** the session named by the request's session cookie; a new one sets the cookie */
	public synchronized OZHttpSession getSession(boolean create) {
		if (session == null) {
			session = BareHttpSession.find(getSessionCookie());
		}
		if (session == null && create) {
			session = BareHttpSession.create();
			exchange.getResponseHeaders().add("Set-Cookie", BareHttpSession.COOKIE + "=" + session.getId() + "; Path=/; HttpOnly");
		}
		return session;
	}

	private String getSessionCookie() {
		List<String> headers = exchange.getRequestHeaders().get("Cookie");
		if (headers == null) {
			return null;
		}
		for (String header : headers) {
			String[] cookies = header.split(";");
			for (int i = 0; i < cookies.length; i++) {
				String cookie = cookies[i].trim();
				if (cookie.startsWith(BareHttpSession.COOKIE + "=")) {
					return cookie.substring(BareHttpSession.COOKIE.length() + 1);
				}
			}
		}
		return null;
	}
}
