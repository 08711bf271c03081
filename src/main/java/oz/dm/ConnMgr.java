package oz.dm;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import oz.dm.meta.DBConnectionManager;
import oz.framework.db.ConnectionPool;
import oz.framework.db.ConnectionPoolFactory;
import oz.framework.db.ConnectionPoolInfo;
import oz.framework.db.OZConnection;
import oz.framework.db.OZDBConfigManager;
import oz.framework.db.Vendor;
import oz.framework.log.OZLogManager;
import oz.server.ConfigProperties;
import oz.server.PathProperties;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * The connection manager of the bare stand-alone server: the pools of the pool configuration
 * (db.properties under the bare server's config directory, vendors from its dbconfig.xml), made at the
 * first request, without the licence's connection checks. A missing configuration leaves it without pools.
 */
public class ConnMgr implements DBConnectionManager {

	private static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".dm.ConnMgr");

	private Vector pools = null;
	private ConnectionPool lastPool = null;

	private synchronized Vector getPools() {
		if (pools != null) return pools;
		pools = new Vector();
		String dbPropFile = PathProperties.getInstance().getConnectionPoolConfigureFileName();
		if (!new File(dbPropFile).exists()) {
			cat.info("No connection pool configuration : " + dbPropFile);
			return pools;
		}
		FileInputStream in = null;
		try {
			HashMap vendors = OZDBConfigManager.getInstance(PathProperties.getInstance().getOZDBConfigFileName()).getVendors();
			ConfigProperties config = new ConfigProperties();
			in = new FileInputStream(dbPropFile);
			config.load(in);

			List keys = new ArrayList(config.getKeyList());
			Collections.sort(keys, Collections.reverseOrder());
			for (int i = 0; i < keys.size(); i++) {
				String key = (String)keys.get(i);
				if (!key.endsWith("vendor")) continue;
				String alias = key.substring(0, key.lastIndexOf("."));
				String vendorName = config.getProperty(key).trim().toUpperCase();
				Vendor vendor = (Vendor)vendors.get(vendorName);
				if (vendor == null) {
					cat.error("dbconfig.xml not spcified. : [" + vendorName + "]");
					continue;
				}
				try {
					ConnectionPoolInfo info = ConnectionPoolFactory.createPoolInfo(vendorName, alias, config, vendor);
					pools.addElement(ConnectionPool.create(info));
				} catch (Exception e) {
					cat.error("<" + alias + "> Fail to make the connection pool : " + e.getMessage(), e);
				}
			}
		} catch (Exception e) {
			cat.error("[File Name : " + dbPropFile + "] Fail to read the connection pool configuration : " + e.getMessage(), e);
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException e) {
			}
		}
		return pools;
	}

	private ConnectionPool findPool(String name, boolean byAlias) {
		Vector list = getPools();
		for (int i = 0; i < list.size(); i++) {
			ConnectionPool pool = (ConnectionPool)list.elementAt(i);
			if (byAlias ? name.equals(pool.getAlias()) : name.equalsIgnoreCase(pool.getKey())) return pool;
		}
		return null;
	}

	private OZConnection connect(ConnectionPool pool) throws SQLException {
		lastPool = pool;
		if (pool == null || !pool.isActive()) return null;
		return pool.getConnection2();
	}

	public OZConnection getConnection(String key, String extraHook) throws SQLException {
		return connect(findPool(key, false));
	}

	public OZConnection getConnectionByAlias(String alias) throws SQLException {
		return connect(findPool(alias, true));
	}

	public OZConnection getConnectionByAlias(String alias, String extraHook) throws Exception {
		return getConnectionByAlias(alias);
	}

	public void freeConnection(String key, OZConnection con) {
		release(findPool(key, false), con);
	}

	public void freeConnectionByAlias(String alias, OZConnection con) {
		release(findPool(alias, true), con);
	}

	private void release(ConnectionPool pool, OZConnection con) {
		if (con == null) return;
		if (pool != null && pool.getStartTime() <= con.getCreationTime()) {
			pool.release(con);
			return;
		}
		try {
			con.getConnection().close();
		} catch (SQLException e) {
			cat.warn("Couldn't close connection", e);
		}
	}

	public ConnectionPoolInfo getConnectionPoolInfo() {
		return lastPool == null ? null : lastPool.getPool();
	}
}
