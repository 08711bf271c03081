package oz.server;

import com.forcs.log4oz.OZLog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings of a ConfigurableManager, read from and saved to its properties file.
 * A subclass checks and takes new settings (checkNset), sets defaults when the file can't be read
 * (firstSetValue) and writes its file (storeProperties).
 */
public abstract class ManagerConfiguration {

	/** the name of this configuration, for messages */
	protected String name;

	protected OZLog logger;

	/** the configuration file */
	protected String fileName;

	/** the current settings */
	protected Properties prop = new Properties();

	protected ManagerConfiguration(String name, OZLog logger) {
		this.name = name;
		this.logger = logger;
	}

	/**
	 * Reads the settings from a file.
	 * @param path the configuration file
	 * @throws ManagerException if the file can't be read (after firstSetValue)
	 */
	public void loadProperties(String path) throws ManagerException {
		fileName = path;
		Properties tempProp = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			tempProp.load(in);
		} catch (IOException e) {
			firstSetValue(e);
			throw new ManagerException(-1905, name, "[File Name : " + path + "] Can't read this configuration file. " + e.getMessage(), e);
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException ignore) {
			}
		}
		checkNset(tempProp, false);
	}

	/**
	 * @param key setting name
	 * @return its value, or null
	 */
	public String getValue(String key) {
		return prop.getProperty(key);
	}

	/**
	 * @return the current settings
	 */
	public Properties getProperties() {
		return prop;
	}

	/**
	 * Takes new settings and saves them to the configuration file.
	 * @param properties the new settings
	 * @throws ManagerException if they are invalid or can't be saved
	 */
	public void setProperties(Properties properties) throws ManagerException {
		checkNset(properties, true);
		storeProperties();
	}

	/**
	 * Called when the configuration file can't be read.
	 * @param e the error
	 * @throws ManagerException
	 */
	protected abstract void firstSetValue(Exception e) throws ManagerException;

	/**
	 * Checks new settings and makes them current.
	 * @param tempProp the new settings
	 * @param showResult whether to report the result
	 * @return the names of invalid settings, or null
	 * @throws ManagerException
	 */
	protected abstract String[] checkNset(Properties tempProp, boolean showResult) throws ManagerException;

	/**
	 * Writes the current settings to the configuration file.
	 * @throws ManagerException
	 */
	protected abstract void storeProperties() throws ManagerException;
}
