package oz.uds;

import java.util.HashMap;

/**
 * Implemented by a user data store that wants connections of several pools: getDBAliasArray() names
 * them; before init() the store is given a map of alias to { java.sql.Connection, String session id }
 * (an alias the pool manager does not know is left out).
 */
public interface OZRDBPoolRefEX {

	public String[] getDBAliasArray();

	public void setDBConnections(HashMap connections);
}
