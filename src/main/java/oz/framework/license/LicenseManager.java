package oz.framework.license;

import oz.system2.LicenseEntry;

/**
 * The licence this server checked at its start, as the web console asks for it: the product and version
 * the check named (a re-check, LicenseHandler.checkEx, names them again) and the product entries the
 * licence library verified.
 */
public final class LicenseManager {

	private LicenseManager() {
	}

	/**
	 * @return the product name the licence is checked for
	 */
	public static String getCheckKey() {
		return LicenseSettings.getProductCode();
	}

	/**
	 * @return the major version the licence is checked for
	 */
	public static String getCheckOption() {
		return LicenseSettings.getProductVersion();
	}

	/**
	 * @return the product entries of the checked licence
	 */
	public static LicenseEntry[] getEntries() {
		return RepositoryExternalLogin.getLicenseEntries();
	}
}
