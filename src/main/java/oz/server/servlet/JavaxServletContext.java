package oz.server.servlet;

import javax.servlet.ServletContext;

/**
 * OZServletContext over a javax servlet context.
 */
public class JavaxServletContext implements OZServletContext {

	private final ServletContext context;

	public JavaxServletContext(ServletContext context) {
		this.context = context;
	}

	public String getRealPath(String path) {
		return context.getRealPath(path);
	}

	public String getServerInfo() {
		return context.getServerInfo();
	}
}
