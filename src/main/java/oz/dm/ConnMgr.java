package oz.dm;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import oz.framework.db.OZDBConfigManager;
import oz.framework.db.PoolManager;
import oz.framework.log.OZLogManager;
import oz.server.ConfigProperties;
import oz.server.ManagerException;
import oz.server.PathProperties;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * The connection manager of the bare stand-alone server: a PoolManager (which reads no pool file in bare mode)
 * holding the pools of the pool configuration (db.properties under the bare server's config directory, vendors
 * from its dbconfig.xml). A missing configuration leaves it without pools.
 */
public class ConnMgr extends PoolManager {

	private static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".dm.ConnMgr");

	public ConnMgr() {
		this(PathProperties.getInstance().getConnectionPoolConfigureFileName(), vendors());
	}

	private static HashMap vendors() {
		try {
			return OZDBConfigManager.getInstance(PathProperties.getInstance().getOZDBConfigFileName()).getVendors();
		} catch (ManagerException e) {
			cat.error("Fail to read dbconfig.xml : " + e.getMessage(), e);
			return new HashMap();
		}
	}

	private ConnMgr(String dbPropFile, HashMap vendors) {
		super(dbPropFile, vendors);
		if (!new File(dbPropFile).exists()) {
			cat.info("No connection pool configuration : " + dbPropFile);
			return;
		}
		FileInputStream in = null;
		try {
			ConfigProperties config = new ConfigProperties();
			in = new FileInputStream(dbPropFile);
			config.load(in);
			loadPools(config, vendors);
		} catch (IOException e) {
			cat.error("[File Name : " + dbPropFile + "] Fail to read the connection pool configuration : " + e.getMessage(), e);
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException e) {
			}
		}
	}
}
