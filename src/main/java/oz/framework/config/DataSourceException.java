package oz.framework.config;

import oz.framework.cp.OZCPException;

/**
 * Error of resolving or changing a data source of the data source configuration.
 */
public class DataSourceException extends OZCPException {

	public DataSourceException(int errorCode, String message) {
		super(errorCode, message);
	}
}
