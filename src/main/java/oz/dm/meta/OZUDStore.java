/*
 * Holds the store side of a user-defined data source. It loads the class named by the CLASSNAME
 * attribute through reflection and wires the new instance to the servlet, the request, the
 * parameters, pooled DB connections and server info, depending on which interfaces the instance
 * implements. It then calls the instance's own init. OZUDSet gets the instance through getUDS and
 * routes queries and row changes to it, while commit and rollback here end the unit of work using
 * the same interface order. getUDS returns null until init has run. free closes the instance and
 * then either closes or returns the connections recorded in connections, depending on the server
 * mode. The class also acts as OZServerInfo, exposing a small info table and forwarding logging
 * calls to its logger.
 */
package oz.dm.meta;

import java.io.PrintStream;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import org.xml.sax.AttributeList;

import oz.Helper;
import oz.dm.OZBindException;
import oz.framework.db.OZConnection;
import oz.framework.policy.CPExceptionFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.server.ManagerException;
import oz.server.OZServer;
import oz.system2.LicenseChecker;
import oz.uds.IOZUDSParameterRef;
import oz.uds.OZFrameworkUserDataStore;
import oz.uds.OZRDBPoolRef;
import oz.uds.OZRDBPoolRefEX;
import oz.uds.OZServerInfo;
import oz.uds.OZServerInfoRef;
import oz.uds.OZUDSDataActionRef;
import oz.uds.OZUDSDataActionRefEx;
import oz.uds.OZUDSParameterRef;
import oz.uds.OZUserDataStore;
import oz.uds.OZUserDataStoreException;
import oz.util.ReflectionHelper;

/** UserDataStore Class used for ODI */

public final class OZUDStore extends OZAbstractDataStore implements OZServerInfo {

    // class name
    private String className;

    // user data store interface
    private OZUserDataStore userDataStore = null;

    // DB connections taken from the pool, keyed by alias
    HashMap connections = null;

