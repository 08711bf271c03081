/*
 * Lends out and shares pooled database connections, holding at most one active connection per pool
 * key or alias found by lookup, with a use count. The two getConnection methods search
 * storedPools. On a miss they take a connection from the matching PoolManager pool and record it;
 * on a hit they raise the use count and return the same connection. The two free methods lower the
 * count and, at zero, hand the connection back to its pool or close it, then drop the entry.
 * releaseAll returns every remaining connection and clears the pool manager reference.
 */
package oz.framework.db;

import com.forcs.log4oz.OZLog;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oz.OZThreadLocal;
import oz.dm.meta.DBConnectionManager;
import oz.framework.license.OZSpecialLicenseException;
import oz.framework.log.OZLogManager;
import oz.system2.LicenseChecker;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

public class StoredPoolManager
    implements DBConnectionManager
{
    protected static final OZLog logcat;
    protected static final OZLog forceDebug;
    /**
     * Set once per instance in the constructor, from the thread-local state at construction time.
     */
    protected OZLog cat = null;
    private PoolManager poolManager = null;
    /**
     * Holds StoredConnection entries. A new entry is added only when lookup by key or alias finds
     * none, and it is removed when its use count reaches zero or in releaseAll.
     */
    private Vector storedPools = null;
    /**
     * Set only on a lookup miss, so it names the pool used by the most recent new connection, not
     * by a reused one.
     */
    private ConnectionPool connectionPool;

    /**
     * The manager argument is cast to PoolManager, so any other DBConnectionManager fails here
     * with ClassCastException. A non-empty thread-local value switches this instance to the
     * forced-debug logger.
     */
    public StoredPoolManager(DBConnectionManager manager) {
        poolManager = (PoolManager) manager;
        storedPools = new Vector();
        if(!StringUtil2.isEmpty(OZThreadLocal.get()))
        {
            forceDebug.setPriority("FORCEDEBUG");
            cat = forceDebug;
        } else
        {
            cat = logcat;
        }
    }

    /**
     * The special-license check runs before the cache lookup, so it applies even when a stored
     * connection is reused. For example, two calls with key "k" open one connection and leave its
     * use count one higher than after the first call.
     */
    public OZConnection getConnection(String alias, String poolFlag)
        throws SQLException, OZSpecialLicenseException
    {
        if(LicenseChecker.isSpecialLicenseEnabled())
        {
            Hashtable params = new Hashtable();
            params.put("DB_PROPERTY", alias);
            LicenseChecker.confirmConnection(params);
        }
        cat.debug("Request for connection has key '" + alias + "'");
        ConnectionPool cPool = null;
        StoredConnection stored = findByKey(alias);
        OZConnection con = null;
        if(stored == null)
        {
            connectionPool = poolManager.getConnectionPoolByKey(alias);
            if(connectionPool == null)
                throw new SQLException("There is no key name.");
            // The requested key is stored as the entry's key and the pool's own alias as its
            // alias, so either free method can later find this entry.
            StoredConnection mStored =
                new StoredConnection(this, alias, connectionPool.getAlias(), connectionPool.getConnection2());
            storedPools.add(mStored);
            con = mStored.getConnection();
        } else
        {
            stored.increaseUseCount();
            con = stored.getConnection();
            cat.debug("use stored pool [ " + stored.getUseCount() + " ]");
        }
        return con;
    }

    /**
     * Forwards to the single-argument form; poolFlag does not affect the result.
     */
    public OZConnection getConnectionByAlias(String key, String poolFlag)
    throws SQLException, OZSpecialLicenseException {

    	return  getConnectionByAlias(key);
    }

    public OZConnection getConnectionByAlias(String alias)
        throws SQLException, OZSpecialLicenseException
    {
        if(LicenseChecker.isSpecialLicenseEnabled())
        {
            Hashtable params = new Hashtable();
            params.put("DB_ALIAS", alias);
            LicenseChecker.confirmConnection(params);
        }
        cat.debug("Request for connection has alias '" + alias + "'");
        ConnectionPool cPool = null;
        StoredConnection stored = findByAlias(alias);
        OZConnection con = null;
        if(stored == null)
        {
            connectionPool = poolManager.getConnectionPoolByAlias(alias);
            if(connectionPool == null)
                throw new SQLException("There is no poolAlias name.");
            // Mirrors getConnection: the pool supplies the key and the argument becomes the alias.
            StoredConnection mStored =
                new StoredConnection(this, connectionPool.getKey(), alias, connectionPool.getConnection2());
            storedPools.add(mStored);
            con = mStored.getConnection();
        } else
        {
            stored.increaseUseCount();
            con = stored.getConnection();
            cat.debug("use stored pool [ " + stored.getUseCount() + " ]");
        }
        return con;
    }

    /**
     * Returns null until some call has created a new stored connection.
     */
    public ConnectionPoolInfo getConnectionPoolInfo()
    {
        if(connectionPool != null)
            return connectionPool.getPool();
        else
            return null;
    }

    /**
     * Nothing is returned to the pool until the use count drops to zero; earlier calls only
     * decrement. An unknown key just logs. The con argument, not the stored connection, is the one
     * released or closed.
     */
    public void freeConnection(String key, OZConnection con)
    {
        ConnectionPool cPool = null;
        StoredConnection stored = findByKey(key);
        if(stored != null)
        {
            stored.decreaseUseCount();
            if(stored.getUseCount() == 0)
            {
                // If the pool no longer exists, the raw connection is closed. A connection created
                // at or after the pool's start time goes back to the pool; an older one is closed
                // through the pool. For example, start time 100 with creation time 90 closes it.
                cPool = poolManager.getConnectionPoolByKey(key);
                if(cPool == null)
                    closeConnection(con);
                else
                if(cPool != null && con != null)
                    if(cPool.getStartTime() <= con.getCreationTime())
                        cPool.release(con);
                    else
                        closeConnectionInPool(cPool, con);
                // Removed in every zero-count case, so the next request for this key gets a fresh
                // connection.
                removeStoredPool(stored);
            }
        } else
        {
            cat.debug("already released.. [ " + key + " ]");
        }
    }

    /**
     * Same flow as freeConnection, but the entry and the pool are found by alias.
     */
    public void freeConnectionByAlias(String alias, OZConnection con)
    {
        ConnectionPool cPool = null;
        StoredConnection stored = findByAlias(alias);
        if(stored != null)
        {
            stored.decreaseUseCount();
            if(stored.getUseCount() == 0)
            {
                cPool = poolManager.getConnectionPoolByAlias(alias);
                if(cPool == null)
                    closeConnection(con);
                else
                if(cPool != null && con != null)
                    if(cPool.getStartTime() <= con.getCreationTime())
                        cPool.release(con);
                    else
                        closeConnectionInPool(cPool, con);
                removeStoredPool(stored);
            }
        } else
        {
            cat.debug("no identical Pool alias '" + alias + "'");
        }
    }

    /**
     * Empties the list from the front and releases each connection by alias, whatever its use
     * count, without the start-time check used by the free methods.
     */
    public void releaseAll()
    {
        ConnectionPool cPool = null;
        for(; storedPools.size() > 0; cPool = null)
        {
            StoredConnection stored = (StoredConnection)storedPools.remove(0);
            OZConnection conn = stored.getConnection();
            cPool = poolManager.getConnectionPoolByAlias(stored.getAlias());
            if(cPool != null && conn != null)
                cPool.release(conn);
        }

        poolManager = null;
    }

    /**
     * Linear scan that returns the first entry whose key matches, or null. name must be non-null,
     * since equals is called on it.
     */
    private StoredConnection findByKey(String name)
    {
        StoredConnection stored = null;
        for(Enumeration en = storedPools.elements(); en.hasMoreElements();)
        {
            stored = (StoredConnection)en.nextElement();
            if(name.equals(stored.getKey()))
                break;
            stored = null;
        }

        return stored;
    }

    /**
     * Same scan as findByKey, comparing aliases.
     */
    private StoredConnection findByAlias(String alias)
    {
        StoredConnection stored = null;
        for(Enumeration en = storedPools.elements(); en.hasMoreElements();)
        {
            stored = (StoredConnection)en.nextElement();
            if(alias.equals(stored.getAlias()))
                break;
            stored = null;
        }

        return stored;
    }

    private void removeStoredPool(StoredConnection stored)
    {
        storedPools.remove(stored);
        cat.debug("removed item from pool [ size : " + storedPools.size() + " ]");
    }

    /**
     * Closes the underlying JDBC connection directly, bypassing any pool. Failures are logged, not
     * rethrown.
     */
    private void closeConnection(OZConnection con)
    {
        try
        {
            con.getConnection().close();
            cat.debug("Closed connection");
        }
        catch(SQLException ex)
        {
            cat.warn("Couldn't close connection", ex);
        }
        catch(Throwable ex)
        {
            cat.warn("Couldn't close connection", ex);
            ex.printStackTrace();
        }
    }

    /**
     * Lets the pool close the connection itself. Errors are logged, and pool stats are logged
     * afterward only when debug is enabled.
     */
    private void closeConnectionInPool(ConnectionPool cPool, OZConnection con)
    {
        try
        {
            cPool.closeConnection(con.getConnection());
            cat.debug("Closed connection");
        }
        catch(SQLException ex)
        {
            cat.warn("Couldn't close connection", ex);
        }
        catch(Throwable ex)
        {
            cat.warn("Couldn't close connection", ex);
            ex.printStackTrace();
        }
        if(cat.isDebugEnabled())
            cat.debug(cPool.getStats());
    }

    static
    {
        // Both logger names start with the framework log version. The forced-debug name adds the
        // FORCEDEBUG marker between ".server" and "StoredPool".
        logcat = OZLogManager.getLogger((new StringBuilder(String.valueOf(OZSERVERFRAMEWORKVER.getLogVer()))).append(".server.StoredPool").toString());
        forceDebug = OZLogManager.getLogger((new StringBuilder(String.valueOf(OZSERVERFRAMEWORKVER.getLogVer()))).append(".server").append(OZThreadLocal.FORCEDEBUG).append("StoredPool").toString());
    }
}
