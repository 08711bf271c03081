package oz.framework.sap;

import java.io.IOException;

import oz.framework.cp.io.OZDataOutputStream;

/**
 * One SAP client alias, as SAPClientManager.getAliasList() holds them (the SAP JCo module, oz.sap.jco,
 * implements it); FrameworkResponseProperties sends each to the administrator.
 */
public interface ISAPClientInfo {

	/**
	 * writes this alias's settings to the answer
	 */
	public void write(OZDataOutputStream out) throws IOException;
}
