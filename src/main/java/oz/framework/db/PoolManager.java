/*
 * Creates and manages a list of database connection pools, building them from a properties file at
 * startup and letting callers add, remove, list, save and release pools. One shared manager is
 * handed out by getInstance, which builds a ConnMgr instead in bare stand-alone mode. Callers get
 * a connection by key or alias: the pool is looked up in the shared Vector and recorded in a
 * per-thread slot that getConnectionPoolInfo reads back. Connections are returned through
 * freeConnection or freeConnectionByAlias. Pools with alias @builtin_hssql are left out of the
 * info and status lists and are not written when saving.
 */
package oz.framework.db;

import com.forcs.log4oz.OZLog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import oz.Helper;
import oz.OZThreadLocal;
import oz.dm.ConnMgr;
import oz.dm.meta.DBConnectionManager;
import oz.framework.license.OZSpecialLicenseException;
import oz.framework.log.OZLogManager;
import oz.server.ConfigProperties;
import oz.server.ManagerException;
import oz.server.OZServer;
import oz.system2.LicenseChecker;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 DB 컨넥션들을 생성하고 관리한다. pools 필드는 ConnectionPool
 객체들을 보관한다.
 */
public class PoolManager implements DBConnectionManager {
    protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.ConnectionPool");

    // FORCEDEBUG Level용
    static final OZLog debugLog = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server" + OZThreadLocal.FORCEDEBUG + "ConnectionPool");

    // 설정 파일명
    private String configFile;
    /**
     * ConnectionPool objects in the order they were added. Lookups scan it from the start and
     * return the first match. Only addPool checks for a duplicate alias; pools read from the file
     * are added without that check.
     */
    private Vector pools = new Vector();
    /**
     * Cleared by release, so the next getInstance call builds a new manager.
     */
    private static DBConnectionManager instance = null;
    /**
     * Per-thread record of the pool found by the last getConnection or getConnectionByAlias call
     * on this thread, including null when no pool matched.
     */
    private ThreadLocal lastPool = new ThreadLocal();

    /**
     * The file name and vendor map are used only while instance is null; later calls return the
     * existing manager and ignore both arguments.
     */
    public synchronized static DBConnectionManager getInstance(String dbPropfile, HashMap map) {
        if (instance == null) {
            if (OZServer.isBareStandAlone) {
                instance = new ConnMgr();
            } else {
                instance = new PoolManager(dbPropfile, map);
            }
        }

        return instance;
    }

    protected PoolManager(String dbPropfile, HashMap map) {
        cat.info("Start initialize...");
        // Kept so that save rewrites the same file that was loaded.
        configFile = dbPropfile;

        try {
            ConfigProperties cmofFg = new ConfigProperties();

            // In bare stand-alone mode the file is not read, and loadPools gets a ConfigProperties
            // with nothing loaded into it.
            if (!OZServer.isBareStandAlone) {
                cmofFg.load(new FileInputStream(dbPropfile));
            }

            loadPools(cmofFg, map);
            cat.info("End initialize.");
        } catch (FileNotFoundException e) {
            String errMsg = "[File Name : " + dbPropfile + "] Can't find this configuration file.";
            cat.error(errMsg, e);
        } catch (IOException e) {
            String errMsg = "[File Name : " + dbPropfile + "] Error in reading this configuration file.";
            cat.error(errMsg, e);
        }
    }

    public synchronized void save() throws ManagerException {
        try {
            saveProperties(configFile);
        } catch (IOException e) {
            cat.error("Fail to save configuration.", e);
            // Wraps the IOException so callers see only a ManagerException with code 10201001.
            throw new ManagerException(10201001, "CONPOOL", "Fail to save connection pool configuration");
        }
    }

    private synchronized void saveProperties(String dbPropfile) throws IOException {
        cat.info("Start save properties...");
        FileOutputStream fos = null;

        try {
            // Opened with append set to false, so the whole file is rewritten from the pools now
            // in memory; any edits made to the file after loading are lost.
            fos = new FileOutputStream(dbPropfile, false);
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos));
            pw.println("###");
            pw.println("###    DataBase Connection Pool Properties");
            pw.println("###    Last Modified : " + new Date());
            pw.println("###");

            for (Enumeration enumeration = pools.elements(); enumeration.hasMoreElements();) {
                ConnectionPool connPool = (ConnectionPool) enumeration.nextElement();

                // The built-in pool is never written to the file.
                if ("@builtin_hssql".equals(connPool.getAlias())) {
                    continue;
                }

                // Each pool writes its own properties and is told whether its settings are stored
                // encrypted.
                connPool.saveProperties(pw, connPool.getPool().getEncrypted());
            }

