package oz.server.servlet;

import java.util.Enumeration;

/**
 * The HTTP session of a client, apart from the servlet API that keeps it.
 */
public interface OZHttpSession {

	public String getId();

	public int getMaxInactiveInterval();

	public Object getAttribute(String name);

	public Enumeration<String> getAttributeNames();

	public void setAttribute(String name, Object value);
}
