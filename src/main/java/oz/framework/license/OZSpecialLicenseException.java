package oz.framework.license;

import oz.framework.cp.OZCPException;

/**
 * A special licence refuses a service, connection or user data store (oz.system2.LicenseChecker.confirm*).
 * It is an OZCPException, so the client gets its code and message.
 */
public class OZSpecialLicenseException extends OZCPException {

	public OZSpecialLicenseException(int errorCode, String message) {
		super(errorCode, message);
	}
}
