package oz.framework.license;

import oz.server.LicenseHandler;
import oz.server.OZServer;
import oz.server.OZServlet;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * The product this server checks its licence for: the daemon (and the bare modes, run by OZServer)
 * or the servlet, at the framework's major version. A re-check (LicenseHandler.checkEx) uses them.
 */
public final class LicenseSettings {

	private LicenseSettings() {
	}

	/**
	 * @return the product name the licence must name, as LicenseHandler.check got it at start
	 */
	public static String getProductCode() {
		return (LicenseHandler.isDaemon || OZServer.isBareStandAlone) ? OZServer.PRODUCT_NAME : OZServlet.PRODUCT_NAME;
	}

	/**
	 * @return the major version the licence must cover
	 */
	public static String getProductVersion() {
		return OZSERVERFRAMEWORKVER.getMajor();
	}
}
