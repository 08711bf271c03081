/*
 * Records a start and an end entry for each service request in a dedicated monitor log, and serves
 * the resulting log files for listing, download, real-time tailing and configuration editing. The
 * constructor loads a properties file and sets up either a built-in logger or an external category
 * with a rolling or daily-rolling file appender, then publishes itself as the shared instance
 * returned by getInstance. recordStart must run before recordEnd for the same RequestContext,
 * because recordEnd reads the start time and the recent-log snapshot that recordStart stores
 * there. Both calls adjust a lock-guarded running count and write tab-separated lines when active.
 * They also pass the same figures to the user-defined log manager, and recordEnd may send an error
 * mail in a background thread. The listing, download and recent-log methods all find their files
 * from the monitor file name chosen during configuration.
 */
package oz.framework.context;

import com.forcs.log4oz.BuiltinLog;
import com.forcs.log4oz.ICategory;
import com.forcs.log4oz.IDailyRollingFileAppender;
import com.forcs.log4oz.IRollingFileAppender;
import com.forcs.log4oz.NamedLog;
import com.forcs.log4oz.OZAppenderSuper;
import com.forcs.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import oz.Helper;
import oz.framework.cp.StreamUtil;
import oz.framework.log.OZErrorSendMail;
import oz.framework.log.OZLogManager;
import oz.framework.log.RecentLogData;
import oz.framework.log.LogAgent;
import oz.framework.log.LogAgentFactory;
import oz.framework.udl.UserDefinedLogManager;
import oz.server.ManagerException;
import oz.server.OZServer;
import oz.server.PathProperties;
import oz.server.ResourceManager;
import oz.udl.OZMonitorLogTargetImpl;
import oz.util.OZServerSystem;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.util.path.PathNormalizer;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Monitor log file manager.
 */
public class MonitorLogManager {
    /**
     * Logger of this manager
     */
    protected static OZLog cat =
            OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.monitor");


    /**
     * OZ Log Config file path and name
     */
    String configFileName;

    /**
     * Unique MonitorLogManager instance
     */
    private static MonitorLogManager instance;


    /**
     * Dedicated monitor logger instance
     */
    protected OZLog cat_monitor;


    /**
     * transaction instance count stored in memory
     */
    private final Object lock = new Object();
    /**
     * Incremented by every recordStart and decremented by every recordEnd under the lock, whether
     * or not logging is active, so it equals the number of requests started but not yet ended; an
     * unpaired recordEnd can push it below zero.
     */
    int runningCount = 0;


    /**
     * is Active monitoring log?
     */
    boolean active = false;


    /**
     * monitor log file name
     */
    protected String mntrFileName = "";

    /**
     * used to format the time of monitor log entries
     */
    private SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private Date currentDate = new Date();


    /**
     * Fetched lazily from ResourceManager on the first recordStart or recordEnd and reused
     * afterwards; it stays null until then.
     */
    private UserDefinedLogManager udlManager;


    /**
     * Static, so the value from the most recent loadConfiguration that passed the Active check is
     * shared by every instance; set from the MultiInstance property in isMultiInstanceReady.
     */
    private static boolean multiInstance;
    /**
     * These three statics come from the WASName, WASVersion and InstanceName_SystemPropertyKey
     * properties and decide which per-instance subdirectory the log file goes into.
     */
    private static String wasName = "";
    private static String wasVersion = "";
    private static String instanceNameKey = "";

    /**
     * isMultiInstanceReady calls these setters on every load, so a value set from outside is
     * replaced by the file's value (or by an empty string) on the next reload that is not
     * disabled.
     */
    public static void setWasName(String wasName) {
        MonitorLogManager.wasName = wasName;
    }

    public static void setWasVersion(String wasVersion) {
        MonitorLogManager.wasVersion = wasVersion;
    }

    public static void setInstanceNameKey(String instanceNameKey) {
        MonitorLogManager.instanceNameKey = instanceNameKey;
    }

    /**
     * Return unique MonitorLogManager instance.
     *
     * @return instance
     */
    public static MonitorLogManager getInstance() {
        // Returns null, after logging an error, before any constructor has finished or after
        // release; callers must check for null.
        if (instance != null) {
            return instance;
        } else {
            cat.error("[OZ Internal Error] Not instantiate yet");
            return null;
        }
    }

    /**
     * Release internal resources
     */
    public void release() {
        // Releasing the logger and clearing the shared instance means getInstance returns null
        // until a new manager is constructed.
        if (cat_monitor != null) {
            cat_monitor.release();
        }
        instance = null;
    }

    /**
     * Constructor.
     *
     * @throws ManagerException When failed on loading configuration file.
     */
    public MonitorLogManager(String configFileName)
            throws ManagerException {

        // The instance is published only after loadConfiguration succeeds; if loading throws, the
        // previously published instance, if any, stays in place.
        this.configFileName = configFileName;

        // load configuration.
        loadConfiguration();

        // set instance;
        instance = this;
    }

