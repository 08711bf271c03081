/*
 * Reads a properties file that configures two optional plug-in loggers, the user-defined log and
 * the monitor. It creates the configured classes by reflection and initializes each one, with a
 * pooled database connection if its alias maps to a pool, and then passes log targets on to them.
 * The constructor runs reload, which loads the file, fills attributes over the defaults, replaces
 * OZ_HOME in values, clears the loggers map and activates each service. Each enabled flag is set
 * from whether activation left an entry in that map. traceLog and traceMonitor borrow a connection
 * for each call and release it in a finally block. saveProperties writes the file back in a fixed
 * layout.
 */
package oz.framework.udl;

import com.forcs.log4oz.OZLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import oz.framework.db.ConnectionPool;
import oz.framework.db.OZConnection;
import oz.framework.log.OZLogManager;
import oz.server.ManagerException;
import oz.server.OZServer;
import oz.server.PathProperties;
import oz.server.ResourceManager;
import oz.udl.OZMonitorLogTarget;
import oz.udl.OZUserDefinedLogTarget;
import oz.udl.OZUserDefinedLogTarget_Servlet5;
import oz.udl.OZUserDefinedLogger;
import oz.udl.OZUserDefinedLogger_Servlet5;
import oz.util.OZAttributeList;
import oz.util.SortProperties;
import oz.version.OZSERVERFRAMEWORKVER;

public class UserDefinedLogManager {

