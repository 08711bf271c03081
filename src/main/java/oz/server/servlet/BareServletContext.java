package oz.server.servlet;

import java.io.File;

import oz.version.OZSERVERFRAMEWORKVER;

/**
 * OZServletContext of the bare HTTP server: the web application's paths are
 * under the given root directory.
 */
public class BareServletContext implements OZServletContext {

	private final String root;

	public BareServletContext(String root) {
		this.root = root;
	}

	public String getRealPath(String path) {
		return new File(root, path == null ? "" : path).getAbsolutePath();
	}

	public String getServerInfo() {
		return "OZ Bare HTTP Server/" + OZSERVERFRAMEWORKVER.getVersion();
	}
}