    /**
     * if Activated monitor log setting, then Logging transaction start
     * log.
     *
     * @param requestContext what request related information value container.
     */
    public void recordStart(RequestContext requestContext) {

        // update running transaction instance in memory
        synchronized (lock) {
            // Counting happens before the active check, so getRunningCount reflects all requests
            // even while monitor logging is off.
            this.runningCount++;
        }

        // get UDL manager instance
        if (udlManager == null) {
            // The first call on any thread fetches the manager; afterwards the cached reference is
            // used.
            udlManager = ResourceManager.getInstance().getUDLManager();
        }

        // These stay zero when neither the monitor file nor UDL monitoring is enabled; in that
        // case nothing below uses them.
        long free = 0;
        long total = 0;
        long startTime = 0;
        // Memory and clock are sampled only when at least one consumer (the file log or the UDL
        // monitor) will use them.
        if (active || udlManager.isMonitorEnabled()) {
            Runtime runtime = Runtime.getRuntime();
            total = runtime.totalMemory();
            free = runtime.freeMemory();

            Calendar cal = Calendar.getInstance();
            // Calendar.getInstance().getTime().getTime() yields the current time in epoch
            // milliseconds.
            startTime = cal.getTime().getTime();
        }

        if (active) {
            // Stored on the context so recordEnd can compute execution time as its own end time
            // minus this value.
            requestContext.setStartTime(startTime);

            String startTimeText = formatTime(startTime);

            // Start line columns: the literal start, the thread name in brackets, time, free MB,
            // total MB, six null placeholders, and DB connections. The placeholder columns line up
            // with the service code, status, parameters, client IP, DB sessions and execution time
            // that the end line fills in. Integer division truncates, so 268435456 free bytes
            // gives 256MB and 1.9 MB prints as 1MB.
            cat_monitor.info("start\t[" + requestContext.getThreadName()
                    + "]\t" + startTimeText
                    + "\t" + free / 1024 / 1024 + "MB" + "\t"
                    + total / 1024 / 1024 + "MB"

                    + "\t" + "null" + "\t"
                    + "null" + "\t"
                    + "null" + "\t"
                    + "null" + "\t"
                    + "null" + "\t"
                    + "null" + "\t"
                    + requestContext.getDBConns() + "\t"

                    + "\n");
        }


        // write UDL monitor log.
        if (udlManager.isMonitorEnabled()) {
            // The UDL target gets the label start and the same time and memory figures, so both
            // logs agree for one request.
            udlManager.traceMonitor(new OZMonitorLogTargetImpl(requestContext,
                    "start", startTime, free, total));
        }


        // mail send

        if (OZLogManager.getInstance().getMailActive()) {
            // get last sent timestamp
            try {
                // The snapshot is kept on the context; sendErrorMail later uses its last-sent time
                // and offset to fetch only the log output written after this request began.
                RecentLogData recentLogData = OZLogManager.getInstance().getRecentLogs(-1, -1, false);
                requestContext.setRecentLogData(recentLogData);
            } catch (ManagerException me) {
                // On failure the context keeps no recent-log data, and sendErrorMail will then
                // skip sending for this request.
                cat.warn(me.getMessage(), me);
            }
        }

    }


