package oz.server.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Map;

/**
 * The HTTP request as the OZ Server sees it, apart from the servlet API that
 * carries it (javax servlet container or the bare HTTP server).
 */
public interface OZHttpServletRequest {

	/** the container's own request object, or null where there is none */
	public Object getHttpServletRequest();

	public String getMethod();

	public String getScheme();

	public String getServerName();

	public int getServerPort();

	public String getRemoteAddr();

	public String getRequestURI();

	public String getContextPath();

	public String getServletPath();

	public String getPathInfo();

	public String getQueryString();

	public String getHeader(String name);

	public Enumeration<String> getHeaderNames();

	public int getContentLength();

	public void setCharacterEncoding(String encoding) throws UnsupportedEncodingException;

	public String getParameter(String name);

	public String[] getParameterValues(String name);

	public Enumeration<String> getParameterNames();

	public Map<String, String[]> getParameterMap();

	public Object getAttribute(String name);

	public void setAttribute(String name, Object value);

	public InputStream getInputStream() throws IOException;

	public BufferedReader getReader() throws IOException;

	public OZHttpSession getSession();

	public OZHttpSession getSession(boolean create);
}
