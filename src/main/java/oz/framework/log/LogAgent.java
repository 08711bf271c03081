package oz.framework.log;

/**
 * Tells the instance name of the WAS the server runs in, for multi-instance logging: each instance
 * then logs under its own name. LogAgentFactory picks the agent for the configured WAS.
 */
public abstract class LogAgent {

	protected String wasName;

	protected String wasVersion;

	/**
	 * @param wasName the WAS name of log.properties
	 * @param wasVersion its version
	 */
	public LogAgent(String wasName, String wasVersion) {
		this.wasName = wasName;
		this.wasVersion = wasVersion;
	}

	/**
	 * @return the kind of WAS this agent knows, or null if it knows none
	 */
	public abstract String getAgentType();

	/**
	 * @return the name of the running instance; "" if the WAS has none, null if it can't be told
	 */
	public abstract String getInstanceName();
}
