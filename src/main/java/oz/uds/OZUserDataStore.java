package oz.uds;

import java.sql.ResultSet;

/**
 * A user data store (OZUDSTORE of an ODI): a customer class, named by the store's CLASSNAME and made with
 * its no-argument constructor, that gives the rows of the store's sets. The server calls init() once per
 * bind, getResultSet with each set's command (the set's text, parameters replaced), freeResultSet when the
 * set has read the rows, and close() when the store is freed. It may also implement OZUDSParameterRef,
 * IOZUDSParameterRef, OZRDBPoolRef, OZRDBPoolRefEX and OZServerInfoRef to be given what it needs, and
 * OZUDSDataActionRef, OZUDSDataActionRefEx or OZFrameworkUserDataStore to take the rows a client changes.
 */
public interface OZUserDataStore {

	public void init() throws OZUserDataStoreException;

	public ResultSet getResultSet(String command) throws OZUserDataStoreException;

	public void freeResultSet(ResultSet rs);

	public void close();
}
