package oz.uds;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * A customer's user data store for the tests: its command names a table; it gives the table's rows with
 * an id above the parameter "minid", read through the connection of the pool "test", and the name of the
 * store the server tells it.
 */
public class EmployeeStore implements OZUserDataStore, OZUDSParameterRef, OZRDBPoolRef, OZServerInfoRef {

	private Hashtable parameters;
	private Connection connection;
	private OZServerInfo info;

	public void setParameters(Hashtable parameters) {
		this.parameters = parameters;
	}

	public String getDBAlias() {
		return "test";
	}

	public void setDBConnection(Object[] connection) {
		this.connection = (Connection) connection[0];
	}

	public void setOZServerInfo(OZServerInfo info) {
		this.info = info;
	}

	public void init() throws OZUserDataStoreException {
		if (connection == null || parameters == null || info == null) throw new OZUserDataStoreException("given: connection " + connection + ", parameters " + parameters + ", info " + info);
	}

	public ResultSet getResultSet(String command) throws OZUserDataStoreException {
		try {
			return connection.createStatement().executeQuery("SELECT id, name, '" + info.getInfo("DATASTORE_NAME") + "' AS store FROM "
					+ command + " WHERE id > " + Integer.parseInt((String) parameters.get("minid")) + " ORDER BY id");
		} catch (SQLException e) {
			throw new OZUserDataStoreException(e.getMessage());
		}
	}

	public void freeResultSet(ResultSet rs) {
	}

	public void close() {
	}
}
