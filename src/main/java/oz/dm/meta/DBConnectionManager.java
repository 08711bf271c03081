package oz.dm.meta;

import java.sql.SQLException;

import oz.framework.db.ConnectionPoolInfo;
import oz.framework.db.OZConnection;
import oz.framework.license.OZSpecialLicenseException;

/**
 * Hands out DB connections to the data stores of a data module, by pool key
 * ("VENDOR^user^item...") or by pool alias.
 */
public interface DBConnectionManager {

	public OZConnection getConnection(String key, String extraHook) throws SQLException, OZSpecialLicenseException;

	public OZConnection getConnectionByAlias(String alias) throws SQLException, OZSpecialLicenseException;

	public OZConnection getConnectionByAlias(String alias, String extraHook) throws Exception;

	public void freeConnection(String key, OZConnection con);

	public void freeConnectionByAlias(String alias, OZConnection con);

	/** The pool of the last connection handed out, or null. */
	public ConnectionPoolInfo getConnectionPoolInfo();
}
