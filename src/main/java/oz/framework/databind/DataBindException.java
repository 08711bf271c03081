package oz.framework.databind;

import oz.framework.cp.OZCPException;

/**
 * Error of the data bind configuration (databind.properties).
 */
public class DataBindException extends OZCPException {

	public DataBindException(int errorCode, String message) {
		super(errorCode, message);
	}
}
