package oz.uds;

/**
 * Implemented by a user data store that wants a connection of the server's pool: getDBAlias() names the
 * pool (db.properties alias); before init() the store is given { java.sql.Connection, String session id }.
 * The server gives the connection back when the store is freed.
 */
public interface OZRDBPoolRef {

	public String getDBAlias();

	public void setDBConnection(Object[] connection);
}
