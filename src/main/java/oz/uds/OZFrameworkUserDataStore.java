package oz.uds;

/**
 * The first form of a user data store that takes the rows a client changes: without the data module's
 * parameters, each action answering the number of rows it changed, commit and rollback answering nothing.
 */
public interface OZFrameworkUserDataStore extends OZUserDataStore {

	public int insertRow(String table, String[] fields, String[] values, String extArgument)
		throws OZUserDataStoreException;

	/** keyFields/keyValues find the row */
	public int deleteRow(String table, String[] keyFields, String[] keyValues, String extArgument)
		throws OZUserDataStoreException;

	/** keyFields/keyValues find the row, fields/values are written */
	public int updateRow(String table, String[] keyFields, String[] keyValues, String[] fields, String[] values,
		String extArgument) throws OZUserDataStoreException;

	public void commit() throws OZUserDataStoreException;

	public void rollback() throws OZUserDataStoreException;
}