    /**
     * Marks this data store as a user data store through setUDS(true).
     */
    public OZUDStore() {

        super();
        setUDS(true);
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    //////////////////////////////////////////////////////////
    //
    //************** For ODI ****************************
    //

    public void _write(PrintStream outStream) {
        outStream.print("  <OZUDSTORE> [NAME:" + getName() + "]");

        //---- THIS DATASET SPECIFICATION
        outStream.println(" [Class:" + className + "]");

    }

    /** set XML attribute on ODI parsing time */
    public void setAttr(AttributeList attrs) {
        // The common attributes are read by the superclass first. A missing CLASSNAME leaves
        // className null, and createUserDataStore then creates nothing.
        super.setAttr(attrs);

        className = attrs.getValue("CLASSNAME");

    }

    ////////////////////////////////////////////////

    public OZUserDataStore getUDS() {
        return userDataStore;
    }

    /**
     * Replaces the connections map on every call, so only aliases opened during this init are
     * tracked. The instance is created and wired before its own init runs. If an instance already
     * exists, creation is skipped, but its init is still called again.
     */
    public void init() throws OZBindException {
        connections = new HashMap();
        createUserDataStore();
        initUserDataStore();
    }

    /**
     * Nulling the instance after close makes the next init create a fresh one.
     */
    public void free() {
        if (userDataStore != null) {
            userDataStore.close();
            userDataStore = null;
        }

        // In bare standalone mode without a PoolManager, connections are closed directly and the
        // map is cleared, so the loop below finds nothing to free.
        if (OZServer.isBareStandAlone && !(module.getDBConnMgr() instanceof oz.framework.db.PoolManager)) {
            for (OZConnection ozCon : (Collection<OZConnection>) connections.values()) {
                try {
                    if (ozCon.getConnection() != null) {
                        ozCon.getConnection().close();
                        cat.debug("bare server connection is close.");
                    }
                } catch (SQLException e) {
                    cat.error(e.getMessage(), e);
                }
            }
            connections.clear();
        }

        // Otherwise, in bare standalone mode or during a QD execute, each connection is handed
        // back to the connection manager under its alias. Outside both cases, the map keeps its
        // entries until the next init replaces it.
        if (OZServer.isBareStandAlone || getDataModule().getIsQDExecute()) {

            for (String alias : (Set<String>) connections.keySet()) {
                OZConnection ozConn = (OZConnection) connections.get(alias);
                if (ozConn != null) {
                    module.getDBConnMgr().freeConnectionByAlias(
                        alias, ozConn
                    );
                } else {
                    cat.error("QD execute connection is null.");
                }
            }
            connections.clear();
        }

    }

    /**
     * Returns early, without error, when an instance already exists or when className is null or
     * empty.
     */
    private void createUserDataStore() throws OZBindException {

        // The license check runs with the class name before the early returns and outside the try,
        // so its failures propagate as they are.
        if (LicenseChecker.isSpecialLicenseEnabled()) {
            Hashtable lcParams = new Hashtable();
            lcParams.put("UDS_CLASSNAME", className);
            LicenseChecker.confirmUDS(lcParams);
        }

        try {
            if (userDataStore != null) {
                return;
            }
            // make User Data Set object
            if (className == null || "".equals(className)) {
                return;
            }

            // Needs a public no-argument constructor. Reflection failures other than
            // ClassNotFoundException and IllegalAccessException fall into the Throwable catch with
            // code 10103003.
            Class udsClass = Class.forName(className);
            Object udsobj = udsClass.newInstance();

            // Confirm OZUserDataSet class
            if (udsobj instanceof OZUserDataStore) {

                userDataStore = (OZUserDataStore) udsobj;
                // setServlet and setHttpRequest are called reflectively; null is passed when the
                // module has no HTTP server or request wrapper.
                if (userDataStore instanceof IOZUDSParameterRef) {
                    ReflectionHelper.invokeMethod(
                        userDataStore, new Object[] {
                            ((OZDataModuleImpl) module).ozHttpServer == null ? null
                            : ((OZDataModuleImpl) module).ozHttpServer.getHttpServlet()
                        },
                        "setServlet"
                    );
                    ReflectionHelper.invokeMethod(
                        userDataStore, new Object[] {
                            ((OZDataModuleImpl) module).ozHttpServletRequest == null ? null
                            : ((OZDataModuleImpl) module).ozHttpServletRequest.getHttpServletRequest()
                        },
                        "setHttpRequest"
                    );
                }

                // Receives the module's parameters once, at creation time.
                if (userDataStore instanceof OZUDSParameterRef) {
                    ((OZUDSParameterRef) userDataStore).setParameters(
                        ((OZDataModuleImpl) module).getParameters()
                    );
                }

                // Single-alias pool support. The connection is recorded in connections for free,
                // and the module's per-alias usage count is raised; for example, an absent alias
                // goes to 1 and a count of 1 goes to 2. An SQLException for an unknown alias is
                // only logged, so the instance continues without that connection.
                if (userDataStore instanceof OZRDBPoolRef) {
                    OZRDBPoolRef po = (OZRDBPoolRef) userDataStore;
                    String dbName = po.getDBAlias();
                    if (dbName != null && dbName.length() > 0) {
                        try {
                            OZConnection ozCon = module.getDBConnMgr().getConnectionByAlias(
                                dbName
                            );
                            po.setDBConnection(
                                new Object[] {
                                    ozCon.getConnection(), ozCon.getSessionID()
                                }
                            );

                            connections.put(dbName, ozCon);

                            HashMap dbConns = getDataModule().getDBConns();
                            // When the module has no count map yet, a new one is created with this
                            // alias at 1.
                            if (dbConns == null) {
                                dbConns = new HashMap();
                                dbConns.put(dbName, new Integer(1));
                            } else {
                                int dataSets = 0;
                                if (dbConns.containsKey(dbName)) {
                                    dataSets = ((Integer) dbConns.get(dbName)).intValue();
                                }
                                dbConns.put(dbName, new Integer(dataSets + 1));
                            }
                            getDataModule().setDBConns(dbConns);
                        } catch (SQLException ex) {
                            cat.error("alias[" + dbName + " is not exist in pool", ex);
                        }
                    }
                }

                // Multi-alias pool support. Each alias that resolves gets a [connection, session
                // ID] pair in con and a raised usage count, while an alias that fails is logged
                // and left out of the map passed to setDBConnections.
                if (userDataStore instanceof OZRDBPoolRefEX) {
                    OZRDBPoolRefEX po = (OZRDBPoolRefEX) userDataStore;
                    String[] dbNameAry = po.getDBAliasArray();
                    if (dbNameAry != null && dbNameAry.length != 0) {
                        HashMap con = new HashMap();
                        HashMap dbConns = getDataModule().getDBConns();
                        if (dbConns == null) {
                            dbConns = new HashMap();
                        }
                        for (int i = 0; i < dbNameAry.length; i++) {
                            try {
                                OZConnection ozCon = module.getDBConnMgr().getConnectionByAlias(
                                    dbNameAry[i]
                                );

                                connections.put(dbNameAry[i], ozCon);

                                con.put(
                                    dbNameAry[i], new Object[] {
                                        ozCon.getConnection(), ozCon.getSessionID()
                                    }
                                );

                                int dataSets = 0;
                                if (dbConns.containsKey(dbNameAry[i])) {
                                    dataSets = ((Integer) dbConns.get(dbNameAry[i])).intValue();
                                }
                                dbConns.put(dbNameAry[i], new Integer(dataSets + 1));
                            } catch (SQLException ex) {
                                cat.error("alias[" + dbNameAry[i] + " is not exist in pool", ex);
                            }
                        }
                        po.setDBConnections(con);
                        getDataModule().setDBConns(dbConns);
                    }
                }

                // registerInfo runs before setOZServerInfo, so the info table is already filled
                // when the instance receives this object.
                if (userDataStore instanceof OZServerInfoRef) {
                    OZServerInfoRef serverinfo = (OZServerInfoRef) userDataStore;

                    registerInfo();
                    serverinfo.setOZServerInfo(this);
                }
            } else {
                String msg =
                    "[Class Name : " + className
                + "] This is not a subclass of oz.uds.OZUserDataSet";
                cat.error(
                    Helper.msg(
                        10104005, getDataModule().getODIFilename(), getName(),
                        msg
                    )
                );
                throw CPExceptionFactory.createBindException(10104005, getName(), msg);

            }

        } catch (ClassNotFoundException e) {
            String msg =
                "[Class Name : " + className
                + "Can't find this class. Check your CLASSPATH";
            cat.error(
                Helper.msg(
                    10103001, getDataModule().getODIFilename(), getName(), msg
                ),
                e
            );
            throw CPExceptionFactory.wrapBindException(10103001, getName(), msg, e);

        } catch (IllegalAccessException e) {
            String msg = "Illegal access to a class file.";
            cat.error(
                Helper.msg(
                    10103002, getDataModule().getODIFilename(), getName(), msg
                ),
                e
            );
            throw CPExceptionFactory.wrapBindException(10103002, getName(), msg, e);

        } catch (Throwable e) {
            String msg = "Fail to create OZUserDataStore object.";
            cat.error(
                Helper.msg(
                    10103003, getDataModule().getODIFilename(), getName(), msg
                ),
                e
            );
            throw CPExceptionFactory.wrapBindException(10103003, getName(), msg, e);
        }
    }

    /**
     * Does nothing when no instance was created, such as when CLASSNAME is empty; an init failure
     * is wrapped with code 10103004 and carries the store's own message.
     */
    private void initUserDataStore() throws OZBindException {
        if (userDataStore != null) {

            try {
                userDataStore.init();
            } catch (OZUserDataStoreException e) {
                String msg = "Occured OZUserDataStoreException for invocating init() method.";
                cat.error(
                    Helper.msg(
                        10103004, getDataModule().getODIFilename(), getName(),
                        msg
                    ),
                    e
                );
                throw CPExceptionFactory.wrapBindException(10103004, getName(), e.getMessage(), e);
            }
        }
    }

    /**
     * Checks interfaces in the same order as the row methods; OZFrameworkUserDataStore commit
     * returns nothing, so an empty string is returned for it.
     */
    public String commit() throws OZBindException {
        if (userDataStore == null) {
            throw CPExceptionFactory.createBindException(
                10103007, "UDS", "UDS is not initialized"
            );
        }

        try {
            if (userDataStore instanceof OZUDSDataActionRefEx) {
                return ((OZUDSDataActionRefEx) userDataStore).commit();
            } else if (userDataStore instanceof OZUDSDataActionRef) {
                return ((OZUDSDataActionRef) userDataStore).commit();
            } else if (userDataStore instanceof OZFrameworkUserDataStore) {
                ((OZFrameworkUserDataStore) userDataStore).commit();
                return "";
            } else {
                throw CPExceptionFactory.createException("commit function is not supported by UDS class");
            }
        } catch (OZUserDataStoreException e) {
            throw CPExceptionFactory.wrapBindException(
                10103000, getName(), e.getMessage(), e
            );
        }
    }

    /**
     * Same dispatch and error codes as commit, but returns no value.
     */
    public void rollback() throws OZBindException {
        if (userDataStore == null) {
            throw CPExceptionFactory.createBindException(
                10103007, "UDS", "UDS is not initialized"
            );
        }
        try {
            if (userDataStore instanceof OZUDSDataActionRefEx) {
                ((OZUDSDataActionRefEx) userDataStore).rollback();
            } else if (userDataStore instanceof OZUDSDataActionRef) {
                ((OZUDSDataActionRef) userDataStore).rollback();
            } else if (userDataStore instanceof OZFrameworkUserDataStore) {
                ((OZFrameworkUserDataStore) userDataStore).rollback();
            } else {
                throw CPExceptionFactory.createException("rollback function is not supported by UDS class");
            }
        } catch (OZUserDataStoreException e) {
            throw CPExceptionFactory.wrapBindException(
                10103000, getName(), e.getMessage(), e
            );
        }
    }

    /**
     * Filled by registerInfo and read through getInfoNames and getInfo; its keys are
     * REPOSITORY_ROOT, ODIFILE_NAME and DATASTORE_NAME.
     */
    private Hashtable info = new Hashtable();

    /**
     * A ManagerException is swallowed, so REPOSITORY_ROOT is then absent while the other two keys
     * are still set.
     */
    private void registerInfo() {
        try {
            String repPath =
                OZRepositoryAdapterFactory.getInstance().getRepositoryProperties().getProperty(
                    "REPOSITORY_FILE_PATH",
                    OZRepositoryAdapterManager.DEFAULT_REPOSITORY_FILE_PATH
                );
            info.put("REPOSITORY_ROOT", repPath);
        } catch (ManagerException e) {
        }

        // A null ODI filename is stored as an empty string, because Hashtable rejects null values.
        info.put("ODIFILE_NAME", getDataModule().getODIFilename() == null ? "" : getDataModule().getODIFilename());
        info.put("DATASTORE_NAME", getName());

    }

    /**
     * Returns a new Vector of the current keys; the order follows the Hashtable's enumeration,
     * which is not sorted.
     */
    public java.util.Vector getInfoNames() {
        Vector v = new Vector();
        Enumeration em = info.keys();
        while (em.hasMoreElements()) {
            v.add(em.nextElement());
        }
        return v;
    }

    public Object getInfo(String name) {
        return info.get(name);
    }

    /**
     * This and the following logging methods forward unchanged to this store's logger, so a user
     * data store can log through the server's categories.
     */
    public void fatal(Object string) {
        cat.fatal(string);
    }

    public void fatal(Object string, Throwable t) {
        cat.fatal(string, t);
    }

    public void error(Object string) {
        cat.error(string);
    }

    public void error(Object string, Throwable t) {
        cat.error(string, t);
    }

    public void warn(Object string) {
        cat.warn(string);
    }

    public void warn(Object string, Throwable t) {
        cat.warn(string, t);
    }

    public void info(Object string) {
        cat.info(string);
    }

    public void info(Object string, Throwable t) {
        cat.info(string, t);
    }

    public void debug(Object string) {
        cat.debug(string);
    }

    public void debug(Object string, Throwable t) {
        cat.debug(string, t);
    }

    public int getODI_ClassID() {
        return 102;
    }

    public int getJavaScriptEventID() {
        return 2002;
    }

}
