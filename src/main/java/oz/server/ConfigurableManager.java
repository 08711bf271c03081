package oz.server;

/**
 * Base of the managers whose settings a ManagerConfiguration loads and saves.
 */
public abstract class ConfigurableManager {

	/** the configuration of this manager */
	protected ManagerConfiguration configure;

	/**
	 * @param configure the configuration of this manager
	 */
	protected void setConfigureObj(ManagerConfiguration configure) {
		this.configure = configure;
	}
}
