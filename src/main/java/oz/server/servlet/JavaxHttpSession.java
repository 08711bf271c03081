package oz.server.servlet;

import java.util.Enumeration;

import javax.servlet.http.HttpSession;

/**
 * OZHttpSession over a javax servlet session.
 */
public class JavaxHttpSession implements OZHttpSession {

	private final HttpSession session;

	public JavaxHttpSession(HttpSession session) {
		this.session = session;
	}

	public String getId() {
		return session.getId();
	}

	public int getMaxInactiveInterval() {
		return session.getMaxInactiveInterval();
	}

	public Object getAttribute(String name) {
		return session.getAttribute(name);
	}

	public Enumeration<String> getAttributeNames() {
		return session.getAttributeNames();
	}

	public void setAttribute(String name, Object value) {
		session.setAttribute(name, value);
	}
}
