package oz.server.servlet;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import com.sun.net.httpserver.HttpExchange;

/**
 * OZHttpServletResponse of the bare HTTP server, over a JDK HttpExchange. The
 * status and headers go out with the first byte of the body (or at finish());
 * the body is chunked unless a content length was set.
 */
public class BareHttpServletResponse implements OZHttpServletResponse {

	private final HttpExchange exchange;

	private int status = 200;

	private long contentLength = -1;

	private boolean committed = false;

	private OutputStream body = null;

	private PrintWriter writer = null;

	public BareHttpServletResponse(HttpExchange exchange) {
		this.exchange = exchange;
	}

	/** there is no servlet response under the bare HTTP server */
	public Object getHttpServletResponse() {
		return null;
	}

	public boolean isCommitted() {
		return committed;
	}

	/** sends the status and headers; an empty body has no length at all */
	private void commit(boolean empty) throws IOException {
		if (!committed) {
			committed = true;
			exchange.sendResponseHeaders(status, empty ? -1 : (contentLength > 0 ? contentLength : 0));
		}
	}

	public void setStatus(int status) {
		if (!committed) {
			this.status = status;
		}
	}

	public void sendError(int status) throws IOException {
		sendError(status, null);
	}

	public void sendError(int status, String message) throws IOException {
		if (committed) {
			throw new IllegalStateException("The response has already been committed.");
		}
		String text = message == null ? "" : message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		byte[] page = ("<html><body><h2>HTTP ERROR " + status + "</h2><p>" + text + "</p></body></html>").getBytes("UTF-8");
		this.status = status;
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		contentLength = page.length;
		OutputStream out = getOutputStream();
		out.write(page);
		out.close();
	}

	public void setContentType(String type) {
		setHeader("Content-Type", type);
	}

	public void setContentLength(int length) {
		if (!committed) {
			contentLength = length;
		}
	}

	public void setHeader(String name, String value) {
		if (!committed) {
			exchange.getResponseHeaders().set(name, value);
		}
	}

	public void addHeader(String name, String value) {
		if (!committed) {
			exchange.getResponseHeaders().add(name, value);
		}
	}

	public void setDateHeader(String name, long date) {
		setHeader(name, DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(date).atOffset(ZoneOffset.UTC)));
	}

	public synchronized OutputStream getOutputStream() throws IOException {
		if (body == null) {
			body = new OutputStream() {
				public void write(int b) throws IOException {
					commit(false);
					exchange.getResponseBody().write(b);
				}

				public void write(byte[] b, int off, int len) throws IOException {
					commit(false);
					exchange.getResponseBody().write(b, off, len);
				}

				public void flush() throws IOException {
					if (committed) {
						exchange.getResponseBody().flush();
					}
				}

				public void close() throws IOException {
					commit(true);
					exchange.getResponseBody().close();
				}
			};
		}
		return body;
	}

	/** a writer in the charset of the content type, else in UTF-8 */
	public synchronized PrintWriter getWriter() throws IOException {
		if (writer == null) {
			String charset = "UTF-8";
			String type = exchange.getResponseHeaders().getFirst("Content-Type");
			int index = type == null ? -1 : type.toLowerCase().indexOf("charset=");
			if (index >= 0 && Charset.isSupported(type.substring(index + 8).split(";")[0].trim())) {
				charset = type.substring(index + 8).split(";")[0].trim();
			}
			writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), charset));
		}
		return writer;
	}

	/** ends the response after the request was served, then the exchange */
	public void finish() {
		try {
			if (writer != null) {
				writer.flush();
			}
			getOutputStream().close();
		} catch (IOException e) {
		} finally {
			exchange.close();
		}
	}
}
