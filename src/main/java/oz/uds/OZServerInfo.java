package oz.uds;

import java.util.Vector;

/**
 * What the server tells a user data store about itself (given through OZServerInfoRef): named facts
 * (REPOSITORY_ROOT, ODIFILE_NAME, DATASTORE_NAME) and the server's log.
 */
public interface OZServerInfo {

	/** the names getInfo answers */
	public Vector getInfoNames();

	public Object getInfo(String name);

	public void fatal(Object message);

	public void fatal(Object message, Throwable t);

	public void error(Object message);

	public void error(Object message, Throwable t);

	public void warn(Object message);

	public void warn(Object message, Throwable t);

	public void info(Object message);

	public void info(Object message, Throwable t);

	public void debug(Object message);

	public void debug(Object message, Throwable t);
}