    /**
     * Shared category that is handed to every plug-in logger in init and traceLog, so their output
     * is written under the ".udl" logger.
     */
    protected static OZLog cat =  OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".udl");;
    /**
     * Read by loadProperties and overwritten in place by saveProperties.
     */
    String configPath;
    /**
     * Assigned only at the end of the constructor, so a reload that throws leaves any earlier
     * instance in place.
     */
    private static UserDefinedLogManager instance;

    // extend interface OZUserDefinedLogger
    private HashMap loggers = null;

    /**
     * True only when the last reload stored a logger under OZ_USER_DEFINED_LOG.
     */
    private boolean userLogEnabled;
    /**
     * Clears only the static reference; the loggers and flags of this object stay as they are.
     */
    public void clearInstance() {
        instance = null;
    }
    public boolean isUserLogEnabled() {
        return userLogEnabled;
    }

    /**
     * True only when the last reload stored a logger under OZ_UDL_MONITOR.
     */
    private boolean monitorEnabled;
    public boolean isMonitorEnabled() {
        return monitorEnabled;
    }

    /** Creates a new instance of UserDefinedLogManager */
    public UserDefinedLogManager(String configPath) throws ManagerException {
        this.configPath = configPath;
        // Must exist before reload runs, because reload calls loggers.clear().
        loggers = new HashMap();
        reload();

        instance = this;
    }
    /**
     * Raw configuration exposed through getAttributes: the defaults, overwritten by values from
     * the file.
     */
    private OZAttributeList attributes;

    /**
     * A fresh list on each reload, so a key removed from the file goes back to its default instead
     * of keeping its old value.
     */
    private void setDefaults() {
        attributes = new OZAttributeList();
        attributes.put("OZ_USER_DEFINED_LOG.Active", "false");
        attributes.put("OZ_USER_DEFINED_LOG.Class", "");
        attributes.put("OZ_UDL_MONITOR.Active", "false");
        attributes.put("OZ_UDL_MONITOR.Class", "");
    }

    public void reload() throws ManagerException {
        // Load configuration properties
        SortProperties props = loadProperties();
        String key = null;
        String value = null;
        setDefaults();

        Vector keys = props.propertyNames();
        for(int i = 0 ; i < keys.size() ; i++) {
            key = (String)keys.get(i);

            value = props.getProperty(key);
            if (value == null) continue;
            // OZ_HOME is replaced before storing, so getAttributes shows the resolved paths.
            value = PathProperties.getInstance().replaceOZHOME(value);
            attributes.put(key, value);
        }
        // Activation reads from this resolved copy, not from the raw properties.
        SortProperties props2 = resolvePaths(props);

        // ...And excute this configurations
        loggers.clear();
        // Because the map was cleared first, a service that fails to create leaves no entry, and
        // its flag below comes out false.
        activateService(props2, "OZ_USER_DEFINED_LOG");
        // An Active=true entry with a bad class therefore still leaves the user log disabled.
        userLogEnabled = loggers.containsKey("OZ_USER_DEFINED_LOG");

        activateService(props2, "OZ_UDL_MONITOR");
        monitorEnabled = loggers.containsKey("OZ_UDL_MONITOR");
    }

    public OZAttributeList getAttributes() {
        return attributes;
    }

    /**
     * A missing or "false" Active value disables the service. Only "true" (any case) creates a
     * logger. Any other value, such as "yes", falls through with no logger and no log message.
     */
    private void activateService(SortProperties props, String serviceName) throws ManagerException {

        if(props.getProperty(serviceName + ".Active") == null) {
            cat.info("Disable " + serviceName + " oz user defined log service.");
            return;
        }
        else if(props.getProperty(serviceName + ".Active").compareToIgnoreCase("false") == 0) {
            cat.info("Disable " + serviceName + " oz user defined log service.");
            return;
        }
        else if(props.getProperty(serviceName + ".Active").equalsIgnoreCase("true")) {
            // create object
            Object obj = createLogger(props, serviceName);
            // createLogger has already logged the reason; the service simply stays off.
            if(obj==null)
                return;
            else if(obj instanceof OZUserDefinedLogger) {
                OZUserDefinedLogger logger = (OZUserDefinedLogger)obj;
                // A null pool means the logger needs no database, so init receives a null
                // connection.
                ConnectionPool pool = ResourceManager.getInstance().getPoolManager().
                        getConnectionPoolByAlias(logger.getOZDBAlias());
                OZConnection con=null;
                try {
                    if (pool == null) {
                        logger.init(null, cat); // applciation need not OZDB
                    }
                    else {
                        // The connection is borrowed only for init and is released in finally
                        // whether init succeeds or throws.
                        con = pool.getConnection2();
                        logger.init(con, cat);
                    }
                } catch (Exception e1) {
                    // Only the message is carried over. Throwing here aborts reload, so
                    // OZ_UDL_MONITOR is not activated if the user log fails.
                    throw new ManagerException(e1.getMessage());

                } finally {
                    if (con != null)
                        pool.release(con);
                }
                // Stored only after init succeeds.
                loggers.put(serviceName, logger);
            }
            else if(obj instanceof OZUserDefinedLogger_Servlet5) {
                // Same sequence as above for the Servlet5 logger type.
                OZUserDefinedLogger_Servlet5 logger = (OZUserDefinedLogger_Servlet5)obj;
                ConnectionPool pool = ResourceManager.getInstance().getPoolManager().
                        getConnectionPoolByAlias(logger.getOZDBAlias());
                OZConnection con=null;
                try {
                    if (pool == null) {
                        logger.init(null, cat); // applciation need not OZDB
                    }
                    else {
                        con = pool.getConnection2();
                        logger.init(con, cat);
                    }
                } catch (Exception e1) {
                    throw new ManagerException(e1.getMessage());
                } finally {
                    if (con != null)
                        pool.release(con);
                }
                loggers.put(serviceName, logger);
            }

            cat.info("Activated " + serviceName + " oz user defined log service.");
            return;
        }

    }


    /**
     * Needs a public no-argument constructor because of newInstance. An object of any other type
     * is rejected by throwing into the catch below, which logs the error and returns null.
     */
    private Object createLogger(SortProperties props, String serviceName)
    throws ManagerException {

        Object obj = null;
        String value = props.getProperty(serviceName + ".Class");

        if ((value== null) || ("".equals(value))) {
            cat.error("oz user defined log service class name is null.");
            return null;
        }
        try {

            Class c =Class.forName(value);
            obj = c.newInstance();
            if ((obj instanceof OZUserDefinedLogger) || (obj instanceof OZUserDefinedLogger_Servlet5) ) {
            }
            else throw new Exception("className");

        } catch (Exception e) {
            cat.error("oz user defined log service class loading error : "+e.getMessage(),e);
            return null;
        }
        return obj;
    }





    /**
     * If the configured logger is not the plain type, the task is cast to the Servlet5 target.
     * Callers must therefore pass that target type when a Servlet5 logger is configured.
     */
    public void traceLog(OZUserDefinedLogTarget task) {

        if (!userLogEnabled)
            return;
        if(loggers.get("OZ_USER_DEFINED_LOG") instanceof OZUserDefinedLogger)
            writeLog(task, (OZUserDefinedLogger)loggers.get("OZ_USER_DEFINED_LOG"));
        else
            writeServletLog((OZUserDefinedLogTarget_Servlet5 )task, (OZUserDefinedLogger_Servlet5)loggers.get("OZ_USER_DEFINED_LOG"));

    }



    /**
     * The monitor logger is cast to the plain OZUserDefinedLogger type, so the monitor class must
     * implement that interface.
     */
    public void traceMonitor(OZMonitorLogTarget task) {
        if (!monitorEnabled)
            return;
        writeLog(task, (OZUserDefinedLogger)loggers.get("OZ_UDL_MONITOR"));

    }

    /**
     * Returns silently when no logger is given. A connection is borrowed for each call only if the
     * alias maps to a pool; otherwise null is passed. Exceptions are logged, not rethrown, so
     * tracing never fails the caller.
     */
    private void writeLog(OZUserDefinedLogTarget task, OZUserDefinedLogger logger) {
        if(null==logger) return;
        ConnectionPool pool=null;
        OZConnection conn=null;
        try {
            pool = ResourceManager.getInstance().getPoolManager().
                    getConnectionPoolByAlias(logger.getOZDBAlias());
            if (pool!=null)
                conn = pool.getConnection2();

            logger.traceLog(task, conn, cat);

        }catch(Exception e) {

            cat.error(e.getMessage());
        } finally {
            // Releases only a connection that was actually borrowed.
            if (conn!=null)
                pool.release(conn);
        }
    }

    /**
     * Mirrors writeLog for the Servlet5 logger and target types.
     */
    private void writeServletLog(OZUserDefinedLogTarget_Servlet5 task, OZUserDefinedLogger_Servlet5 logger) {
        if(null==logger) return;
        ConnectionPool pool=null;
        OZConnection conn=null;
        try {
            pool = ResourceManager.getInstance().getPoolManager().
                    getConnectionPoolByAlias(logger.getOZDBAlias());
            if (pool!=null)
                conn = pool.getConnection2();

            logger.traceLog(task, conn, cat);

        }catch(Exception e) {

            cat.error(e.getMessage());
        } finally {
            if (conn!=null)
                pool.release(conn);
        }
    }



    /** Load configuration properties */
    private SortProperties loadProperties()
    throws ManagerException {

        // Kept outside the try so the finally block can close it.
        FileInputStream fis = null;
        SortProperties props = null;
        try {

            props = new SortProperties();
            // In bare standalone mode with no file, a built-in one-line config disables the user
            // log. The monitor's Active key is absent from it, so activateService skips the
            // monitor as well.
            if(OZServer.isBareStandAlone == true && (new File(configPath)).exists() == false) {

                BufferedReader reader = new BufferedReader(new StringReader("" +
                        "OZ_USER_DEFINED_LOG.Active=false\n"
                        ));
                props.load(reader);
            }
            else {
                System.out.println(" use '" + configPath + "' as ozudl.properites");
                fis = new FileInputStream(configPath);
                props.load(fis);
            }
        } catch(FileNotFoundException e) {
            // If file is not found, use default property.
            BufferedReader reader = new BufferedReader(new StringReader("" +
                    "OZ_USER_DEFINED_LOG.Active=false\n"
                    ));
            // Same built-in default when the file is missing; a failure to load that default is
            // ignored.
            try {
                props.load(reader);
            } catch (Exception e2) {}
        } catch (IOException e) {
            // Any other read error is logged together with the absolute working directory to help
            // locate the relative path, then rethrown with code 10401004.
            File file = new File(".");
            String msg = "oz currnet path: "+file.getAbsolutePath()+" [File Name : " + configPath + "] "
                    + "I/O Error. Fail to read this configuration file.";
            cat.error(msg, e);
            throw new ManagerException(
                    10401004, "User Defined Log Manager", msg, e);
        } finally {
            try {
                // A failure to close is only logged, so props is still returned.
                if(fis != null) fis.close();
            } catch(IOException e) {
                cat.error("Can't close OZUDLManager configure file");
            }
        }
        return props;
    }

    /**
     * Writes only the four known keys, so any other keys in props are dropped. For each service
     * the Class line is written only when Active is "true" (any case). Otherwise a commented
     * placeholder is written and the caller's props has Class set to "". For example, Active=TRUE
     * and Class=a.B writes both lines, while Active=no writes "#OZ_UDL_MONITOR.Class=" for the
     * monitor. The file is not reloaded here.
     */
    public void saveProperties(Properties props) throws ManagerException {

        String path = this.configPath;

        cat.info("Start save properties...");
        PrintWriter pw = null;
        FileOutputStream fos = null;
        try {
            // The false flag truncates the file instead of appending to it.
            fos = new FileOutputStream(path, false);
            pw = new PrintWriter(new OutputStreamWriter(fos));
            pw.println("###");
            pw.println("###    configuraion of OZ User Defined Log" );
            pw.println("###    Last Modified : " + new java.util.Date());
            pw.println("###");
            pw.println();
            String active = props.getProperty("OZ_USER_DEFINED_LOG.Active", "false");
            pw.println("OZ_USER_DEFINED_LOG.Active="+props.getProperty("OZ_USER_DEFINED_LOG.Active", "false"));
            if (active.equalsIgnoreCase("true"))
                pw.println("OZ_USER_DEFINED_LOG.Class="+props.getProperty("OZ_USER_DEFINED_LOG.Class", ""));
            else {
                pw.println("#OZ_USER_DEFINED_LOG.Class=");
                props.setProperty("OZ_USER_DEFINED_LOG.Class", "");
            }
            pw.println();
            active = props.getProperty("OZ_UDL_MONITOR.Active", "false");
            pw.println("OZ_UDL_MONITOR.Active="+props.getProperty("OZ_UDL_MONITOR.Active", "false"));
            if (active.equalsIgnoreCase("true"))
                pw.println("OZ_UDL_MONITOR.Class="+props.getProperty("OZ_UDL_MONITOR.Class", ""));
            else {
                pw.println("#OZ_UDL_MONITOR.Class=");
                props.setProperty("OZ_UDL_MONITOR.Class", "");
            }

            pw.println();
            pw.println("###    End.");
            pw.flush();
            cat.info("End save properties.");

        }
        catch (FileNotFoundException e) {
            // Only FileNotFoundException is handled; PrintWriter records write errors in its error
            // flag instead of throwing them.
            throw new ManagerException( 10401003,
                    "User Defined Log Manager", "Fail to find ozudl configuration file. "+ e.getMessage());
        }
        finally {
            // Closing the writer also closes the underlying FileOutputStream.
            if (pw != null)
                pw.close();
        }
    }



    /**
     * Get Local path instead of OZ_HOME.
     * @param props
     * @return SortProperties
     */
    private SortProperties resolvePaths(SortProperties props) {

        // Copies each key that has a non-null value into a new object with OZ_HOME replaced,
        // following the order of propertyNames.
        String key, value;
        SortProperties result = new SortProperties();
        Vector keys = props.propertyNames();
        for(int i = 0 ; i < keys.size() ; i ++ ) {
            key = (String)keys.get(i);
            value = props.getProperty(key);
            if(value == null) continue;

            value = PathProperties.getInstance().replaceOZHOME(value);
            result.put(key, value);
        }
        return result;
    }
}
