package oz.server.servlet;

/**
 * The web application the OZ Server runs in.
 */
public interface OZServletContext {

	/** the file system path of the given web application path */
	public String getRealPath(String path);

	/** the name and version of the container */
	public String getServerInfo();
}
