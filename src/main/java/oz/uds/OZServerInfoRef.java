package oz.uds;

/**
 * Implemented by a user data store that wants the server's facts and log (OZServerInfo), given before init().
 */
public interface OZServerInfoRef {

	public void setOZServerInfo(OZServerInfo info);
}
