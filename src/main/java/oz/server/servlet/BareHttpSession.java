package oz.server.servlet;

import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * OZHttpSession of the bare HTTP server: kept in memory, found by the
 * session cookie, dropped after 30 minutes without a request.
 */
public class BareHttpSession implements OZHttpSession {

	/** the name of the session cookie */
	static final String COOKIE = "JSESSIONID";

	private static final int MAX_INACTIVE_INTERVAL = 1800;

	private static final Hashtable<String, BareHttpSession> sessions = new Hashtable<String, BareHttpSession>();

	private static final SecureRandom random = new SecureRandom();

	private final String id;

	private final Hashtable<String, Object> attributes = new Hashtable<String, Object>();

	private long lastAccessedTime = System.currentTimeMillis();

	private BareHttpSession(String id) {
		this.id = id;
	}

	/** the live session of the id, or null; drops the sessions that expired */
	static synchronized BareHttpSession find(String id) {
		long now = System.currentTimeMillis();
		for (Iterator<BareHttpSession> i = sessions.values().iterator(); i.hasNext();) {
			if (now - i.next().lastAccessedTime > MAX_INACTIVE_INTERVAL * 1000L) {
				i.remove();
			}
		}
		BareHttpSession session = id == null ? null : sessions.get(id);
		if (session != null) {
			session.lastAccessedTime = now;
		}
		return session;
	}

	static synchronized BareHttpSession create() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuffer id = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			id.append(Integer.toHexString((bytes[i] & 0xff) | 0x100).substring(1));
		}
		BareHttpSession session = new BareHttpSession(id.toString().toUpperCase());
		sessions.put(session.id, session);
		return session;
	}

	public String getId() {
		return id;
	}

	public int getMaxInactiveInterval() {
		return MAX_INACTIVE_INTERVAL;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public Enumeration<String> getAttributeNames() {
		return attributes.keys();
	}

	public void setAttribute(String name, Object value) {
		if (value == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, value);
		}
	}
}
