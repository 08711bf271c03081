package oz.server.servlet;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * The HTTP response as the OZ Server sees it, apart from the servlet API that
 * carries it (javax servlet container or the bare HTTP server).
 */
public interface OZHttpServletResponse {

	/** the container's own response object, or null where there is none */
	public Object getHttpServletResponse();

	public void setStatus(int status);

	public void sendError(int status) throws IOException;

	public void sendError(int status, String message) throws IOException;

	public void setContentType(String type);

	public void setContentLength(int length);

	public void setHeader(String name, String value);

	public void addHeader(String name, String value);

	public void setDateHeader(String name, long date);

	public OutputStream getOutputStream() throws IOException;

	public PrintWriter getWriter() throws IOException;
}