    /**
     * if Activated monitor log setting, then Logging transaction end log.
     *
     * @param requestContext what request related information value container.
     */
    public void recordEnd(RequestContext requestContext) {

        // update running transaction instance in memory
        synchronized (lock) {
            // Decremented unconditionally, matching the unconditional increment in recordStart.
            this.runningCount--;
        }

        // get UDL manager instance
        if (udlManager == null) {
            udlManager = ResourceManager.getInstance().getUDLManager();
        }

        long free = 0;
        long total = 0;
        long endTime = 0;
        if (active || udlManager.isMonitorEnabled()) {
            Runtime runtime = Runtime.getRuntime();
            total = runtime.totalMemory();
            free = runtime.freeMemory();

            Calendar cal = Calendar.getInstance();
            endTime = cal.getTime().getTime();
        }

        // Stays empty unless active, so a mail sent while the monitor file is off carries only the
        // error message.
        String mailBody = "";

        // Formatted even when inactive; with endTime 0 this is the epoch, but the text is only
        // used inside the active branch.
        String endTimeText = formatTime(endTime);

        if (active) {
            // Execution time in milliseconds; for a start of 1000 and an end of 1350 this gives
            // "350". It is meaningful only if recordStart ran while active and set the start time
            // on this context.
            String execTime = (endTime - requestContext.getStartTime()) + "";

            // Human-readable version of the same fields as the end line, appended after the error
            // message in the mail text.
            mailBody = "Target ID      : " + requestContext.getThreadName() + "\r\n"
                    + "End Time       : " + endTimeText + "\r\n"
                    + "Free Memory    : " + free / 1024 / 1024 + " MB\r\n"
                    + "Total Memory   : " + total / 1024 / 1024 + " MB\r\n"
                    + "Service Code   : " + requestContext.getServiceCode() + "\r\n"
                    + "Service Status : " + requestContext.getServiceStatus() + "\r\n"
                    + "Service Params : " + requestContext.getServiceParameterString() + "\r\n"
                    + "Client IP      : " + requestContext.getClientIP() + "\r\n"
                    + "DBSessionList  : " + requestContext.getDBSessionIDList() + "\r\n"
                    + "Execute Time   : " + execTime + " msec\r\n"
                    + "DBCONNS        : " + requestContext.getDBConns() + "\t"
                    + "\n";

            // The end line fills the columns the start line left as null; "end  " is padded to the
            // width of "start" so the columns align.
            cat_monitor.info("end  \t[" + requestContext.getThreadName()
                    + "]\t" + endTimeText
                    + "\t" + free / 1024 / 1024 + "MB" + "\t"
                    + total / 1024 / 1024 + "MB"
                    + "\t" + requestContext.getServiceCode() + "\t"
                    + requestContext.getServiceStatus() + "\t"
                    + requestContext.getServiceParameterString() + "\t"
                    + requestContext.getClientIP() + "\t"
                    + requestContext.getDBSessionIDList() + "\t"
                    + execTime + "\t"
                    + requestContext.getDBConns() + "\t"
                    + "\n");
        }


        // write UDL monitor log.
        if (udlManager.isMonitorEnabled()) {
            // Same label-plus-snapshot call as at start, with end and the end-time figures.
            udlManager.traceMonitor(new OZMonitorLogTargetImpl(requestContext,
                    "end", endTime, free, total));
        }


        // mail send
        if (OZLogManager.getInstance().getMailActive()) {

            // Any exception in filtering or sending is caught below and only warned, so a mail
            // failure never fails the request.
            try {
                // nothing to do with service status 9001.
                if (9001 == requestContext.getServiceStatus()) {
                    // Status 9001 skips mail entirely; since mail is the last step, nothing else
                    // is skipped.
                    return;
                }

                // get send mail filter by service code
                String mailFilterType = OZLogManager.getInstance().getMailFilterType();  // positive or negative
                // With filter codes 100 and 200 and a request code of 200, positive mode sends the
                // mail and negative mode does not; for code 300 it is the other way round.
                int[] mailFilterServiceCode = OZLogManager.getInstance().getMailFilterServiceCode();

                // Positive mode sends mail only for listed service codes. Any other filter type,
                // null included, falls to negative mode, which sends for every code not listed.
                if ("positive".equalsIgnoreCase(mailFilterType)) {
                    // An empty positive list matches nothing, so no mail is sent.
                    if (mailFilterServiceCode.length == 0) {
                        // no-filter. do not send.
                        return;
                    }

                    boolean found = false;
                    // A linear scan with an early exit; duplicate codes in the list have no
                    // effect.
                    for (int i = 0; i < mailFilterServiceCode.length; i++) {
                        if (mailFilterServiceCode[i] == requestContext.getServiceCode()) {
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        sendErrorMail(requestContext, mailBody);
                    } else {
                        // nothing to do
                    }
                } else {  // negative

                    // An empty negative list excludes nothing, so every request that gets this far
                    // is mailed.
                    if (mailFilterServiceCode.length == 0) {
                        // no-filter. send always.
                        sendErrorMail(requestContext, mailBody);
                        return;
                    }

                    boolean found = false;
                    for (int i = 0; i < mailFilterServiceCode.length; i++) {
                        if (mailFilterServiceCode[i] == requestContext.getServiceCode()) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        sendErrorMail(requestContext, mailBody);
                    } else {
                        // eq? then, nothing to do
                    }
                }

            } catch (Exception e) {
                // send mail failed.
                cat.warn(e.getMessage(), e);
            }
        }
    }

    /**
     * All request threads share one SimpleDateFormat, which is not thread-safe, so each format
     * call holds its monitor.
     */
    private String formatTime(long time) {
        synchronized (dateFormat) {
            return dateFormat.format(new Date(time));
        }
    }

    /**
     * Does nothing when the context has no recent-log snapshot, for example when mail was inactive
     * at start or fetching the snapshot failed. Otherwise it fetches the log bytes written since
     * the snapshot's time and offset. Those bytes, the error message, and the error message
     * followed by the mail body go to OZErrorSendMail on a new thread.
     */
    private void sendErrorMail(RequestContext requestContext, String mailBody) throws ManagerException {
        RecentLogData rd = requestContext.getRecentLogData();
        if (rd != null) {
            long startTime = rd.getLastSentTime();
            int offset = rd.getOffset();

            // get recent logs
            RecentLogData rdNew =
                    OZLogManager.getInstance().getRecentLogs(startTime, offset, false);

            // error mail send - in background.
            Thread autoMailThread = new Thread(
                    new OZErrorSendMail(rdNew.getByteArray(), requestContext.getErrorMsg(),
                            requestContext.getErrorMsg() + "\r\n\r\n\r\n" + mailBody, false)
            );
            // Started without joining, so the request thread returns before the mail is sent.
            autoMailThread.start();
        }
    }


    /**
     * configuration properties container
     */
    private SortProperties properties = null;

    /**
     * Retriving monitor log file properties, and logging.
     */
    public void loadConfiguration()
            throws ManagerException {

        // local value
        String field = "MONITOR";


        // The clone is taken before $OZ_HOME expansion and before the Active check, so
        // getProperties returns the values as written in the file even when monitoring is
        // disabled.
        SortProperties prop = loadProperties();
        try {
            this.properties = prop.clone();
        } catch (CloneNotSupportedException e) {
            // ignored; the previous copy is kept.
        }
        // Only this expanded copy drives the logger setup below.
        prop = expandOZHome(prop);

        // if active is true, follow the strcutres.
        if (prop.getProperty(field + ".Active") != null &&
                prop.getProperty(field + ".Active").compareToIgnoreCase("false") == 0) {

            // A case-insensitive Active=false returns before any logger work; a logger from an
            // earlier load stays in place, but active=false stops recordStart and recordEnd from
            // writing to it.
            cat.info("Disable logging service transaction monitor");
            active = false;
            return;
        }


        // multi instance setting
        boolean isMultiInstanceReady = isMultiInstanceReady(prop);
        // Either an instance subdirectory name or an empty string; resolveLogPath inserts it in
        // front of the log file name.
        String path = resolveInstancePath(isMultiInstanceReady);


        // Set Monitoring logging

        String rollingType = OZLogManager.getRollingType();
        // Rolling type, date pattern and history count come from the main log manager, not from
        // this file; only the external branch lets MONITOR.DatePattern override the pattern.
        String dateFormat = OZLogManager.getDatePattern();
        int maxHistory = OZLogManager.getMaxHistory();

        // if system builtin logging
        if (OZLogManager.isBuiltinLogging()) {

            // Built-in logging branch: a missing File key falls back to monitor.log in the working
            // directory, still placed under the instance subdirectory.
            if (prop.getProperty(field + ".File") == null) {  // file is null

                // if file is null, then print msg & use default value.

                cat.debug("Error! " + field + ".File item is null!" +
                        " please check the monitor.properties file");

                String tempFileName = resolveLogPath(path, new File("").getAbsolutePath() + "/monitor.log");
                cat.debug("redirection monitor message to " + tempFileName);
                File tempFile = new File(tempFileName);
                File dfilePath = tempFile.getParentFile();
                // Creates the parent directory; the result of mkdirs is not checked in this case.
                if (!dfilePath.exists()) {
                    dfilePath.mkdirs();
                }

                // set log file name
                mntrFileName = tempFileName;

            } else {

                // The configured name, with the instance subdirectory inserted before its file
                // name.
                String tempFileName = resolveLogPath(path, prop.getProperty(field + ".File"));

                File tempFile = new File(tempFileName);
                File dfilePath = tempFile.getParentFile();

                // if the directory can't be created, use the default file.
                if (dfilePath != null && !dfilePath.exists() && false == dfilePath.mkdirs()) {
                    // This fallback is the working directory's monitor.log with no instance
                    // subdirectory, and it is used when the parent directory is missing and cannot
                    // be created.
                    tempFileName = new File("").getAbsolutePath() + "/monitor.log";
                    cat.debug("File path is illegal. Applying default value");
                }

                // set log file name
                mntrFileName = PathProperties.getInstance().replaceOZHOME(tempFileName);

            }


            // MaxBackupIndex defaults to 5; a non-numeric value makes parseInt throw
            // NumberFormatException, which is not caught and leaves loadConfiguration partway
            // through.
            int iMaxFileBackUp = 5;
            if (prop.getProperty(field + ".MaxBackupIndex") != null) {
                iMaxFileBackUp = Integer.parseInt(prop.getProperty(field + ".MaxBackupIndex"));
            }


            // The size text is parsed by StringUtil2, with 10MB as the fallback text.
            int iMaxFileSize = StringUtil2.parseSize(prop.getProperty(field + ".MaxFileSize"), "10MB");

            // Defaults to true when absent; any value other than a case-insensitive true turns
            // flushing off.
            boolean iImmediateFlush = true;
            if (prop.getProperty(field + ".ImmediateFlush") != null) {
                iImmediateFlush = prop.getProperty(field + ".ImmediateFlush").equalsIgnoreCase("true");
            }

            // Defaults to false when absent; only a case-insensitive true enables appending.
            boolean iIsAppend = false;
            if (prop.getProperty(field + ".Append") != null) {
                iIsAppend = prop.getProperty(field + ".Append").equalsIgnoreCase("true");
            }

            // Only a case-insensitive true activates writing; a missing or any other value still
            // builds the logger below, but recordStart and recordEnd will not use it.
            if ("true".equalsIgnoreCase(prop.getProperty(field + ".Active"))) {
                active = true;
            } else {
                active = false;
            }

            // A fresh built-in logger is created on every load and replaces the field.
            cat_monitor = BuiltinLog.create();

            // A case-insensitive DailyRollingFile selects date-based rolling with the shared
            // pattern and history; any other value selects size-based rolling with the backup
            // count and maximum size.
            if (rollingType.equalsIgnoreCase("DailyRollingFile")) {
                try {
                    ((BuiltinLog) cat_monitor).setDailyRollingFile(mntrFileName, iIsAppend, dateFormat, iImmediateFlush, maxHistory);
                } catch (UnsupportedEncodingException e) {
                    // Only the message of the encoding error is kept in the ManagerException.
                    throw new ManagerException("UnsupportedEncodingException..." + e.getMessage());
                }
            } else {
                ((BuiltinLog) cat_monitor).setRollingFile(mntrFileName, iIsAppend, iMaxFileBackUp, iMaxFileSize, iImmediateFlush);
            }


            // User defined logging appender
            boolean iUserAppendActive = false;
            // The user appender is added only when USER_APPENDER is a case-insensitive true.
            if (prop.getProperty(field + ".USER_APPENDER") != null) {
                iUserAppendActive = prop.getProperty(field + ".USER_APPENDER").equalsIgnoreCase("true");
            }


            if (iUserAppendActive) {

                // The whole property set is passed so the user appender can read its own keys; a
                // failure is only warned, so the file logging set up above keeps working.
                String userAppenderClassName = prop.getProperty(field + ".USER_CLASSNAME");
                if (userAppenderClassName != null && !"".equals(userAppenderClassName)) {
                    try {
                        ((BuiltinLog) cat_monitor).addUserAppender(userAppenderClassName, prop);
                        cat.debug("User Defined Monitor Logging Appender success.");
                    } catch (Exception e) {
                        cat.warn("User Defined Monitor Logging Appender error : "+ e.getLocalizedMessage(), e);
                    }
                }
            }


            // external logging system
        } else {

            try {
                // External logging branch: the sfw_monitor category is reused across loads, and
                // any Throwable while obtaining it becomes a ManagerException with only its
                // message.
                cat_monitor = (OZLog) OZServerSystem.getCategory("sfw_monitor");
            } catch (Throwable t) {
                throw new ManagerException(t.getMessage());
            }

            // Removing all appenders first keeps a reload from stacking a second appender, which
            // would write every line twice.
            if (cat_monitor != null) {
                // Remove all appenders for relaoding monitoring log
                cat_monitor.removeAllAppenders();
            }

            // Create Appender
            OZAppenderSuper ap_monitor = null;

            if (rollingType.equalsIgnoreCase("DailyRollingFile")) {
                try {
                    // Three candidate appender class names are passed for the daily-rolling case;
                    // any Throwable becomes a ManagerException.
                    ap_monitor = (OZAppenderSuper) OZServerSystem.getAppender(
                            "com.forcs.log4oz.ver2.OZDailyRollingFileAppender",
                            "com.forcs.log4oz.OZDailyRollingFileAppender",
                            "com.forcs.logback.OZDailyRollingFileAppender");
                } catch (Throwable t) {
                    throw new ManagerException(t.getMessage());
                }
            } else {
                try {
                    ap_monitor = (OZAppenderSuper) OZServerSystem.getAppender(
                            "com.forcs.log4oz.ver2.OZRollingFileAppender",
                            "com.forcs.log4oz.OZRollingFileAppender",
                            "com.forcs.logback.OZRollingFileAppender");
                } catch (Throwable t) {
                    throw new ManagerException(t.getMessage());
                }
            }

            // The %m layout writes only the message, so the tab-separated line with its own
            // trailing newline is the whole record.
            ap_monitor.setLayout("%m");

            // File Name
            if (prop.getProperty(field + ".File") == null) {

                // if file is null, then print msg & use default value.

                cat.debug("Error! " + field + ".File item is null!" +
                        " please check the monitor.properties file");

                // The same default as in the built-in branch: monitor.log in the working directory
                // under the instance subdirectory.
                String tempFileName = resolveLogPath(path, new File("").getAbsolutePath() + "/monitor.log");
                cat.debug("redirection monitor message to " + tempFileName);
                File tempFile = new File(tempFileName);
                File dfilePath = tempFile.getParentFile();
                if (!dfilePath.exists()) {
                    dfilePath.mkdirs();
                }

                // The file is set through the interface matching the rolling type chosen above.
                if (rollingType.equalsIgnoreCase("DailyRollingFile")) {
                    ((IDailyRollingFileAppender) ap_monitor).setFile(tempFileName);
                } else {
                    ((IRollingFileAppender) ap_monitor).setFile(tempFileName);
                }

            } else {
                // The configured name with the instance subdirectory inserted; here the result of
                // mkdirs is not checked.
                String tempFileName = resolveLogPath(path, prop.getProperty(field + ".File"));

                File tempFile = new File(tempFileName);
                File dfilePath = tempFile.getParentFile();
                if (dfilePath != null && !dfilePath.exists()) {
                    dfilePath.mkdirs();
                }

                // if File path is invalid, do same as above.
                if (dfilePath == null) {
                    // A name with no parent directory is replaced by the default monitor.log, here
                    // including the instance subdirectory.
                    tempFileName = resolveLogPath(path, new File("").getAbsolutePath() + "/monitor.log");
                    cat.debug("File path is illegal. Applying default value");
                }
                // The appender is named MONITOR only when a File key is configured.
                ap_monitor.setName(field);
                if (rollingType.equalsIgnoreCase("DailyRollingFile")) {
                    ((IDailyRollingFileAppender) ap_monitor).setFile(tempFileName);
                } else {
                    ((IRollingFileAppender) ap_monitor).setFile(tempFileName);
                }
                // mntrFileName is assigned only in this case; when File is missing in the external
                // branch it keeps its earlier value (empty at first), and getLogFiles then returns
                // an empty array.
                mntrFileName = PathProperties.getInstance().replaceOZHOME(tempFileName);
            }

            // set properties
            if (ap_monitor instanceof IDailyRollingFileAppender) {
                ((IDailyRollingFileAppender) ap_monitor).setMaxHistory(maxHistory);

                ((IDailyRollingFileAppender) ap_monitor).setDatePattern(dateFormat);  // rolling date format.

                // A MONITOR.DatePattern key overrides the shared pattern; a quoted '.' is prefixed
                // when missing, so yyyy-MM-dd becomes '.'yyyy-MM-dd before OZLogManager converts
                // it.
                if (prop.getProperty(field + ".DatePattern") != null) {
                    String pattern = prop.getProperty(field + ".DatePattern", "yyyy-MM-dd");
                    if (!pattern.startsWith("'.'")) {
                        pattern = "'.'" + pattern;
                    }

                    String convertedPattern = OZLogManager.getDatePatternFlag(pattern);
                    ((IDailyRollingFileAppender) ap_monitor).setDatePattern(convertedPattern);  // rolling date format.
                }


                // ImmediateFlush is applied only when the key is present; otherwise the appender
                // keeps its own default.
                if (prop.getProperty(field + ".ImmediateFlush") != null) {
                    ((IDailyRollingFileAppender) ap_monitor).setImmediateFlush(prop.getProperty(field + ".ImmediateFlush").equalsIgnoreCase("true"));
                }
            } else {
                // A non-numeric MaxBackupIndex makes parseInt throw NumberFormatException out of
                // this method.
                if (prop.getProperty(field + ".MaxBackupIndex") != null) {
                    ((IRollingFileAppender) ap_monitor).setMaxBackupIndex(Integer.parseInt(prop.getProperty(field + ".MaxBackupIndex")));
                }

                if (prop.getProperty(field + ".MaxFileSize") != null) {
                    // The parsed size in bytes is handed to the appender as a decimal string.
                    int iSize = StringUtil2.parseSize(prop.getProperty(field + ".MaxFileSize"), "10MB");
                    ((IRollingFileAppender) ap_monitor).setMaxFileSize(String.valueOf(iSize));
                }

                if (prop.getProperty(field + ".ImmediateFlush") != null) {
                    ((IRollingFileAppender) ap_monitor).setImmediateFlush(prop.getProperty(field + ".ImmediateFlush").equalsIgnoreCase("true"));
                }

                if (prop.getProperty(field + ".Append") != null) {
                    ((IRollingFileAppender) ap_monitor).setAppend(prop.getProperty(field + ".Append").equalsIgnoreCase("true"));
                }
            }
            // Called after every setter, so the appender starts with the final file name and
            // options.
            ap_monitor.activateOptions();


            // Add Performance Logger category
            cat_monitor.setPriority("INFO");

            // The appender is attached only when Active is true; otherwise the category is left
            // with no appenders, since all were removed above.
            if ("true".equalsIgnoreCase(prop.getProperty(field + ".Active"))) {
                ((ICategory) cat_monitor).addAppender(ap_monitor);
                active = true;
            } else {
                active = false;
            }

        }

        // setting time log's format
        String format = prop.getProperty(field + ".TimePattern");
        // Applies to both branches; without a TimePattern key the formatter keeps the pattern from
        // its last load, or the default millisecond pattern. An invalid pattern makes applyPattern
        // throw IllegalArgumentException.
        if (format != null && !"".equals(format)) {
            this.dateFormat.applyPattern(format);

            cat.debug("monitor log time pattern : " + format);
        }

    }


    /**
     * Besides returning a result, this sets the static instance settings. The result is true only
     * when MultiInstance is true and either a system-property key is given or both WASName and
     * WASVersion are non-empty. For example, MultiInstance=true with no key, WASName set and
     * WASVersion empty gives false.
     */
    private boolean isMultiInstanceReady(SortProperties prop) {
        String isMultiInstance = prop.getProperty("MultiInstance", "false");
        setWasName(prop.getProperty("WASName", ""));
        setWasVersion(prop.getProperty("WASVersion", ""));

        multiInstance = isMultiInstance.equalsIgnoreCase("true");

        setInstanceNameKey(prop.getProperty("InstanceName_SystemPropertyKey", ""));

        if (multiInstance) {
            if (!StringUtil2.isEmpty(instanceNameKey)) {
                return true;
            } else {
                if (wasName.equals("") || wasVersion.equals("")) {
                    return false;
                } else {
                    return true;
                }
            }
        } else {
            // not use multi instacne mode
            return false;
        }
    }


    /**
     * Returns the instance subdirectory name. It returns an empty string when multi-instance is
     * not ready or cannot be resolved. With a key set, it returns the value of that system
     * property, or an empty string when it is unset. The error below is logged whenever
     * multi-instance is on and the key or its value is empty, including when WAS name and version
     * will still be used.
     */
    private String resolveInstancePath(boolean isMultiInstanceReady) {
        if (multiInstance) {
            if (StringUtil2.isEmpty(instanceNameKey) ||
                    "".equals(System.getProperty(instanceNameKey, ""))) {
                cat.error("Multi instance monitor logging service failed : System Property value is null or empty.");
            }
        }

        if (!isMultiInstanceReady) {
            return "";
        }

        if (StringUtil2.isEmpty(instanceNameKey)) {
            // use auto support was agent
            LogAgent agent = LogAgentFactory.create(wasName, wasVersion);

            cat.debug("Current system is MuiltInstance Monitoring System");
            // A null agent type means LogAgentFactory has no agent for this WAS name and version,
            // so no subdirectory is used.
            if (agent.getAgentType() == null) {
                cat.debug("NOT SUPPORT MultiInstance Monitor : " + wasName + "_" + wasVersion);
                cat.debug("This WAS Agent System does not support MuiltInstance Monitor.");
                return "";
            }

            // A null or empty instance name also falls back to an empty path; only a non-empty
            // name becomes the subdirectory.
            String name = agent.getInstanceName();

            if (name == null) {
                cat.debug("This " + wasName + "_" + wasVersion + " does not support MuiltInstance Monitor.");
                cat.debug("WARNING : " + wasName + "_" + wasVersion + " INSTANCE PROPERTY SETTING.");
                return "";   // default.
            } else if (name.equals("")) {
                cat.debug("This " + wasName + "_" + wasVersion + " does not support MuiltInstance Monitor.");
                return "";  // default name.
            } else {
                cat.debug("This " + wasName + "_" + wasVersion + " does support MuiltInstance Monitor.");
                return name;
            }
        } else {
            // use the configured system property's value
            return System.getProperty(instanceNameKey, "");
        }
    }


    /**
     * Inserts path as a directory just before the file name of the normalized name; if
     * normalization yields /logs/monitor.log, path node1 gives /logs/node1/monitor.log. An empty
     * path returns the normalized name unchanged. A name without any slash makes substring(0, -1)
     * throw StringIndexOutOfBoundsException when path is non-empty.
     */
    private String resolveLogPath(String path, String defFileName) {
        String convertedFileName = PathNormalizer.normalize(defFileName);

        if (!path.equals("")) {
            int lastIndex = convertedFileName.lastIndexOf("/");
            String fileName = convertedFileName.substring(lastIndex + 1);
            String path_1 = convertedFileName.substring(0, lastIndex);

            convertedFileName = path_1 + "/" + path + "/" + fileName;
        }

        return convertedFileName;
    }


    /**
     * Load each current-log-file's configure property file.
     */
    private SortProperties loadProperties()
            throws ManagerException {
        FileInputStream fis = null;
        try {

            SortProperties prop = new SortProperties();
            // In bare standalone mode a missing file is not an error; a single
            // MONITOR.Active=false line is loaded instead, so monitoring starts disabled.
            if (OZServer.isBareStandAlone && !new File(configFileName).exists()) {
                prop.load(new BufferedReader(new StringReader("MONITOR.Active=false\n")));
            } else {
                // The chosen file name is printed to standard output.
                System.out.println(" use '" + configFileName + "' as log.properites");
                fis = new FileInputStream(configFileName);
                // Any IOException here, including a missing file, is logged and rethrown as
                // ManagerException 10401004.
                prop.load(fis);
            }
            return prop;

        } catch (IOException e) {
            File ozHome = new File(".");
            String errorMsg = "oz currnet path: " + ozHome.getAbsolutePath() +
                    " [File Name : " + configFileName + "] I/O Error. Fail to read this configuration file.";
            cat.error(errorMsg, e);
            throw new ManagerException(10401004, "Monitor Log Manager",
                    errorMsg, e);
        } finally {
            try {
                if (fis != null) {
                    // The stream is closed on both the success and the failure path; a close
                    // failure is only logged.
                    fis.close();
                }
            } catch (IOException ioe) {
                cat.error("Can't close OZLogManager configure file");
            }
        }
    }


    /**
     * save configuration parameters into current log property file
     *
     * @param prop
     */
    public void saveProperties(Properties prop)
            throws ManagerException {
        // Overwrites the configuration file with a header and one key=value line per entry, in the
        // Properties enumeration order. Values are written as-is, without the escaping
        // Properties.store would add, and every key must be a String or the cast throws
        // ClassCastException.
        String convertedFileName = this.configFileName;

        cat.info("Start save properties...");

        FileOutputStream fos = null;
        PrintWriter writer = null;
        try {
            // Only FileNotFoundException is mapped to a ManagerException; PrintWriter reports
            // later write errors through checkError rather than by throwing.
            fos = new FileOutputStream(convertedFileName, false);
            writer = new PrintWriter(new OutputStreamWriter(fos));

            writer.println("###");
            writer.println("###    configuraion of OZ Trasaction Monotior log");
            // The timestamp uses Date.toString in the JVM's default time zone.
            writer.println("###    Last Modified : " + new Date());
            writer.println("###");
            writer.println();

            Enumeration enumeration = prop.keys();
            String key = null;
            while (enumeration.hasMoreElements()) {
                key = (String) enumeration.nextElement();
                writer.println(key + "=" + prop.getProperty(key));
            }
            writer.println();
            writer.println("###    End.");
            writer.flush();

            cat.info("End save properties.");
        } catch (FileNotFoundException fie) {
            throw new ManagerException(10401003, "MONITOR", "Fail to find monitory configuration file. " + fie.getMessage());
        } finally {
            if (writer != null) {
                // Closing the PrintWriter also closes the wrapped FileOutputStream.
                writer.close();
            }
        }
    }


    /**
     * Return monitor log file name
     *
     * @return String
     */
    public String getMntrFileName() {
        return this.mntrFileName;
    }


    /**
     * Return names of the monitor log files
     */
    public String[] getLogFileNames() {
        // Passes 0 as the time filter, so the names are those of the same files getLogFile and
        // downloadLogFile search.
        File[] logFiles = getLogFiles(0L);
        String[] logFileNames = new String[logFiles.length];
        for (int i = 0; i < logFileNames.length; i++) {
            logFileNames[i] = logFiles[i].getName();
        }
        cat.debug("Getting log file list.");
        return logFileNames;
    }

    /**
     * Lists entries in the monitor file's directory accepted by PrefixedFileFilter, built from the
     * monitor file's name and lastModified. An empty monitor file name gives an empty array, and
     * so does a null from listFiles, which happens when the directory is missing or cannot be
     * read.
     */
    public File[] getLogFiles(long lastModified) {
        String mntrFileName = getMntrFileName();
        if (mntrFileName == null || mntrFileName.length() == 0) {
            return new File[0];
        }
        File mntrFile = new File(mntrFileName);
        File path = new File(mntrFile.getParent());
        File[] files = path.listFiles(new PrefixedFileFilter(mntrFile.getName(), lastModified));
        if (files == null) {
            files = new File[0];
        }
        return files;
    }

    /**
     * Sort files.
     *
     * @param files      unsorted file array
     * @param modifiedOn modified order
     * @return File[] sorted file array
     */
    private final File[] sortFilesByModified(File[] files, boolean modifiedOn) {
        // An in-place bubble sort that returns the same array. With true the order is oldest first
        // and with false newest first; for modification times 30, 10 and 20, true yields 10, 20,
        // 30. Swaps happen only on a strict difference, so files with equal times keep their
        // order.
        if (null == files) {
            throw new IllegalArgumentException("argument must not be null");
        }
        if (files.length < 2) {
            return files;
        }

        for (int i = 0; i < (files.length - 1); i++) {
            // loop times for bubble sort
            for (int n = 0; n < (files.length - 1 - i); n++) {
                File file1 = files[n];
                File file2 = files[n + 1];

                boolean result;
                if (true == modifiedOn) {
                    result = (file1.lastModified() > file2.lastModified());
                } else {
                    result = (file1.lastModified() < file2.lastModified());
                }

                if (true == result) {
                    // switching two files
                    files[n] = file2;
                    files[n + 1] = file1;
                }
            }
        }
        return files;
    }

    /**
     * Download a monitor log file compressed with GZIP.
     *
     * @param name file name
     * @return byte[] file contents
     */
    public final byte[] downloadLogFile(String name) throws ManagerException {

        // The name is matched case-insensitively only against listed monitor files, so a name
        // outside that listing is rejected with 10501005.
        File[] files = this.getLogFiles(0L);

        File file = null;
        for (int i = 0; i < files.length; i++) {
            if (0 == files[i].getName().compareToIgnoreCase(name)) {
                file = files[i];
                break;
            }
        }
        if (null == file) {
            String errorMsg = "Requested file is not log file. - " + name;
            cat.error(errorMsg);
            throw new ManagerException(10501005, "Monitor Log Manager", errorMsg);
        }

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The GZIP stream must be closed before toByteArray so the compressed trailer is
            // written into the buffer.
            GZIPOutputStream gos = new GZIPOutputStream(baos);
            // copyLogContent returns a partial count on a read error instead of throwing, so the
            // download can be shorter than the file without an exception.
            copyLogContent(file, gos, 0);
            gos.close();
            cat.debug("Sending log file. - " + name);

            return baos.toByteArray();

        } catch (Exception e) {
            String errorMsg = "Error occurred during retreiving log file. - " + name;
            cat.error(errorMsg);
            throw new ManagerException(10501004, "Monitor Log Manager",
                    errorMsg, e);
        }
    }


