package oz.framework.log;

/**
 * Makes the LogAgent of a WAS. WebLogic and JBoss/WildFly name their instance in a system property
 * (weblogic.Name, jboss.server.name); any other WAS gets a DefaultLogEntry (no multi-instance support).
 */
public final class LogAgentFactory {

	private LogAgentFactory() {
	}

	public static LogAgent create(String wasName, String wasVersion) {
		String name = wasName == null ? "" : wasName.trim().toLowerCase();
		if (name.startsWith("weblogic")) {
			return new PropertyAgent(wasName, wasVersion, "weblogic.Name");
		}
		if (name.startsWith("jboss") || name.startsWith("wildfly")) {
			return new PropertyAgent(wasName, wasVersion, "jboss.server.name");
		}
		return new DefaultLogEntry(wasName, wasVersion);
	}

	/** an agent that reads the instance name from a system property */
	private static final class PropertyAgent extends LogAgent {

		private final String property;

		PropertyAgent(String wasName, String wasVersion, String property) {
			super(wasName, wasVersion);
			this.property = property;
		}

		public String getAgentType() {
			return wasName;
		}

		public String getInstanceName() {
			return System.getProperty(property);
		}
	}
}