            pw.println("###    End.");
            // Needed because only fos is closed in finally; without the flush, text still buffered
            // in the PrintWriter or OutputStreamWriter would never reach the file.
            pw.flush();
            cat.info("End save properties.");
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
            }
        }
    }

    private synchronized boolean containsAlias(String alias) {
        for (Iterator iterator = pools.iterator(); iterator.hasNext();) {
            ConnectionPool connPool = (ConnectionPool) iterator.next();

            // Exact, case-sensitive comparison, the same as getConnectionPoolByAlias.
            if (connPool.getAlias().equals(alias)) {
                return true;
            }
        }

        return false;
    }

    public synchronized void addPool(ConnectionPoolInfo pool) throws ManagerException {
        try {
            cat.info("Received the request to add a new pool.");

            // The ManagerException for a duplicate alias is not caught below and reaches the
            // caller with its own message.
            if (containsAlias(pool.getAlias())) {
                throw new ManagerException("Alias name '" + pool.getAlias() + "' already exists.");
            }

            // The pool is appended only after create succeeds, so a failed create leaves the list
            // unchanged.
            ConnectionPool connPool = ConnectionPool.create(pool);
            pools.addElement(connPool);
            cat.info("Success to add a new pool.");
        } catch (IllegalArgumentException e) {
            String errMsg = "Fail to register connection in pool";
            cat.error(Helper.msg(10201001, errMsg), e);
            throw new ManagerException(10201001, "CONPOOL", errMsg);
        } catch (SQLException e) {
            String errMsg = "Fail to register connection in pool";
            cat.error(Helper.msg(10201001, errMsg), e);
            throw new ManagerException(10201001, "CONPOOL", errMsg);
        }
    }

    public synchronized void removePool(String alias) throws ManagerException {
        cat.info("Received the request to remove a pool '" + alias + "'.");
        ConnectionPool connPool = getConnectionPoolByAlias(alias);
        // All of the pool's connections are closed before it is dropped from the list.
        connPool.closeAll();
        pools.removeElement(connPool);
    }

    public synchronized ConnectionPoolInfo getPoolInfo(String alias) {
        cat.info("Received the request properties of a pool '" + alias + "'.");
        ConnectionPool connPool = getConnectionPoolByAlias(alias);

        // Returns null for an unknown alias.
        if (connPool == null) {
            return null;
        } else {
            return connPool.getPool();
        }
    }

    public synchronized ConnectionPoolInfo[] getPoolInfoList() {
        int num = pools.size();
        Vector v = new Vector(num);

        // First pass skips the built-in pool, so the returned array can be shorter than
        // pools.size().
        for (int i = 0; i < num; i++) {
            ConnectionPool connPool = (ConnectionPool) pools.elementAt(i);

            //OZStorage는 메인 컨넥션 정보를 보여주지 않는다.
            if (!"@builtin_hssql".equals(connPool.getAlias())) {
                v.add(connPool.getPool());
            }
        }

        int vSize = v.size();
        ConnectionPoolInfo[] poolInfoArray = new ConnectionPoolInfo[vSize];

        for (int i = 0; i < vSize; i++) {
            poolInfoArray[i] = (ConnectionPoolInfo) v.elementAt(i);
        }

        return poolInfoArray;
    }

    public synchronized ConnectionPoolStatus[] getPoolStatusList() {
        int num = pools.size();
        Vector v = new Vector(num);

        // Same filtering as getPoolInfoList, so the two arrays list the same pools in the same
        // order.
        for (int i = 0; i < num; i++) {
            ConnectionPool connPool = (ConnectionPool) pools.elementAt(i);

            //OZStorage는 메인 컨넥션 정보를 보여주지 않는다.
            if (!"@builtin_hssql".equals(connPool.getAlias())) {
                v.add(connPool.getStatus());
            }
        }

        int vSize = v.size();
        ConnectionPoolStatus[] statusArray = new ConnectionPoolStatus[vSize];

        for (int i = 0; i < vSize; i++) {
            statusArray[i] = (ConnectionPoolStatus) v.elementAt(i);
        }

        return statusArray;
    }

    protected void loadPools(ConfigProperties configProp, HashMap map) {
        // 1. Vendor 설정정보를 읽는다.
        ConnectionPool pool;
        String vKey = null;
        String vName = null;
        Vendor vendor;

        //connection pool 전부읽기
        List list = new ArrayList();
        Enumeration enumeration = configProp.getKeyList().elements();

        while (enumeration.hasMoreElements()) {
            list.add(enumeration.nextElement());
        }

        // Keys are sorted in descending order, so pools are added in reverse key order: "b.vendor"
        // is handled before "a.vendor".
        Collections.sort(list, Collections.reverseOrder());
        Object[] array = list.toArray();

        for (int i = 0; i < list.size(); i++) {
            String key = (String) array[i];

            // Each key ending in "vendor" marks one pool. Everything before the last dot is the
            // pool key, so "mydb.vendor" gives vKey "mydb".
            if (key.endsWith("vendor")) {
                vKey = key.substring(0, key.lastIndexOf("."));

                String vendorValue = configProp.getProperty(key);

                if (vendorValue == null) {
                    cat.error("<" + vKey + "> No vendor specified.");
                } else {
                    // The vendor value is trimmed and upper-cased before the map lookup, so "
                    // mysql " looks up "MYSQL".
                    vName = vendorValue.trim().toUpperCase();

                    try {
                        vendor = (Vendor) map.get(vName);

                        if (vendor == null) {
                            // A vendor missing from the map is logged and that pool is skipped.
                            cat.error("dbconfig.xml not spcified. : [" + vName + "]");
                        } else {
                            ConnectionPoolInfo oinfo = ConnectionPoolFactory.createPoolInfo(vName, vKey, configProp, vendor);
                            pool = ConnectionPool.create(oinfo);
                            pools.addElement(pool);
                        }
                    } catch (Exception e) {
                        // A pool that fails to build is logged at info level and skipped, and the
                        // remaining keys are still loaded.
                        cat.info(e.toString(), e);
                    }
                }
            }
        }
    }

    /**
     key에 해당하는 pool에서 connection을 하나 얻는다.
     해당 pool이 없으면 null을 반환한다.
     */
    public OZConnection getConnection(String dbKey, String extraHook)
            throws SQLException, OZSpecialLicenseException {
        logDebug("Request for connection has key '" + dbKey + "'");

        //Special License 사용시 커넥션 획득
        if (LicenseChecker.isSpecialLicenseEnabled()) {
            // With a special license, the key is checked by LicenseChecker before any lookup; that
            // check can throw OZSpecialLicenseException.
            Hashtable ht = new Hashtable();
            ht.put("DB_PROPERTY", dbKey);
            LicenseChecker.confirmConnection(ht);
        }

        ConnectionPool pool = getConnectionPoolByKey(dbKey);
        // Set before the null check, so a failed lookup also resets this thread's record to null.
        lastPool.set(pool);
        // Unlike getConnectionByAlias, this path does not check isActive before asking the pool
        // for a connection.
        if (pool == null) {
            return null;
        }
        return pool.getConnection2();
    }

    public OZConnection getConnection(ConnectionPoolInfo pool) throws Exception {
        // The extra hook is passed as an empty string and is not used by the key lookup.
        return getConnection(pool.getKey(), "");
    }

    public void freeConnection(String dbKey, OZConnection con) {
        ConnectionPool pool = getConnectionPoolByKey(dbKey);
        if (pool == null) {
            // A connection whose key matches no pool is closed directly instead of being kept.
            closeConnection(con);
        } else {
            if (pool != null && con != null) {
                // A connection made before the pool's start time is closed instead of reused. With
                // start time 1000, a connection created at 900 is closed through the pool, while
                // one created at 1000 or later is released back to the pool.
                if (pool.getStartTime() <= con.getCreationTime()) {
                    pool.release(con);
                } else {
                    closePooledConnection(pool, con);
                }
            }
        }
    }

    /**
     모든 DB connection pool을 release한다.
     */
    public synchronized void release() {
        cat.info("Start release pool...");

        Enumeration allPools = pools.elements();

        while (allPools.hasMoreElements()) {
            ConnectionPool pool = (ConnectionPool) allPools.nextElement();
            // Only active pools are closed.
            if (pool.isActive()) {
                pool.closeAll();
            }
        }

        cat.info("End release pool.");
        // Clears the per-thread record only for the calling thread. The pools Vector is not
        // emptied, but dropping instance makes the next getInstance build a fresh manager.
        lastPool.remove();
        instance = null;
    }

    public final void writeHTML(PrintWriter out) {
        // Not synchronized, and unlike the list methods it includes the built-in pool.
        Enumeration allPools = pools.elements();
        while (allPools.hasMoreElements()) {
            ConnectionPool pool = (ConnectionPool) allPools.nextElement();
            pool.writeHtml(out);
        }
    }

    public ConnectionPool getConnectionPoolByKey(String dbKey) {
        ConnectionPool pool;
        String vname;
        int count = pools.size();
        for (int i = 0; i < count; i++) {
            pool = (ConnectionPool) pools.elementAt(i);
            vname = pool.getKey();
            // Keys are matched ignoring case, while aliases are matched exactly.
            if (dbKey.equalsIgnoreCase(vname)) {
                return pool;
            }
        }
        return null;
    }

    public OZConnection getConnectionByAlias(String alias) throws SQLException, OZSpecialLicenseException {
        //Special License 사용시 커넥션 획득
        if (LicenseChecker.isSpecialLicenseEnabled()) {
            Hashtable ht = new Hashtable();
            ht.put("DB_ALIAS", alias);

            LicenseChecker.confirmConnection(ht);
        }

        // pool 리스트에서 alias에 해당하는 pool을 얻어낸다.
        ConnectionPool pool = getConnectionPoolByAlias(alias);
        lastPool.set(pool);

        // Returns null both for an unknown alias and for a pool that is not active.
        if ((pool == null) || !pool.isActive()) {
            return null;
        }

        return pool.getConnection2();
    }

    public ConnectionPoolInfo getConnectionPoolInfo() {
        // 마지막으로 connection을 얻은 pool의 정보를 반환한다.
        ConnectionPool pool = (ConnectionPool) lastPool.get();
        if (pool != null) {
            return pool.getPool();
        } else {
            return null;
        }
    }

    public OZConnection getConnectionByAlias(String alias, String extraHook) throws Exception {
        // The extra hook is ignored.
        return getConnectionByAlias(alias);
    }

    public void freeConnectionByAlias(String alias, OZConnection con) {
        ConnectionPool pool = getConnectionPoolByAlias(alias);
        if (pool == null) {
            closeConnection(con);
        } else {
            if (pool != null && con != null) {
                // Same start-time rule as freeConnection.
                if (pool.getStartTime() <= con.getCreationTime()) {
                    pool.release(con);
                } else {
                    closePooledConnection(pool, con);
                }
            }
        }
    }

    public ConnectionPool getConnectionPoolByAlias(String alias) {
        ConnectionPool pool;
        String vname;
        int count = pools.size();
        for (int i = 0; i < count; i++) {
            pool = (ConnectionPool) pools.elementAt(i);
            vname = pool.getAlias();
            if (alias.equals(vname)) {
                return pool;
            }
        }
        return null;
    }

    private void closeConnection(OZConnection conn) {
        try {
            // Closes the raw JDBC connection without going through any pool. Failures are logged
            // as warnings and not rethrown.
            conn.getConnection().close();
            logDebug("Closed connection");
        } catch (SQLException e) {
            logWarning("Couldn't close connection", e);
        } catch (Throwable ee) {
            logWarning("Couldn't close connection", ee);
            ee.printStackTrace();
        }
    }

    private void closePooledConnection(ConnectionPool pool, OZConnection conn) {
        try {
            // Closes through the pool so the pool can update its own bookkeeping, then logs the
            // pool's statistics.
            pool.closeConnection(conn.getConnection());
            logDebug("Closed connection");
        } catch (SQLException e) {
            logWarning("Couldn't close connection", e);
        } catch (Throwable ee) {
            logWarning("Couldn't close connection", ee);
            ee.printStackTrace();
        }

        logDebug(pool.getStats());
    }

    private void logDebug(String msg) {
        // When the thread-local value is non-empty, the message goes to the FORCEDEBUG logger with
        // its priority set to FORCEDEBUG; otherwise it goes to the normal pool logger at debug
        // level.
        if (!StringUtil2.isEmpty(OZThreadLocal.get())) {
            debugLog.setPriority("FORCEDEBUG");
            debugLog.debug(msg);
        } else {
            cat.debug(msg);
        }
    }

    private void logWarning(String msg, Throwable t) {
        // Chooses the logger by the same thread-local test as logDebug, but logs at warning level
        // with the throwable.
        if (!StringUtil2.isEmpty(OZThreadLocal.get())) {
            debugLog.setPriority("FORCEDEBUG");
            debugLog.warn(msg, t);
        } else {
            cat.warn(msg, t);
        }
    }
}
