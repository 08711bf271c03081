package oz.framework.policy;

import oz.framework.cp.OZCPException;
import oz.system2.LicenseChecker;

/**
 * Checks of the web service path that the binary protocol makes in MessageHandler.
 */
public final class PolicyChecker {

	private PolicyChecker() {
	}

	/**
	 * @throws OZCPException if the server has not passed its licence check (or is not in a bare mode)
	 */
	public static void check() throws OZCPException {
		if (!LicenseChecker.checked) {
			throw new OZCPException("Invalid OZ License");
		}
	}
}
