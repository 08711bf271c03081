package oz.uds;

import java.util.Hashtable;

import oz.framework.dac.OZDACData;

/**
 * As OZUDSDataActionRef, with the changed cells as the client sent them (name, type and value of each).
 */
public interface OZUDSDataActionRefEx {

	public String insertRow(String table, OZDACData[] values, String extArgument, Hashtable params)
		throws OZUserDataStoreException;

	/** keys find the row */
	public String deleteRow(String table, OZDACData[] keys, String extArgument, Hashtable params)
		throws OZUserDataStoreException;

	/** keys find the row, values are written */
	public String updateRow(String table, OZDACData[] keys, OZDACData[] values, String extArgument, Hashtable params)
		throws OZUserDataStoreException;

	public String commit() throws OZUserDataStoreException;

	public void rollback() throws OZUserDataStoreException;
}