    /**
     * Return monitor log file
     *
     * @param name file name
     * @return File
     */
    public final File getLogFile(String name) throws ManagerException {

        // The same case-insensitive lookup as downloadLogFile, returning the File instead of its
        // contents.
        File[] files = this.getLogFiles(0L);

        File file = null;
        for (int i = 0; i < files.length; i++) {
            if (0 == files[i].getName().compareToIgnoreCase(name)) {
                file = files[i];
                break;
            }
        }
        if (null == file) {
            String errorMsg = "Requested file is not log file. - " + name;
            cat.error(errorMsg);
            throw new ManagerException(10501005, "Monitor Log Manager", errorMsg);
        }

        return file;
    }


    /**
     * Return recent log data java class.
     *
     * @param lastModified
     * @param pointer
     * @return RecentLogData
     * @throws ManagerException
     */
    public final RecentLogData getRecentLogs2(long lastModified, int pointer, boolean debugged)
            throws ManagerException {
        // This local logger shadows the static one within this method.
        OZLog cat = new NamedLog(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Log-Manager");

        if (debugged) {
            cat.debug("Real-time Monitor log request[" + lastModified + ","
                    + pointer + "]");
        }

        RecentLogData recentLogData = new RecentLogData();

        File[] filteredFiles = getLogFiles(lastModified);

        // An empty listing for the given time filter is reported as an error rather than returned
        // as empty data.
        if (0 == filteredFiles.length) {
            String errorMsg = "There is no log file.";
            cat.error(errorMsg);
            throw new ManagerException(10501004, "Monitor Log Manager", errorMsg);
        }

        // Oldest first, so the newest file is last and the loop below appends content in time
        // order.
        filteredFiles = sortFilesByModified(filteredFiles, true);

        // The pair (-1, -1) asks for a baseline: no log content is sent, only the newest file's
        // modification time and byte size, so the next call starts at its current end.
        if (-1L == lastModified
                && -1 == pointer) {
            File lastModifiedFile = filteredFiles[filteredFiles.length - 1];
            recentLogData.setLastSentTime(lastModifiedFile.lastModified());
            // The size is counted by reading the whole file in getLogSize.
            recentLogData.setOffset(getLogSize(lastModifiedFile));
            // The greeting is encoded with the platform default charset.
            recentLogData.setByteArray("Starting real-time monitor log transfer.\n".getBytes());

        } else {

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The pointer applies only to the first, oldest file; later files are read from 0.
            // With a pointer of 500 and files A (800 bytes) then B (300 bytes), A adds 300 bytes
            // and B adds 300, ending with offset 300 and B's modification time.
            int threadStartPosition = pointer;

            for (int i = 0; i < filteredFiles.length; i++) {
                File file = filteredFiles[i];

                threadStartPosition += copyLogContent(file, baos, threadStartPosition);
                recentLogData.setOffset(threadStartPosition);
                recentLogData.setLastSentTime(file.lastModified());

                threadStartPosition = 0;
            }
            recentLogData.setByteArray(baos.toByteArray());

            if (debugged) {
                cat.debug("Sending real-time monitor log.["
                        + "time:" + recentLogData.getLastSentTime()
                        + ", offset:" + recentLogData.getOffset()
                        + ", size:" + recentLogData.getByteArray().length + "]");
            }
        }

        return recentLogData;
    }


    /**
     * Downloading Log file
     *
     * @return byte[]
     */
    public byte[] downloadMonitorLog()
            throws ManagerException {
        cat.info("Receive request to download monitor log");

        // The field starts as an empty string, not null, so an unconfigured name usually ends in
        // the missing-file ManagerException instead of this message. Only the current file is
        // returned, uncompressed; rolled backups are not included.
        if (mntrFileName == null) {
            return "There isn't log file".getBytes();
        } else {
            File mntrLogFile = new File(mntrFileName);

            // The length is read before opening and cast to int, so files over Integer.MAX_VALUE
            // bytes are truncated in the cast.
            int fileSize = (int) mntrLogFile.length();
            byte[] fileContents = new byte[fileSize];

            BufferedInputStream bis = null;
            try {
                bis = new BufferedInputStream(
                        new FileInputStream(
                                mntrLogFile));

                StreamUtil.readFully(bis, fileContents, 0, fileSize);
                return fileContents;
            } catch (FileNotFoundException fnfe) {
                throw new ManagerException(10401001, "MONITOR", "Fail to find monitor log file. " + fnfe.getMessage());
            } catch (IOException ioe) {
                throw new ManagerException(10401002, "MONITOR", "Fail to read monitor log file. " + ioe.getMessage());
            } finally {
                try {
                    if (bis != null) {
                        bis.close();
                    }
                } catch (IOException ioe) {
                }
            }
        }
    }


    /**
     * Expand $OZ_HOME to monitor log properties name & value.
     *
     * @param prop
     * @return SortProperties
     */
    private SortProperties expandOZHome(SortProperties prop) {
        // Builds a new property set in which only values pass through replaceOZHOME; names are
        // copied unchanged and entries with null values are dropped.
        SortProperties result = new SortProperties();
        Vector nameVector = prop.propertyNames();
        for (int i = 0; i < nameVector.size(); i++) {
            String propName = (String) nameVector.get(i);
            String propValue = prop.getProperty(propName);

            if (propValue != null) {
                result.put(propName, PathProperties.getInstance().replaceOZHOME(propValue));
            }
        }
        return result;
    }


    /**
     * Returnning Running Count int
     *
     * @return int - Running count
     */
    public int getRunningCount() {
        // Read under the same lock as the updates in recordStart and recordEnd, so the caller sees
        // the latest count.
        synchronized (lock) {
            return this.runningCount;
        }
    }


    /**
     * Returns the raw configuration file text read with the platform default charset; a read
     * failure is logged and thrown as ManagerException 10501001.
     */
    public String readConfiguration()
            throws ManagerException {
        int read = 0;
        StringBuffer sb = new StringBuffer();
        char[] buf = new char[64];
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(this.configFileName));
            // read returns -1 at end of stream, which ends the loop.
            while ((read = reader.read(buf)) > 0) {
                sb.append(buf, 0, read);
            }
        } catch (IOException ioe) {
            File ozHome = new File(".");
            String errorMsg = "oz current path: " + ozHome.getAbsolutePath() +
                    "[File Name: " + configFileName + "] I/O Error. " +
                    "Fail to read this configuration file.";
            new NamedLog(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Log-Manager")
                    .error(Helper.msg(10501001, errorMsg), ioe);
            throw new ManagerException(10501001,
                    "Monotir Log manager", errorMsg, ioe);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
            }
        }
        return sb.toString();
    }

    /**
     * Configuration propterties getting
     *
     * @return SortProperties, Configuration propterties getting
     */
    public SortProperties getProperties() {
        // The unexpanded clone taken at the start of the last load; it is set even when that load
        // disabled monitoring.
        return this.properties;
    }


    /**
     * Overwrite the configuration file and reload it.
     *
     * @param confText -
     */
    public void updateConfiguration(String confText)
            throws ManagerException {
        // Writes first, then reloads; if writing throws, the ManagerException propagates and
        // loadConfiguration does not run.
        cat.info("Receive request to configure");

        // overwirte text
        saveConfigText(confText);

        // load config.
        loadConfiguration();

        cat.info("End configure");
    }


    /**
     * Write the configuration text to the configuration file.
     *
     * @param confText -
     */
    private void saveConfigText(String confText)
            throws ManagerException {
        PrintWriter writer = null;
        try {
            // FileWriter truncates the file and uses the platform default charset; after opening,
            // PrintWriter does not throw on write errors, so only a failure to open reaches the
            // catch.
            writer = new PrintWriter(new BufferedWriter(new FileWriter(configFileName)));
            writer.print(confText);
        } catch (IOException ioe) {
            String errMsg = "Can't write configurations to '" + configFileName
                    + "' and not saved. But input values were reflected.";
            cat.error(Helper.msg(10501003, errMsg), ioe);
            throw new ManagerException(10501003,
                    "Monitor Log Manager", errMsg, ioe);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }


    //////////////////////////////////////////////////////////////////////////
    //
    // private methods
    //
    //////////////////////////////////////////////////////////////////////////
    private final int copyLogContent(File file, OutputStream os, long offset) {
        // Skips offset bytes, then copies the rest of the file to os and returns the count copied
        // after the offset. A missing file returns 0, an offset at or past the end copies nothing,
        // and a read error returns the bytes copied so far.
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(
                    new LineNumberInputStream(
                            new FileInputStream(file)));
        } catch (FileNotFoundException e) {
            return 0;
        }

        byte[] buffer = new byte[2048];
        int read = 0;
        int total = 0;
        try {
            bis.skip(offset);
            while ((read = bis.read(buffer)) > 0) {
                os.write(buffer, 0, read);
                total += read;
            }
        } catch (IOException ioe) {
            return total;
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException ioe) {
            }
        }
        return total;
    }

    /**
     * Counts bytes by reading the file to the end; a missing file gives 0 and a read error gives
     * the count reached so far.
     */
    private int getLogSize(File file) {
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(
                    new LineNumberInputStream(
                            new FileInputStream(file)));
        } catch (FileNotFoundException e) {
            return 0;
        }

        byte[] buffer = new byte[2048];
        int read = 0;
        int total = 0;
        try {
            while ((read = bis.read(buffer)) > 0) {
                total += read;
            }
        } catch (IOException ioe) {
            return total;
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException ioe) {
            }
        }
        return total;
    }
}
