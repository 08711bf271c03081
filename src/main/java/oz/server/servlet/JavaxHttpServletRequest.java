package oz.server.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * OZHttpServletRequest over a javax servlet request.
 */
public class JavaxHttpServletRequest implements OZHttpServletRequest {

	private final HttpServletRequest request;

	public JavaxHttpServletRequest(HttpServletRequest request) {
		this.request = request;
	}

	public Object getHttpServletRequest() {
		return request;
	}

	public String getMethod() {
		return request.getMethod();
	}

	public String getScheme() {
		return request.getScheme();
	}

	public String getServerName() {
		return request.getServerName();
	}

	public int getServerPort() {
		return request.getServerPort();
	}

	public String getRemoteAddr() {
		return request.getRemoteAddr();
	}

	public String getRequestURI() {
		return request.getRequestURI();
	}

	public String getContextPath() {
		return request.getContextPath();
	}

	public String getServletPath() {
		return request.getServletPath();
	}

	public String getPathInfo() {
		return request.getPathInfo();
	}

	public String getQueryString() {
		return request.getQueryString();
	}

	public String getHeader(String name) {
		return request.getHeader(name);
	}

	public Enumeration<String> getHeaderNames() {
		return request.getHeaderNames();
	}

	public int getContentLength() {
		return request.getContentLength();
	}

	public void setCharacterEncoding(String encoding) throws UnsupportedEncodingException {
		request.setCharacterEncoding(encoding);
	}

	public String getParameter(String name) {
		return request.getParameter(name);
	}

	public String[] getParameterValues(String name) {
		return request.getParameterValues(name);
	}

	public Enumeration<String> getParameterNames() {
		return request.getParameterNames();
	}

	public Map<String, String[]> getParameterMap() {
		return request.getParameterMap();
	}

	public Object getAttribute(String name) {
		return request.getAttribute(name);
	}

	public void setAttribute(String name, Object value) {
		request.setAttribute(name, value);
	}

	public InputStream getInputStream() throws IOException {
		return request.getInputStream();
	}

	public BufferedReader getReader() throws IOException {
		return request.getReader();
	}

	public OZHttpSession getSession() {
		return getSession(true);
	}

	public OZHttpSession getSession(boolean create) {
		javax.servlet.http.HttpSession session = request.getSession(create);
		return session == null ? null : new JavaxHttpSession(session);
	}
}
