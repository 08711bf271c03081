package oz.server.servlet;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

/**
 * OZHttpServletResponse over a javax servlet response.
 */
public class JavaxHttpServletResponse implements OZHttpServletResponse {

	private final HttpServletResponse response;

	public JavaxHttpServletResponse(HttpServletResponse response) {
		this.response = response;
	}

	public Object getHttpServletResponse() {
		return response;
	}

	public void setStatus(int status) {
		response.setStatus(status);
	}

	public void sendError(int status) throws IOException {
		response.sendError(status);
	}

	public void sendError(int status, String message) throws IOException {
		response.sendError(status, message);
	}

	public void setContentType(String type) {
		response.setContentType(type);
	}

	public void setContentLength(int length) {
		response.setContentLength(length);
	}

	public void setHeader(String name, String value) {
		response.setHeader(name, value);
	}

	public void addHeader(String name, String value) {
		response.addHeader(name, value);
	}

	public void setDateHeader(String name, long date) {
		response.setDateHeader(name, date);
	}

	public OutputStream getOutputStream() throws IOException {
		return response.getOutputStream();
	}

	public PrintWriter getWriter() throws IOException {
		return response.getWriter();
	}
}
