package oz.uds;

import java.util.Hashtable;

/**
 * Implemented by a user data store that takes the rows a client changes (data actions): the table or
 * target the set names, the changed fields and their values as text, the client's extra argument and the
 * data module's parameters (name to value). Each answers the text the client is given back.
 */
public interface OZUDSDataActionRef {

	public String insertRow(String table, String[] fields, String[] values, String extArgument, Hashtable params)
		throws OZUserDataStoreException;

	/** keyFields/keyValues find the row */
	public String deleteRow(String table, String[] keyFields, String[] keyValues, String extArgument, Hashtable params)
		throws OZUserDataStoreException;

	/** keyFields/keyValues find the row, fields/values are written */
	public String updateRow(String table, String[] keyFields, String[] keyValues, String[] fields, String[] values,
		String extArgument, Hashtable params) throws OZUserDataStoreException;

	public String commit() throws OZUserDataStoreException;

	public void rollback() throws OZUserDataStoreException;
}
