/*
 * Serves remote requests for a report scheduler. It logs in to a framework server, reads and
 * writes the logging configuration, and streams the main and monitor log files in increments. It
 * creates, edits, lists, pauses, resumes and removes scheduled tasks, runs make, export and print
 * requests at once through a viewer process session, and reads task results back from a per-user
 * result log. The shared state is TaskManager's task vector: a Vector of per-user Vectors, each
 * holding that user's ServerInfo at index 0 and ExportConfigBase tasks after it. Methods that read
 * or change it lock the outer vector, and the ones that add or replace a task call notify.
 * Incremental log transfer needs a handshake: the client first sends (-1, -1) to get a starting
 * time and offset, then sends back the values each reply returns.
 */
package oz.scheduler.cp;

import com.forcs.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import oz.OZThreadLocal;
import oz.framework.cp.OZCPException;
import oz.framework.cp.client.OZFrameworkSchedulerAPI;
import oz.framework.log.OZLogManager;
import oz.framework.log.RecentLogData;
import oz.scheduler.DirectExportResult;
import oz.scheduler.DirectPrintResult;
import oz.scheduler.ScheduledTask;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.TaskResult;
import oz.scheduler.export.ExportConfigBase;
import oz.scheduler.export.ExportSettings;
import oz.scheduler.export.ServerInfoUtil;
import oz.scheduler.export.UserFormHdmSettings;
import oz.framework.log.LogConfigurator2;
import oz.scheduler.main.OZScheduler;
import oz.scheduler.main.PropertiesManager;
import oz.scheduler.main.TaskManager;
import oz.scheduler.thread.PeriodicCheckThread;
import oz.scheduler.thread.TaskRunner;
import oz.scheduler.thread.TaskWaitTimeoutThread;
import oz.scheduler.thread.ViewerProcessSession;
import oz.scheduler.udl.impl.OZRequestTargetImpl;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.version.OZSCHEDULERVER;
import oz.webconsole.util.CloseUtil;

public class OutterProcAPI {

    /**
     * The logger name is the version prefix plus the class name, so its level is set in the log
     * configuration with the other scheduler loggers.
     */
    private static OZLog logger = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".OutterProcAPI");               

    /** The logger for monitor */
    private static OZLog monitorLogger = OZLogManager.getLogger("scheduler_monitor");

    /**
     * Used in place of logger whenever the current thread carries a non-empty OZThreadLocal value.
     * See logInfo, logError, error and the TaskWaitTimeoutThread choice in setTaskInfo.
     */
    static final OZLog debugLogger = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + OZThreadLocal.FORCEDEBUG +"OutterProcAPI");
	
	/**
	 * The logger field is static, so each new instance sets the FORCEDEBUG priority again on the
	 * one logger that all instances share.
	 */
	public OutterProcAPI(){
		debugLogger.setPriority("FORCEDEBUG");
	}
	
    /**
     * The serial index is added to generated task file names next to the date stamp, so two
     * requests with the same report names in the same moment still get different names.
     */
    private int getSerialIndex() {
        return PropertiesManager.getSerialIndex();
    }

    /**
     * ログイン
     */
    public boolean login(ServerInfo info) throws SchedulerException {
        // A daemon server is reached by IP and port, and any other server by URL. Both sessions
        // get the same ID and password and the same false flag.
        try {
            OZFrameworkSchedulerAPI session = null;
            if (info.getIsDaemon()) {
                session = new OZFrameworkSchedulerAPI(info.getIP(), info.getPortNo(), info.getID(), info.getPWD(), false);
            } else {
                session = new OZFrameworkSchedulerAPI(info.getURL(), info.getID(), info.getPWD(), false);
            }

            // getUSL is called on the fresh session before loginToServer, so the login always runs
            // on a session that has already made this request.
            session.getUSL("", "/", null);
            boolean ok = session.loginToServer();
            if (ok) {
                // Only a successful login marks the caller as user type 'A'. A failed login leaves
                // the ServerInfo as it was and returns false.
                info.setUserType('A');
            }
            return ok;
        } catch (OZCPException ex) {
            // Keeps only the message of the framework error and sets error code 20603001, so
            // callers catch a single SchedulerException type.
            throw new SchedulerException(20603001, ex.getMessage());
        }
    }

    /**
     * ログ設定ファイルからプロパティを取得し、Propertiesオブジェクトで返す。
     */
    public SortProperties getLogConfiguration() throws SchedulerException {
        return PropertiesManager.getLogConfiguration(true);
    }

    /**
     * ログファイルを取得
     */
    public byte[] getLogFile(String fileName) throws SchedulerException {
        // Finds the requested file in the directory of the configured log appender file and
        // returns its whole content as one array.
        logger.info("Receive request to download log");

        InputStream fi = null;
        try {
            //ログファイル名取得

            int indexEx = PropertiesManager.getLogAppenderFileName().lastIndexOf('/');
            //fileNameをセット
            String resFName = PropertiesManager.getLogAppenderFileName().substring(0, indexEx + 1) + new File(fileName).getName();
            if (resFName == null) {
                return "There isn't log file".getBytes();
            }
            File logFile = new File(resFName);
            // The buffer is sized from the file length when the call is made, so bytes appended
            // after this point are not returned.
            byte[] data = new byte[(int) logFile.length()];
            //ログファイルを取得。
            fi = new BufferedInputStream(new FileInputStream(logFile));
            fi.read(data, 0, data.length);

            return data;
        } catch (IOException e) {
            // Any I/O failure, including a missing file, maps to error code 20301004. The finally
            // block then closes the stream quietly, if it was opened.
            throw new SchedulerException(20301004, e.getMessage());
        } finally {
            if (fi != null) {
                try {
                    fi.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * リアルタイムログを返す。
     * @param offset 指定されたLastModifiedTimeのファイル内にどこまでログを送信したかを保持するカウンタ。
     */
    public final RecentLogData getRecentLogs(long lastSentTime, int offset, boolean isReal) throws SchedulerException {
        // lastSentTime and offset are the values this method returned on the previous call. Files
        // from the filtered list are copied from that offset on, and the reply carries the new
        // pair for the next call.
        if (isReal) {
            logger.debug("Real-time log request[" + lastSentTime + "," + offset + "]");
        }
        RecentLogData ret = new RecentLogData();
        //ログファイル一覧取得
        File[] files = getLogFileList(lastSentTime);

        // An empty directory listing is an error, not an empty reply, so the client can tell "no
        // log files" from "no new lines".
        if (0 == files.length) {
            String msg = "There is no log file.";
            logger.error(msg);
            throw new SchedulerException(20301004, msg);
        }

        //昇順にソート
        this.sortFilesByModifiedTime(files, true);

        // Handshake case: the latest file's modified time and full length become the starting
        // point, and no old log text is sent. A real-time caller gets a banner line and any other
        // caller gets an empty array.
        if (-1l == lastSentTime && -1 == offset) {
            File latestLog = files[files.length - 1];
            ret.setLastSentTime(latestLog.lastModified());
            ret.setOffset((int) latestLog.length());

            if (isReal) {
                ret.setByteArray("Starting real-time log transfer.\n".getBytes());
            } else {
                ret.setByteArray("".getBytes());
            }
            return ret;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // The offset is used only for the oldest file in the sorted list, and it is reset to 0 so
        // each later file is copied in full. Example: file A with offset 100 yields 50 new bytes,
        // so the offset becomes 150; file B then yields 30, so the offset becomes 30 and the time
        // becomes B's. The returned pair always describes the last file copied.
        for (int i = 0; i < files.length; i++) {
            int retOff = this.copyFileFromOffset(files[i], baos, offset);
            ret.setOffset(offset + retOff);
            ret.setLastSentTime(files[i].lastModified());
            offset = 0;
        }

        ret.setByteArray(baos.toByteArray());
        if (isReal) {
            logger.debug("Sending real-time log.[time:" + ret.getLastSentTime() + ", offset:" + ret.getOffset() + ", size:" + ret.getByteArray().length + "]");
        }
        return ret;
    }

    /**
     * Same protocol as getRecentLogs, but for the monitor log files. Its offsets are counted on
     * line-end-converted bytes, so they must not be mixed with offsets from getRecentLogs.
     */
    public final RecentLogData getMonRecentLogs(long lastSentTime, int offset, boolean isReal) throws SchedulerException {
        if (isReal == true) {
            logger.debug("Real-time log request[" + lastSentTime + "," + offset + "]");
        }
        RecentLogData ret = new RecentLogData();
        //ログファイル一覧取得
        File[] files = getMonLogFileList(lastSentTime);

        if (0 == files.length) {
            String msg = "There is no log file.";
            logger.error(msg);
            throw new SchedulerException(20301004, msg);
        }

        //昇順にソート
        this.sortFilesByModifiedTime(files, true);

        // Unlike the main log, the starting offset comes from countFileBytes and not File.length,
        // because the copy below skips and counts converted bytes. The banner is sent whether or
        // not isReal is set.
        if (-1l == lastSentTime && -1 == offset) {
            File latestLog = files[files.length - 1];
            ret.setLastSentTime(latestLog.lastModified());
            ret.setOffset(this.countFileBytes(latestLog));
            ret.setByteArray("Starting real-time monitor log transfer.\n".getBytes());
            return ret;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        for (int i = 0; i < files.length; i++) {
            // Returns how many converted bytes were written past the offset, which matches the
            // unit that countFileBytes used for the handshake offset.
            int retOff = this.copyLineNumberedFileFromOffset(files[i], baos, offset);
            ret.setOffset(offset + retOff);
            ret.setLastSentTime(files[i].lastModified());
            offset = 0;
        }

        ret.setByteArray(baos.toByteArray());
        if (isReal) {
            logger.debug("Sending real-time log.[time:" + ret.getLastSentTime() + ", offset:" + ret.getOffset() + ", size:" + ret.getByteArray().length + "]");
        }
        return ret;
    }

    /**
     *
     * @param files ファイルリスト
     * @param order true: ascending order (昇順)  false: descending order (降順)
     */
    private final File[] sortFilesByModifiedTime(File[] files, boolean order) {
        // Bubble sort in place: the same array is both changed and returned. Files with equal
        // modified times are never swapped, so they keep their listing order. Example in ascending
        // order: times [30, 10, 20] become [10, 20, 30] after two passes.
        if (null == files) {
            throw new  IllegalArgumentException("argument must not be null");
        } 
        // Arrays of zero or one element are already in order and are returned untouched.
        if (files.length < 2) {
            return files;        
        }
        for (int i = 0; i < files.length - 1 ; i++) {
            for (int j = 0; j < files.length - 1 - i; j++) {
                File file0 = files[j];
                File file1 = files[j + 1];
                if (true == order) {
                    //ascending
                    if (file0.lastModified() > file1.lastModified()) {
                        files[j] = file1;
                        files[j + 1] = file0;
                    }
                } else {
                    //descending
                    if (file0.lastModified() < file1.lastModified()) {
                        files[j] = file1;
                        files[j + 1] = file0;
                    }                
                }
            }
        }

        return files;
    }

    /**
     * オフセット以降の内容をコピーし、読み込んだバイト数を返す。
     */
    private final int copyFileFromOffset(File src, OutputStream os, long offset) {
        // A file that vanished between listing and copying, for example after a log roll, counts
        // as zero bytes copied instead of failing the whole transfer.
        BufferedInputStream bis = null;
        try {
            bis  = new BufferedInputStream(new FileInputStream(src));
        } catch (FileNotFoundException e) {
            return 0;
        }
        byte[] buffer = new byte[2048];
        int len = -1;
        int copiedBytes = 0;

        try {
            // The offset is the number of bytes already sent from this file, so only bytes
            // appended since the last request are copied.
            bis.skip(offset);
            len = -1;

            // Copies in chunks of up to 2048 bytes until end of file. The count covers only the
            // bytes after the offset, and the caller adds it to that offset.
            while ((len = bis.read(buffer)) > 0) {
                os.write(buffer, 0, len);
                copiedBytes += len;
            }
        } catch (IOException e) {
            // On a read error the bytes already written to os stay there, and the partial count is
            // returned so the caller's offset still matches what was sent.
            return copiedBytes;
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
            }
        }
        return copiedBytes;

    }

    /**
     * Same as copyFileFromOffset, but the file is read through LineNumberInputStream, which turns
     * "\r\n" and "\r" into a single '\n'. Both the skip and the count therefore use converted
     * bytes: a CRLF line ending counts as one byte.
     */
    private final int copyLineNumberedFileFromOffset(File src, OutputStream os, long offset) {
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new LineNumberInputStream(new FileInputStream(src)));
        } catch (FileNotFoundException e) {
            return 0;
        }
        byte[] buffer = new byte[2048];
        int len = -1;
        int copiedBytes = 0;

        try {
            bis.skip(offset);
            len = -1;

            while ((len = bis.read(buffer)) > 0) {
                os.write(buffer, 0, len);
                copiedBytes += len;
            }
        } catch (IOException e) {
            return copiedBytes;
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
            }
        }
        return copiedBytes;
    }

    /**
     * Reads the whole file through the same LineNumberInputStream wrapping used by
     * copyLineNumberedFileFromOffset, so the count is in converted bytes and can be smaller than
     * File.length for files with CRLF endings. A missing file counts as 0.
     */
    private int countFileBytes(File src) {
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new LineNumberInputStream(new FileInputStream(src)));
        } catch (FileNotFoundException e) {
            return 0;
        }
        byte[] buffer = new byte[2048];
        int len = -1;
        int countedBytes = 0;

        try {
            len = -1;

            // Nothing is written anywhere: each chunk is only added to the total. The cost is one
            // full read of the file for every handshake.
            while ((len = bis.read(buffer)) > 0) {
                countedBytes += len;
            }
        } catch (IOException e) {
            return countedBytes;
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
            }
        }
        return countedBytes;    
    }

    /**
     * Passes 0 as the modified time to getLogFileList and returns bare file names without
     * directories. The order is whatever the directory listing gives.
     */
    public String[] getLogFileNames() throws SchedulerException {
        File[] files = getLogFileList(0);
        String[] fileNames = new String[files.length ];
        for (int i = 0; i < fileNames.length; i++) {
            fileNames[i] = files[i].getName();        
        }
        logger.debug("Getting log file list.");
        return fileNames;
    }

    /**
     * Monitor-log counterpart of getLogFileNames: same 0 time, same bare names, but taken from the
     * MONITOR.File setting.
     */
    public String[] getMonlogFileNames() throws SchedulerException {
        File[] files = getMonLogFileList(0);
        String[] fileNames = new String[files.length];
        for (int i = 0; i < fileNames.length; i++) {
            fileNames[i] = files[i].getName();        
        }
        logger.debug("Getting monitor log file list.");
        return fileNames;
    }

    /**
     * The directory and base name come from the ROLLING_FILE.File setting, so rolled backups next
     * to the active file are candidates for the filter.
     */
    public File[] getLogFileList(long modifiedTime) throws SchedulerException {
        SortProperties props = this.getLogConfiguration();
        String logfileName = props.getProperty("ROLLING_FILE.File");

        int separatorIndex = logfileName.lastIndexOf("/");
        if (logfileName.lastIndexOf("\\") != -1) {
            separatorIndex = Math.max(logfileName.lastIndexOf("/"), logfileName.lastIndexOf("\\"));
        } 

        File logfile = new File(logfileName);

        // The filter gets the base file name and the time passed in. getRecentLogs passes the
        // client's last sent time here, and the name lists pass 0.
        FilenameFilter ff = new LogFileNameFilter(this, logfile.getName(), modifiedTime);

        File dir = new File(logfile.getParent());
        File[] files = dir.listFiles(ff);
        // listFiles returns null when the directory is missing or cannot be read. Turning that
        // into an empty array sends callers to their "no log file" error instead of a
        // NullPointerException.
        if (null == files) {
            files = new File[0];
        }
        return files;
    }

    /**
     * Same listing as getLogFileList, but built from the MONITOR.File setting of the log
     * configuration.
     */
    public File[] getMonLogFileList(long modifiedTime) throws SchedulerException {
        SortProperties props = this.getLogConfiguration();
        String logfileName = props.getProperty("MONITOR.File");
        File logfile = new File(logfileName);

        FilenameFilter ff = new LogFileNameFilter(this, logfile.getName(), modifiedTime);

        File dir = new File(logfile.getParent());
        File[] files = dir.listFiles(ff);
        if (null == files) {
            files = new File[0];
        }
        return files;
    }


    /**
     * ログファイルのストリームを取得
     */
    public InputStream getLogFileStream() throws SchedulerException {
        // Returns an open stream on the current log appender file. The caller owns the stream and
        // must close it.
        logger.info("Receive request to download log");

        InputStream fi = null;

        try {
            //ログファイル名取得
            String fileName = PropertiesManager.getLogAppenderFileName();
            // With no configured file name, the caller gets a readable message as a stream instead
            // of an exception.
            if (fileName == null) {
                return new ByteArrayInputStream("There isn't log file".getBytes());
            }
            File logFile = new File(fileName);
            int length = (int) logFile.length();

            //ログファイルを取得。
            fi = new FileInputStream(logFile);

            return fi;
        } catch (IOException e) {
            // A failed open leaves the stream null, so this close only runs if an exception comes
            // after the stream was created. The error becomes code 20301004.
            if (fi != null) {
                try {
                    fi.close();
                } catch (IOException ex) {
                }
            }
            throw new SchedulerException(20301004, e.getMessage());
        }  
    }

    /**
     * プロパティからint値をゲットする。
     */
    private int getIntProperty(SortProperties props, String key, int initID) {
        // Falls back to initID when the key is missing or is not an integer, because parseInt
        // fails on null and on text alike. Example: "abc" or no entry returns initID, and "42"
        // returns 42.
        int ret = initID;
        String strValue = props.getProperty(key);
        try {
            ret = Integer.parseInt(strValue);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * ログ設定をログ設定ファイルに保存する。
     */
    public void setLogConfiguration(SortProperties props) throws SchedulerException {		
        try {
            // Every key ending in MaxBackupIndex must parse as an integer. The first bad value
            // aborts the save, carrying only the parse message and no error code, and nothing is
            // written.
            Vector v = props.propertyNames();
            for (Object aV : v) {
                String keyName = (String) aV;
                if (keyName.endsWith("MaxBackupIndex")) {
                    try {
                        Integer.parseInt(props.getProperty(keyName));
                    } catch (NumberFormatException ne) {
                        throw new SchedulerException(ne.getMessage());
                    }
                }

                // MaxHistory is kept within 0..1000 and written back into props before saving.
                // Example: "5000" becomes "1000", "-3" becomes "0", and a value that does not
                // parse becomes "0".
                if (keyName.endsWith("ROLLING_FILE.MaxHistory")) {
                    final int MAXHISTORY_LIMIT = 1000;
                    int maxHistory = getIntProperty(props, "ROLLING_FILE.MaxHistory", 0);
                    if (maxHistory > MAXHISTORY_LIMIT) {
                        maxHistory = MAXHISTORY_LIMIT;
                    }
                    if (maxHistory < 0) {
                        maxHistory = 0;
                    }
                    props.setProperty("ROLLING_FILE.MaxHistory", maxHistory + "");
                }
            
            }

            // Saves every property in props to the configured log configuration file and replaces
            // its content. I/O failures map to error code 20301005.
            String logFileName = PropertiesManager.getLogCfgFileName();
            props.save(new FileOutputStream(logFileName), "");
        } catch (IOException e) {
            throw new SchedulerException(20301005, e.getMessage());
        }
    }

    /**
     * Applies the same checks as setLogConfiguration, but writes a fixed layout by hand. Only the
     * keys listed below reach the file, in this order, and any other key in props is dropped. A
     * missing key is written with the default shown next to it.
     */
    public void setLogConfigurationEx(SortProperties props) throws SchedulerException {
        FileOutputStream fout = null;
        PrintWriter pw = null;
        try {
            Vector v = props.propertyNames();
            for (Object aV : v) {
                String keyName = (String) aV;
                if (keyName.endsWith("MaxBackupIndex")) {
                    try {
                        Integer.parseInt(props.getProperty(keyName));
                    } catch (NumberFormatException ne) {
                        throw new SchedulerException(ne.getMessage());
                    }
                }

                if (keyName.endsWith("ROLLING_FILE.MaxHistory")) {
                    final int MAXHISTORY_LIMIT = 1000;
                    int maxHistory = getIntProperty(props, "ROLLING_FILE.MaxHistory", 0);
                    if (maxHistory > MAXHISTORY_LIMIT) {
                        maxHistory = MAXHISTORY_LIMIT;
                    }
                    if (maxHistory < 0) {
                        maxHistory = 0;
                    }
                    props.setProperty("ROLLING_FILE.MaxHistory", maxHistory + "");
                }
            
            }

            String logFileName = PropertiesManager.getLogCfgFileName();

            logger.info("Start save properties...");

            fout = null;
            // The false append flag truncates the file, so an exception partway through leaves the
            // file holding only the lines written so far.
            fout = new FileOutputStream(logFileName, false);

            // OutputStreamWriter is built without a charset, so the file is written in the
            // platform default encoding.
            pw = new PrintWriter(new OutputStreamWriter(fout));
            pw.println("#-------------------------------------------");
            pw.println("# configuraion of OZ logging system");
            pw.println("#-------------------------------------------");
            pw.println("#");
            pw.println("# Set Prioritylog level");
            pw.println("#");
            pw.println("# DEBUG, INFO, ERROR");        
            pw.println("Priority=" + props.getProperty("Priority", "DEBUG"));        

            pw.println();	pw.println();
            pw.println("# Viewer Parameter Information file (.param)");
            pw.println("# value is false : leave .param files %OZScheduler_HOME%/TempRepository");
            pw.println("REMOVE_PARAM_FILE=" + props.getProperty("REMOVE_PARAM_FILE", "true"));        

            pw.println();
            pw.println("#");
            pw.println("# appender CONSOLE");
            pw.println("#");
            // CONSOLE.Active itself is never written. It only decides whether the three console
            // lines are written as settings or with a leading '#'.
            if (props.getProperty("CONSOLE.Active", "true").equalsIgnoreCase("true")) {
                pw.println("CONSOLE.Type=" + props.getProperty("CONSOLE.Type", "Stdout"));
                pw.println("CONSOLE.Layout=" + props.getProperty("CONSOLE.Layout", ""));
                pw.println("CONSOLE.Async=" + props.getProperty("CONSOLE.Async", "false"));        
            } else {
                pw.println("#CONSOLE.Type=" + props.getProperty("CONSOLE.Type", "Stdout"));
                pw.println("#CONSOLE.Layout=" + props.getProperty("CONSOLE.Layout", ""));
                pw.println("#CONSOLE.Async=" + props.getProperty("CONSOLE.Async", "false"));        
            }

            //アペンダタイプにrolling_fileアペンダを設定		
            pw.println();	pw.println();
            pw.println("#");
            pw.println("# appender ROLLING_FILE");
            pw.println("#");	
            pw.println("ROLLING_FILE.Type=" + props.getProperty("ROLLING_FILE.Type", "RollingFile"));

            // For the plain RollingFile type the date pattern is written with a leading '#'. For
            // any other type it is written as an active setting.
            if (props.getProperty("ROLLING_FILE.Type", "RollingFile").equalsIgnoreCase("RollingFile")) {
                pw.println("#ROLLING_FILE.DatePattern=" + props.getProperty("ROLLING_FILE.DatePattern", "yyyy-MM-dd"));
            } else {
                pw.println("ROLLING_FILE.DatePattern=" + props.getProperty("ROLLING_FILE.DatePattern", "yyyy-MM-dd"));
            }

            pw.println("ROLLING_FILE.Layout=" + props.getProperty("ROLLING_FILE.Layout", "%d{ISO8601} [%t] %-5p %c{1} %x - %m%n"));

            pw.println("ROLLING_FILE.File=" + props.getProperty("ROLLING_FILE.File", "%SCH_HOME%/logs/OZSchedulerMainLog.log"));

            pw.println("ROLLING_FILE.Append=" + props.getProperty("ROLLING_FILE.Append", "true"));

            pw.println("ROLLING_FILE.MaxBackupIndex=" + props.getProperty("ROLLING_FILE.MaxBackupIndex", "5"));

            pw.println("ROLLING_FILE.MaxFileSize=" + props.getProperty("ROLLING_FILE.MaxFileSize", ""));


            pw.println("ROLLING_FILE.ImmediateFlush=" + props.getProperty("ROLLING_FILE.ImmediateFlush", "true"));	

            pw.println();	pw.println();
            pw.println("#");
            pw.println("# appender Scheduler Task result  log");
            pw.println("#");
            // In RollingFile mode the result log gets size and backup limits, and its type and
            // date pattern are written with a leading '#'. In other modes only the type and date
            // pattern are written, and the size limits are left out.
            if (props.getProperty("ResultLog.RollingType", "RollingFile").equalsIgnoreCase("RollingFile")) {
                pw.println("ResultLog.MaxBackupIndex=" + props.getProperty("ResultLog.MaxBackupIndex", "3"));
                pw.println("ResultLog.MaxFileSize=" + props.getProperty("ResultLog.MaxFileSize", ""));
            
                pw.println("#ResultLog.RollingType=" + props.getProperty("ResultLog.RollingType", "DailyRollingFile"));
                pw.println("#ResultLog.DatePattern=" + props.getProperty("ResultLog.DatePattern", "yyyy-MM-dd"));
            } else {
                pw.println("ResultLog.RollingType=" + props.getProperty("ResultLog.RollingType", "RollingFile"));
                pw.println("ResultLog.DatePattern=" + props.getProperty("ResultLog.DatePattern", "yyyy-MM-dd"));
            }

            pw.println();	pw.println();
            pw.println("#");
            pw.println("# appender ROLLING_FILE");
            pw.println("#");	
            // MONITOR.File defaults to an empty value here, while getMonLogFileList reads this key
            // to find the monitor log directory.
            pw.println("MONITOR.Active=" + props.getProperty("MONITOR.Active", "true"));
            pw.println("MONITOR.File=" + props.getProperty("MONITOR.File", ""));
            pw.println("MONITOR.Append=" + props.getProperty("MONITOR.Append", "RollingFile"));
        
            pw.println("MONITOR.MaxBackupIndex=" + props.getProperty("MONITOR.MaxBackupIndex", "5"));
            pw.println("MONITOR.MaxFileSize=" + props.getProperty("MONITOR.MaxFileSize", ""));

            pw.println("MONITOR.ImmediateFlush=" + props.getProperty("MONITOR.ImmediateFlush", "true"));        
			
            pw.println("MONITOR.point=" + props.getProperty("MONITOR.point", "REQ,EXE,END"));        

            pw.println();	pw.println();
            pw.println("#");
            pw.println("# appender User Defined Log");
            pw.println("#");
            // OZ_UDL.Active is written in both branches. Only the class line changes between an
            // active setting and a line with a leading '#'.
            if (props.getProperty("OZ_UDL.Active", "false").equalsIgnoreCase("true")) {
                pw.println("OZ_UDL.Active=" + props.getProperty("OZ_UDL.Active", "false"));        
                pw.println("OZ_UDL.Class=" + props.getProperty("OZ_UDL.Class", ""));
            } else {
                pw.println("OZ_UDL.Active=" + props.getProperty("OZ_UDL.Active", "false"));
                pw.println("#OZ_UDL.Class=" + props.getProperty("OZ_UDL.Class", ""));
            }
            pw.println();
            // Flushes before the finally block closes the writer and then the file stream. Both
            // closes are quiet, so a close failure does not hide an earlier exception.
            pw.flush();		
            logger.info("End save properties.");

        } catch (IOException e) {
            throw new SchedulerException(20301005, e.getMessage());
        } finally {
            CloseUtil.closeQuietly(pw);
            CloseUtil.closeQuietly(fout);
        }
    
    }

    /**
     * <p>Create file name for scheduled task.</p>
     */
    private String buildTaskFileName(String baseDir, String dirName, String[] reportArray) {
        // Builds baseDir/dirName/ followed by the joined report names and then a suffix made of a
        // date stamp and the serial index. The report-name part is cut when the whole path would
        // exceed MAX characters.
        final int MAX = 200;

        String fullpathStr = baseDir + "/" + dirName + "/";
        DateFormat dFormat = new SimpleDateFormat("");
        String dateStr = dFormat.format(new Date());

        String serialStr = "_" + dateStr + "_" + getSerialIndex() + "";

        String forMakeFileName = TaskRunner.joinReportNames(reportArray);

        // Only the report-name part is shortened, and "~" marks the cut. Example: a 60-character
        // directory part, a 20-character suffix and 150 characters of names give 230 > 200, so the
        // names are cut to 200 - 60 - 20 = 120 characters plus "~".
        if ((fullpathStr + forMakeFileName + serialStr).length() > MAX) {
            int allowedReportNameLen = MAX - fullpathStr.length() - serialStr.length();
            forMakeFileName = forMakeFileName.substring(0, allowedReportNameLen) + "~";
        }

        String taskInfoFullPath = fullpathStr + forMakeFileName + serialStr;

        return taskInfoFullPath; 
    }


    /**
     * スケジューリング情報をファイルに格納し、メモリにロードする
     */
    public String setTaskInfo(ServerInfo info, SortProperties reportRequest, SortProperties cfgDataDelivery) throws SchedulerException {

        // 必要に応じてhdm.filenameに拡張子を付ける
        String format = cfgDataDelivery.getProperty("export.format", "");
        if (format.indexOf("") >= 0) {
            String tmp = cfgDataDelivery.getProperty("hdm.filename", "").toLowerCase();
            String ext = cfgDataDelivery.getProperty("hdm.extension", "");
        
            if (!tmp.endsWith(".csv") && !tmp.endsWith(".txt") && !tmp.endsWith("") && !tmp.endsWith("") && !tmp.endsWith("") && ext.length() > 3) {
                cfgDataDelivery.setProperty("hdm.filename", tmp + "." + ext);
            }
        }
        
        //handshaking
        if ("true".equalsIgnoreCase(reportRequest.getProperty("cfg.shell"))) {
            Vector mainV = TaskManager.getTaskVector();
            String shellTaskID = reportRequest.getProperty("cfg.task_id");
            synchronized (mainV) {
                Vector taskInfoList = findOrCreateUserTasks(mainV, info);
                int idx = taskInfoList.indexOf(ExportConfigBase.keyOf(shellTaskID), 1);
                if (idx == -1) {
                    reportRequest.put("cfg.type", "new");
                } else {
                    reportRequest.put("cfg.type", "edit");
                }
            }
        }

    
        String configType = reportRequest.getProperty("cfg.type");
        // After the handshake step, cfg.type must be present and must be "new" or "edit", compared
        // without regard to case. Anything else is rejected with error code 20101001 before any
        // task is built.
        if (configType == null) {
            String errMes = "'cfg.type' field is not found.";
            this.logError(errMes);
            throw new SchedulerException(20101001, errMes);
        } else {

            // The request target collects the export map, the config type and, once the task
            // exists, its ID. PropertiesManager.setTraceUDL receives it only after creation
            // succeeded.
            OZRequestTargetImpl target = new OZRequestTargetImpl();
            target.setExportMap(cfgDataDelivery);
        
            ExportConfigBase etc = null;

            if (configType.equalsIgnoreCase("new")) {
                target.setConfigType("new");
                etc = this.createScheduledTask(info, reportRequest, cfgDataDelivery);
            } else if (configType.equalsIgnoreCase("edit")) {
                target.setConfigType("edit");
                etc = this.modifyScheduledTask(info, reportRequest, cfgDataDelivery);
            } else {
                String errMes = "The value of 'cfg.type' field is not either 'new' or 'edit'.";
                this.logError(errMes);
                throw new SchedulerException(20101001, errMes);
            }
        
            // The accepted flag values 1, 3, 5 and 7 are exactly those with the lowest bit set, so
            // the REQ monitor line is written whenever that bit is on.
            if (LogConfigurator2.monitorPointFlags == 1 || LogConfigurator2.monitorPointFlags == 3 ||
                LogConfigurator2.monitorPointFlags == 5 || LogConfigurator2.monitorPointFlags == 7) {
                monitorLogger.info(formatMemoryLogLine(etc.getTaskID(), "REQ", this.getRunningTaskCount(), this.getNextTaskIndex()));
            }
        
            /* Immediate task with waitTimeout option */
            final int waitTimeout = StringUtil2.toInt(etc.getRequestProperties().getProperty("taskwait_timeout"), 0);
            // Only new tasks with scheduling type 0 and a positive taskwait_timeout are given a
            // wait start time and a timeout watcher. createScheduledTask has already placed them
            // in TaskManager's waiting queue instead of the user's list.
            if (waitTimeout > 0  &&  configType.equalsIgnoreCase("new")  &&  etc.getSchedulingType() == 0) {
                etc.setWaitStartTime(System.currentTimeMillis());
                // The watcher logs through debugLogger when the request thread carries a
                // thread-local value, matching the logInfo and logError routing.
                if (StringUtil2.isEmpty(OZThreadLocal.get()) == true) {
                    new TaskWaitTimeoutThread(logger, etc).start();
                } else {
                    new TaskWaitTimeoutThread(debugLogger, etc).start();
                }
            }
        
            target.setTaskID(etc.getTaskID());
            PropertiesManager.setTraceUDL(target);
        
            return etc.getTaskID();
        }
    }

    /**
     * One-based position of the next task: queued tasks plus pending tasks plus one. Example: 3
     * queued and 2 pending give 6.
     */
    private int getNextTaskIndex() {
        return OZScheduler.queue.getSize() + PeriodicCheckThread.taskCounter.getPendingCount() + 1;
    }

    private int getRunningTaskCount() {
        return PeriodicCheckThread.taskCounter.getRunningCount();
    }

    /**
     * 帳票を生成する。
     */
    public boolean makePDF(ServerInfo info, SortProperties directRequest, SortProperties formInfo) throws SchedulerException {

        // Builds the task straight from the request without saving it. A creation failure is
        // logged, then rethrown with its message only, so the original error code does not reach
        // the caller.
        ServerInfoUtil serverInfoUtil = ServerInfoUtil.getInstance();
        String errHeader = "Can't load Taskinfo. ";
        ExportConfigBase etc = null;
        try {
            etc = serverInfoUtil.createTask(info, directRequest, formInfo);
            etc.setServerInfo(info);
        } catch (SchedulerException e) {
            this.error(errHeader, e);
            throw new SchedulerException(e.getMessage());
        }

        final int repType = etc.getReportType();
        ViewerProcessSession session = new ViewerProcessSession();
        //帳票生成
        switch (repType) {
        // Report type 1 is refused here. Every other type goes through the viewer process session.
        case 1:
            throw new SchedulerException("not supported yet..");
        default:
            // アイドル時間が解除されるまで待つ
            while (PropertiesManager.getIdleTimeActive() == true) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }
            // Stamps the idle time right before starting the report, after the flag is seen to be
            // off. The same pattern is used in export, print and exortByteArray.
            PropertiesManager.setIdleTime(System.currentTimeMillis());

            session.setTaskID(etc.getTaskID());
            return session.createReport((UserFormHdmSettings) etc, directRequest, formInfo);
        }
    }

    /**
     * Immediate export: builds a task from the request, gives it a generated task info path, waits
     * for the idle flag to clear, and hands the task to a ViewerProcessSession. isbinary is passed
     * through to the session.
     */
    public DirectExportResult export(ServerInfo info, SortProperties directRequest, SortProperties forFormGen, boolean isbinary) throws SchedulerException {
        ServerInfoUtil serverInfoUtil = ServerInfoUtil.getInstance();
        String errHeader = "Can't load Taskinfo. ";
        DirectExportResult result = null;

        // 必要に応じてhdm.filenameに拡張子を付ける
        String format = forFormGen.getProperty("export.format", "");
        if (format.indexOf("") >= 0) {
            String tmp = forFormGen.getProperty("hdm.filename", "").toLowerCase();
            String ext = forFormGen.getProperty("hdm.extension", "");
        
            if (!tmp.endsWith(".csv") && !tmp.endsWith(".txt") && !tmp.endsWith("") && !tmp.endsWith("") && !tmp.endsWith("") && ext.length() > 3) {
                forFormGen.setProperty("hdm.filename", tmp + "." + ext);
            }
        }
        ExportConfigBase etc = null;
        try {
            // task_typeがAViewerTag、viewerTag以外ならviewerTagにする
            String task_type = directRequest.getProperty("task_type");
            // Any task_type other than AViewerTag or viewerTag, compared without regard to case
            // and including a missing one, is replaced by viewerTag before the task is built.
            if (task_type == null || !(task_type.equalsIgnoreCase("AViewerTag") || task_type.equalsIgnoreCase("viewerTag"))) {
                directRequest.setProperty("task_type", "viewerTag");
            }
        
            etc = serverInfoUtil.createTask(info, directRequest, forFormGen);
            etc.setServerInfo(info);

            // Report names are separated by ';'. For example "a.ozr;b.ozr" gives two entries, and
            // the generated file name is built from them.
            StringTokenizer st = new StringTokenizer(etc.getReportName(), ";");
            String[] reportArray = new String[st.countTokens()];
            int id = 0;
            while (st.hasMoreTokens()) {
                reportArray[id++] = st.nextToken();
            }

            String dirName = ServerInfoUtil.getDirName(info);
            String taskInfoFullPath = this.buildTaskFileName(PropertiesManager.getTaskInfoDir(), dirName, reportArray);

            // The path is only recorded on the task here. No registration file is written by this
            // method.
            etc.setTaskInfoFilePath(taskInfoFullPath);
        
        } catch (SchedulerException e) {
            // Errors from building the task are logged with the task-load header and rethrown with
            // their message only.
            this.error(errHeader, e);
            throw new SchedulerException(e.getMessage());
        }

        // アイドル時間が解除されるまで待つ
        while (PropertiesManager.getIdleTimeActive() == true) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }

        PropertiesManager.setIdleTime(System.currentTimeMillis());

        ViewerProcessSession session = new ViewerProcessSession(etc);
        result = session.export(isbinary);
        return result;
    }

    /**
     * 直接印刷する。
     * @return DirectPrintResult
     * @throws oz.scheduler.SchedulerException
     */
    public DirectPrintResult print(ServerInfo info, SortProperties directRequest, SortProperties forFormGen) throws SchedulerException {
        // Immediate print. It follows the same flow as export, but forces viewerTag unless the
        // type already equals viewerTag (so AViewerTag is replaced too) and clears every
        // export.format setting first.
        ServerInfoUtil serverInfoUtil = ServerInfoUtil.getInstance();
        String errHeader = "Can't load Taskinfo. ";
        ExportConfigBase etc = null;
    
        try {
            String task_type = directRequest.getProperty("task_type");
            if (task_type == null || !task_type.equalsIgnoreCase("viewerTag")) {
                directRequest.setProperty("task_type", "viewerTag");
            }
            // Any key that merely contains "export.format", such as "export.format" or
            // "x.export.format", gets an empty value before the task is built.
            Vector vKey = forFormGen.propertyNames();
            int vKeySize = vKey.size();
            String key = null;
            for (int al = 0; al < vKeySize; al++) {
                key = (String) vKey.get(al);
                int foundOne = key.indexOf("export.format");
                if (foundOne != -1) {
                    forFormGen.setProperty(key, "");
                }
            }       
        
            etc = serverInfoUtil.createTask(info, directRequest, forFormGen);
            etc.setServerInfo(info);

            StringTokenizer st = new StringTokenizer(etc.getReportName(), ";");
            String[] reportArray = new String[st.countTokens()];
            int id = 0;
            while (st.hasMoreTokens()) {
                reportArray[id++] = st.nextToken();
            }

            String dirName = ServerInfoUtil.getDirName(info);
            String taskInfoFullPath = this.buildTaskFileName(PropertiesManager.getTaskInfoDir(), dirName, reportArray);

            etc.setTaskInfoFilePath(taskInfoFullPath);
        
        } catch (SchedulerException e) {
            this.error(errHeader, e);
            throw new SchedulerException(e.getMessage());
        }

        // アイドル時間が解除されるまで待つ
        while (PropertiesManager.getIdleTimeActive() == true) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }

        PropertiesManager.setIdleTime(System.currentTimeMillis());

        // The task is passed to the session as ExportSettings, and the session's print result is
        // returned unchanged.
        ViewerProcessSession session = new ViewerProcessSession((ExportSettings) etc);
        return session.print();
    }

    /**
     * ByteArrayにして出力する
     */
    public Hashtable exortByteArray(ServerInfo info, SortProperties directRequest, SortProperties forFormGen, boolean isbinary) throws SchedulerException {
        // Same flow as export, but the session returns the exported output as a Hashtable instead
        // of a DirectExportResult.
        ServerInfoUtil serverInfoUtil = ServerInfoUtil.getInstance();
        String errHeader = "Can't load Taskinfo. ";
        Hashtable result = null;

        // 必要に応じてhdm.filenameに拡張子を付ける
        String format = forFormGen.getProperty("export.format", "");
        if (format.indexOf("") >= 0) {
            String tmp = forFormGen.getProperty("hdm.filename", "").toLowerCase();
            String ext = forFormGen.getProperty("hdm.extension", "");
        
            if (!tmp.endsWith(".csv") && !tmp.endsWith(".txt") && !tmp.endsWith("") && !tmp.endsWith("") && !tmp.endsWith("") && ext.length() > 3) {
                forFormGen.setProperty("hdm.filename", tmp + "." + ext);
            }
        }
        ExportConfigBase etc = null;
        try {
            // task_typeがAViewerTag、viewerTag以外ならviewerTagにする
            String task_type = directRequest.getProperty("task_type");
            if (task_type == null || !(task_type.equalsIgnoreCase("AViewerTag") || task_type.equalsIgnoreCase("viewerTag"))) {
                directRequest.setProperty("task_type", "viewerTag");
            }
        
            etc = serverInfoUtil.createTask(info, directRequest, forFormGen);
            etc.setServerInfo(info);

            StringTokenizer st = new StringTokenizer(etc.getReportName(), ";");
            String[] reportArray = new String[st.countTokens()];
            int id = 0;
            while (st.hasMoreTokens()) {
                reportArray[id++] = st.nextToken();
            }

            String dirName = ServerInfoUtil.getDirName(info);
            String taskInfoFullPath = this.buildTaskFileName(PropertiesManager.getTaskInfoDir(), dirName, reportArray);

            etc.setTaskInfoFilePath(taskInfoFullPath);
        
        } catch (SchedulerException e) {
            this.error(errHeader, e);
            throw new SchedulerException(e.getMessage());
        }

        // アイドル時間が解除されるまで待つ
        while (PropertiesManager.getIdleTimeActive() == true) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }

        PropertiesManager.setIdleTime(System.currentTimeMillis());

        ViewerProcessSession session = new ViewerProcessSession(etc);
        result = session.exportByteArray(isbinary);
        return result;
    }

    /**
     * スケジューリング情報をファイルに格納し、メモリにロードする
     */
    private ExportConfigBase modifyScheduledTask(ServerInfo info, SortProperties reportRequest, SortProperties cfgDataDelivery) throws SchedulerException {
        // For an edit, cfg.task_id is both the lookup key and the registration file name. The
        // replacement task is built fresh from the request and then takes the place of the stored
        // one.
        String fileName = reportRequest.getProperty("cfg.task_id");
        String errHeader = "[Task ID : " + fileName + "] Can't modify scheduled task. ";
        ExportConfigBase etc = null;

        String task_type = reportRequest.getProperty("task_type", "");

        ServerInfoUtil serverInfoUtil = ServerInfoUtil.getInstance();
        etc = serverInfoUtil.createTask(info, reportRequest, cfgDataDelivery);
        

        /* フォルダを変更されるときは、ここでフォルダを作成 */
        String dirName = ServerInfoUtil.getDirName(info);
        // The group directory name is the user directory name with the group name appended
        // directly. The invalid-character check runs only when this directory does not exist yet,
        // right before it is created.
        File cateDir = new File(PropertiesManager.getTaskInfoDir(), dirName + etc.getTaskGroupName());

        if (!cateDir.exists()) {
            if (StringUtil2.containsAny(TaskManager.invalidGroupNameChars, etc.getTaskGroupName())) {
                throw new SchedulerException(20601001, "Group names can not contain '\\, /, :, *, ?, “, <, >, |'  characters.");
            }
            boolean isDirSuc = cateDir.mkdirs();
            if (!isDirSuc) {
                throw new SchedulerException(20601001, "Failed to create the directory.");
            } else {
                this.logInfo("[Dir Name : " + etc.getTaskGroupName() + "] New directory is created.");
            }
        }


        // Task names with path or wildcard characters are refused, because they would become part
        // of file paths.
        if (StringUtil2.containsAny(TaskManager.invalidTaskNameChars, etc.getTaskName())) {
            throw new SchedulerException(20601001, "Task name can not contain '\\, /, :, *, ?, “, <, >, |'  characters.");
        }

        String taskInfoFullPath = PropertiesManager.getTaskInfoDir() + '/' + dirName + etc.getTaskGroupName() + '/' + fileName;
        etc.setTaskInfoFilePath(taskInfoFullPath);

        String reportName = "";
        Vector mainV = TaskManager.getTaskVector();
        // Lookup, checks, file write and list replacement all happen under the task vector lock,
        // so no other locked caller sees the task half replaced.
        synchronized (mainV) {
            Vector taskInfoList = findOrCreateUserTasks(mainV, info);

            int idx = taskInfoList.indexOf(ExportConfigBase.keyOf(fileName), 1);
            if (idx == -1) {
                //if the user tries to edit removed tasks
                String errMes = errHeader + "Scheduled task is not exist. ";
                this.logger.error(errMes);
                throw new SchedulerException(20101002, errMes);
            }

            ExportConfigBase ti = (ExportConfigBase) taskInfoList.elementAt(idx);

            // The stored task's current status is copied into the request as task_state before the
            // request is saved, so the rewritten file keeps it. For example, status 'P' is saved
            // as "P".
            reportRequest.put("task_state", ti.getStatus() + "");
            // A running task ('R') cannot be edited. The check uses the stored task, not the new
            // one.
            if (ti.getStatus() == 'R') {
                String errMes = errHeader + "Task is runnning.";
                this.logError(errMes);
                throw new SchedulerException(20101003, errMes);
            }
            // viewerTag、NONE以外はレポート名を変更できない
            if (!"viewerTag".equalsIgnoreCase(task_type) && !"NONE".equalsIgnoreCase(task_type)) {
                if (!etc.getReportName().equals(ti.getReportName())) {
                    String errMes = errHeader + " Report name should have been same.";
                    this.logger.error(errMes);
                    throw new SchedulerException(20101004, errMes);
                }
            }

            // 実行方式が'即時実行'に変更された場合は、登録ファイルを削除する。
            if (etc.getSchedulingType() == 0) {
                boolean delResult = etc.deleteTaskInfoFile();
                if (delResult == false) {
                    String errMes = errHeader + "Because launch type was changed to 'immediately', tried to delete scheduled task file, but failed.";
                    this.logError(errMes);
                    throw new SchedulerException(20101005, errMes);
                } else {
                    this.logInfo("[File name : " + taskInfoFullPath + "] Because launch type was changed to 'immediately', scheduled task file was deleted.");
                }
            } else {
                BufferedOutputStream bos = null;
                try {
                    // Other scheduling types overwrite the registration file with the serialized
                    // request and delivery settings before the in-memory swap. A write failure
                    // leaves the old task in the list.
                    byte[] buf = serverInfoUtil.serialize(reportRequest, cfgDataDelivery);
                    bos = new BufferedOutputStream(new FileOutputStream(taskInfoFullPath));
                    bos.write(buf);
                
                } catch (IOException ex) {
                    String errMes = errHeader + "I/O error occured. ";
                    this.error(errMes, ex);
                    throw new SchedulerException(20101006, errMes + ex.getMessage());
                } catch (Exception ex) {
                    error(ex.getMessage(), ex);
                    throw new SchedulerException(20101000, ex.getMessage());
                } finally {
                    this.closeStream(bos);
                }
            }

            // The new task takes over the last run time and status from the old one, so an edit
            // does not reset a paused task or its history.
            etc.setLastRunTimeStr(ti.getLastRunTimeStr());  // lastRun
            etc.setStatus(ti.getStatus());  // 状態を引き継ぎ



            // The old entry is removed and the new one appended at the end, so the edited task
            // moves to the end of the user's list. It shares the stored ServerInfo at index 0, not
            // the caller's object.
            taskInfoList.removeElementAt(idx);
            etc.setServerInfo((ServerInfo) taskInfoList.elementAt(0));
            taskInfoList.addElement(etc);
            this.logInfo("[Task ID : " + fileName + "] Schedling information is removed and newly created.");

            // notify waiting threads
            mainV.notify();
        }
        return etc;
    }

    /**
     * スケジューリング情報をファイルに格納し、メモリにロードする
     * @return the created ExportConfigBase object.
     * @throws oz.scheduler.SchedulerException
     */
    private ExportConfigBase createScheduledTask(ServerInfo info, SortProperties reportRequest, SortProperties cfgDataDelivery) throws SchedulerException {
        // Builds a new task, makes sure the user and group directories exist, chooses the
        // registration file path, writes the file for non-immediate tasks, then registers the task
        // under the task vector lock.
        String errHeader = "Can't create scheduled task. ";
        byte[] buf = null;

        ServerInfoUtil serverInfoUtil = ServerInfoUtil.getInstance();
        ExportConfigBase etc = serverInfoUtil.createTask(info, reportRequest, cfgDataDelivery);

        /* ユーザー名を取得し、ディレクトリを作成する。 */
        String dirName = ServerInfoUtil.getDirName(info);
        File userDir = new File(PropertiesManager.getTaskInfoDir(), dirName);

        // A failed mkdir of the user directory is not treated as an error here. A missing
        // directory shows up later, when the registration file cannot be written.
        if (!userDir.exists()) {
            boolean result = userDir.mkdir();
            if (result == true) {
                this.logInfo("[Dir Name : " + dirName + "] New directory is created.");
            } 
        }

        File cateDir = new File(PropertiesManager.getTaskInfoDir(), dirName + etc.getTaskGroupName());
        if (!cateDir.exists()) {
            if (StringUtil2.containsAny(TaskManager.invalidGroupNameChars, etc.getTaskGroupName())) {
                throw new SchedulerException(20601001, "Group names can not contain '\\, /, :, *, ?, “, <, >, |'  characters.");
            }
            boolean isDirSuc = cateDir.mkdirs();
            if (!isDirSuc) {
                throw new SchedulerException(20601001, "Failed to create the directory.");
            } else {
                this.logInfo("[Dir Name : " + etc.getTaskGroupName() + "] New directory is created.");
            }
        }

        if (StringUtil2.containsAny(TaskManager.invalidTaskNameChars, etc.getTaskName())) {
            throw new SchedulerException(20601001, "Task name can not contain '\\, /, :, *, ?, “, <, >, |'  characters.");
        }

        // cfg.shellの場合はtask IDをファイル名にする
        String taskInfoFullPath = "";
        // In shell mode the file is named by the client's task ID and placed directly under the
        // user directory, not the group directory. The ID gets the same character check as task
        // names.
        if ("true".equalsIgnoreCase(reportRequest.getProperty("cfg.shell"))) {
            String r = reportRequest.getProperty("cfg.task_id");
            if (StringUtil2.containsAny(TaskManager.invalidTaskNameChars, r)) {
                throw new SchedulerException(20601001, "Task ID can not contain '\\, /, :, *, ?, “, <, >, |'  characters.");
            }
            taskInfoFullPath = PropertiesManager.getTaskInfoDir() + '/' + dirName + '/' + r;
        } else {
            // レポート名からファイル名を生成する
            String task_type = reportRequest.getProperty("task_type");
            StringTokenizer st = null;
            if (task_type != null && task_type.equalsIgnoreCase("")) {
                st = new StringTokenizer((((UserFormHdmSettings) etc).getFormReportNames()), ";");
            } else {
                st = new StringTokenizer((etc.getReportName()), ";");
            }

            // Otherwise the name comes from the ';'-separated report names, placed in the
            // user-plus-group directory.
            String[] reportArray = new String[st.countTokens()];
            int id = 0;
            while (st.hasMoreTokens()) {
                reportArray[id++] = st.nextToken();
            }
            taskInfoFullPath = this.buildTaskFileName(PropertiesManager.getTaskInfoDir(), dirName + etc.getTaskGroupName(), reportArray);
        }

        etc.setTaskInfoFilePath(taskInfoFullPath);

        // Immediate tasks (scheduling type 0) get no registration file. They live only in memory.
        if (etc.getSchedulingType() != 0) {
            // 登録ファイル生成
            BufferedOutputStream bos = null;
            try {
                // Write failures map to error code 20101005 and are logged. Any other failure maps
                // to 20101000 and is not logged here. The stream is closed in either case.
                buf = serverInfoUtil.serialize(reportRequest, cfgDataDelivery);
                bos = new BufferedOutputStream(new FileOutputStream(taskInfoFullPath));
                bos.write(buf);
            } catch (IOException ex) {
                String errMes = errHeader + "I/O error occured. ";
                this.error(errMes, ex);
                throw new SchedulerException(20101005, errMes + ex.getMessage());
            } catch (Exception ex) {
                throw new SchedulerException(20101000, ex.getMessage());
            } finally {
                this.closeStream(bos);
            }
        } 

        /* taskScheduling type is NONE and 'taskwait_timeout' is over 0, */
        /*  put to waiting queue rather than launching directly.         */
        final int waitTimeout = StringUtil2.toInt(etc.getRequestProperties().getProperty("taskwait_timeout"), 0);


        Vector mainV = TaskManager.getTaskVector();
        // Under the lock, the task is given the stored ServerInfo at index 0 of the user's list,
        // so every task of one user shares that instance.
        synchronized (mainV) {
            Vector taskInfoList = findOrCreateUserTasks(mainV, info);

            etc.setServerInfo((ServerInfo) taskInfoList.elementAt(0));

            /* Schedule type is none */
            if (waitTimeout > 0  && etc.getSchedulingType() == 0) {
                TaskManager.addWaitingTask(etc);
            } else {
                taskInfoList.addElement(etc);
            }

            this.logInfo("[Task ID : " + etc.getTaskID() + "] Scheduled task is newly created.");

            // notify adding task
            mainV.notify();
        }
        return etc;
    }

    /**
     * ScheduledTaskの配列を返す。
     */
    public ScheduledTask[] getTaskInfoList(ServerInfo info) {
        // Returns snapshot copies of the user's tasks, so callers never hold the live
        // ExportConfigBase objects. A user with no list yet gets an empty list registered as a
        // side effect.
        Vector retv = new Vector();
        Vector mainV = TaskManager.getTaskVector();
        int taskCount = 0;
    
        int userType = 65;

        synchronized (mainV) {
            Vector taskInfoList = findOrCreateUserTasks(mainV, info);

            boolean canGetTaskList = true;
            // Starts at 1 because index 0 of every per-user list is the ServerInfo, not a task.
            for (int i = 1; i < taskInfoList.size(); i++) { 
                ExportConfigBase et = (ExportConfigBase) taskInfoList.elementAt(i);
                canGetTaskList = false;
                if (userType == 65
                    || info.getID().equals(et.getOwnerID())
                    || et.getOwnerID().equals("")) {
                    canGetTaskList = true;
                }

                if (canGetTaskList == true) {

                    ScheduledTask tInfo = new ScheduledTask();
                    tInfo.taskID = et.getTaskID();
                    tInfo.categoryName = et.getCategoryName();
                    tInfo.reportName = et.getReportName();
                    tInfo.schedulingType = et.getSchedulingType();
                    tInfo.schedulingTypeStr = et.getSchedulingTypeStr();
                    tInfo.nextRunTimeStr = et.getNextRunTimeStr();
                    tInfo.lastRunTimeStr = et.getLastRunTimeStr();
                    tInfo.status = et.getStatus();
                    tInfo.taskName = et.getTaskName();
                    tInfo.taskGroupName = et.getTaskGroupName();
                    retv.addElement(tInfo);

                    taskCount++; 
                }
            }
        }    
        // The array is sized by the counter, which grows together with retv, so copyInto fills it
        // exactly.
        ScheduledTask[] retArray = new ScheduledTask[taskCount];
        retv.copyInto(retArray);

        logger.info(retv.size() + " scheduled task(s) are returned.");
        return retArray;
    }

    /**
     * スケジュールされたタスクのプロパティを返す。
     */
    public SortProperties[] getTaskInfo(ServerInfo info, String taskInfoID) throws SchedulerException {
        // Returns two property sets read from the task's registration file: the request first,
        // then the form and delivery settings. Missing tasks fail with error code 20101002.
        String errHeader = "[Task ID : " + taskInfoID + "] Can't return scheduled task. ";
        SortProperties directRequest = null;
        Vector mainV = TaskManager.getTaskVector();
        synchronized (mainV) {
            Vector taskInfoList = findOrCreateUserTasks(mainV, info);

            int idx = taskInfoList.indexOf(ExportConfigBase.keyOf(taskInfoID), 1);
            if (idx == -1) {
                //if the user tries to edit removed tasks
                String errmes = errHeader + "Scheduled task is not exist. ";
                this.logger.error(errmes);
                throw new SchedulerException(20101002, errmes);
            }

            ExportConfigBase etc = (ExportConfigBase) taskInfoList.elementAt(idx);
            boolean canGetTaskInfo = true;

            int userType = 65;
            if (!(info.getID().equals(etc.getOwnerID())
                  || userType == 65
                  || etc.getOwnerID().equals(""))) {
                canGetTaskInfo = false;
            }

            if (canGetTaskInfo == false) {
                String errmes = "[User ID : " + info.getID() + "] Can't access scheduled task. User has no authority.";
                this.logger.error(errmes);
                throw new SchedulerException(20101012, errmes);
            }

            directRequest = new SortProperties();
            SortProperties formInfo = new SortProperties();
            // The file is read while the task vector lock is held, so the task cannot be removed
            // by another locked caller during the read.
            ServerInfoUtil.getInstance().loadTaskInfo(directRequest, formInfo, etc.getTaskInfoFilePath());
            logger.info("[Task ID : " + taskInfoID + "] Scheduled task is returned.");
            return new SortProperties[]{directRequest, formInfo};
        }
    }

    /**
     * TaskInfoオブジェクトを削除する。
     */
    public void removeTaskInfo(ServerInfo info, String taskInfoID) throws SchedulerException {
        // Removes a task from disk and memory. Missing tasks fail with error code 20101002 and
        // running tasks with 20101003.
        String errHeader = "[Task ID : " + taskInfoID + "] Can't remove scheduled task. ";
        Vector mainV = TaskManager.getTaskVector();
        synchronized (mainV) {
            Vector taskInfoList = findOrCreateUserTasks(mainV, info);

            int idx = taskInfoList.indexOf(ExportConfigBase.keyOf(taskInfoID), 1);
            if (idx == -1) {
                //if the user tries to edit removed tasks
                String errmes = errHeader + "Scheduled task is not exist.";
                this.logger.error(errmes);
                throw new SchedulerException(20101002, errmes);
            }

            ExportConfigBase etc = (ExportConfigBase) taskInfoList.elementAt(idx);
            boolean canRemoveTaskInfo = true;

            int userType = 65;
            if (!(info.getID().equals(etc.getOwnerID())
                  || userType == 65
                  || etc.getOwnerID().equals(""))) {
                canRemoveTaskInfo = false;
            }

            if (canRemoveTaskInfo == false) {
                String errmes = "[User ID : " + info.getID() + "] Can't access scheduled task. User has no authority.";
                this.logger.error(errmes);
                throw new SchedulerException(20101012, errmes);
            }

            if (etc.getStatus() == 'R') {
                String errMes = errHeader + "Task is runnning.";
                this.logger.error(errMes);
                throw new SchedulerException(20101003, errMes);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("[Task ID : " + taskInfoID + "] TaskInfo Object is deleted.");
            }
            // The registration file is deleted first, and the list entry is removed only when that
            // succeeds. A failed delete leaves the task listed and raises error code 20101011.
            boolean delResult = etc.deleteTaskInfoFile();
            if (delResult == false) {
                String errMes = errHeader + "Can't delete scheduled task file.";
                this.logger.error(errMes);
                throw new SchedulerException(20101011, errMes);
            } else {
                taskInfoList.removeElementAt(idx);
                logger.info("[Task ID : " + taskInfoID + "] By user's request, Task is deleted.");
            }		
        }
    }

    /**
     * 結果一覧を返す(期間限定)
     * <p>Returns the execution results of scheduled tasks.</p>
     * 
     * @param startDate the start of the search period.
     * @param endDate the end of the search period.
     * @param taskID task ID pattern ('*' and '?' can be used).
     * @return 結果一覧
     */
    public TaskResult[] getTaskResultList(ServerInfo info, String startDate, String endDate, String taskID) throws SchedulerException {
        // Reads the user's result.log and returns the records that pass the optional date range
        // and task ID pattern. A missing file gives an empty array with only a warning logged.
        String errHeader = "[startDate : " + startDate + ", endDate : " + endDate + ", taskID : " + taskID + "] Can't return execution results of scheduled tasks. ";
        boolean isSpecific = true;
        boolean isPeriod = true;
        int start = 0;
        int end = 99999999;
    
        // A null or blank task ID means no ID filtering. Any other value is trimmed before
        // matching.
        if (taskID == null) {
            isSpecific = false;
        } else {
            taskID = taskID.trim();
            if (taskID.equals("")) {
                isSpecific = false;
            }
        }

        // Each given date becomes an integer year*10000 + month*100 + day. The defaults 0 and
        // 99999999 stand for "no bound", and when both stay at the defaults no date filter is
        // applied at all.
        try {
            if (startDate != null && !startDate.trim().equals("")) {
                start = this.parseDateToInt(startDate);
            }
            if (endDate != null && !endDate.trim().equals("")) {
                end = this.parseDateToInt(endDate);
            }
            if (start == 0 && end == 99999999) {
                isPeriod = false;
            }
        } catch (NumberFormatException e) {
            // A non-numeric date part fails with error code 20101007 before the file is opened.
            String errmes = errHeader + "Invalid date format. ";
            this.logger.error(errmes, e);
            throw new SchedulerException(20101007, errmes + e.getMessage());
        }

        Vector v1 = new Vector();// 結果が保存されるベクター

        BufferedReader br = null;
        br = null;
        String userID = null;
        userID = info.getID();
        int userType = 65;
        String logFileName = null;
        try {
            String dirName = ServerInfoUtil.getDirName(info);
            logFileName = PropertiesManager.getTaskInfoDir() + '/' + dirName + '/' + "result.log";
            br = new BufferedReader(new FileReader(logFileName));
    
            String aLine = null;

            // Each line read here is handed to readResultRecords. A marker line makes that method
            // consume the rest of its record, and any other line is ignored.
            while ((aLine = br.readLine()) != null) {
                this.readResultRecords(br, v1, aLine, userID, taskID, isPeriod, isSpecific, start, end);
            }

            logger.info("[startDate : " + startDate + ", endDate : " + endDate + ", taskID : " + taskID + "] " + v1.size() + " task result(s) are returned.");

        } catch (FileNotFoundException e) {
            logger.warn("[File Name : " + logFileName + "] Result log file is not found...");
        }
        catch (IOException e) {
            String errmes = errHeader + "I/O error occured in reading result log data. ";
            this.logger.error(errmes, e);
            throw new SchedulerException(20101008, errmes + e.getMessage());
        } finally {
            this.closeReader(br);
        }

        // Records keep the order in which they appear in the file.
        TaskResult[] ret = new TaskResult[v1.size()];
        v1.copyInto(ret);

        return ret;
    }

    /**
     * 結果ログを一件読み込み、条件に合えばベクターに追加する。
     * 次のレコードに続く場合は再帰コールを行う。
     */
    private void readResultRecords(BufferedReader br,
                                   Vector v,
                                   String oRecord, String userID, String taskID, boolean isPeriod,
                                   boolean isSpecific, int start, int end) throws IOException {
        // A record starts with a line beginning with "######". The next line holds a date stamp in
        // its first 8 characters and the task ID from character 11 on. Then follow key=value lines
        // in a fixed order.
        int       userType = 65;
        String a = null;

        if (oRecord.startsWith("######")) {
            /* Result Log 取得 実行者チェック */
            if (userType != 65) {
                a = oRecord.trim();
                if (!(userID.regionMatches(0, a, 6, userID.length()) == true
                      || a.length() == 6)) {
                    return;
                }
            }

            // The date is compared as an integer, which works because the first 8 characters use
            // the same year-month-day number form that parseDateToInt produces.
            String a1 = br.readLine().trim();
            /* 日付チェック */
            if (isPeriod == true) {
                int logDate = Integer.parseInt(a1.substring(0, 8));
                // A record that fails a filter returns early. Its remaining lines are then read by
                // the caller's loop and ignored, because they do not start with the marker.
                if (start > logDate || logDate > end) {
                    return;
                }
            }

            /* タスクIDチェック */
            String tempTaskID = a1.substring(11);
            if (isSpecific == true) {
                if (matchWildcard(taskID, tempTaskID) == false) {
                    return;
                }
            }

            TaskResult t = new TaskResult();

            t.taskID = tempTaskID;
            t.completedTime = getValueAfterEquals(br.readLine());
            t.isSuccessful = getValueAfterEquals(br.readLine());
            t.formFileName = getValueAfterEquals(br.readLine());
            t.paramInfo = getValueAfterEquals(br.readLine());
            t.schedulingType = getValueAfterEquals(br.readLine());

            String ef = br.readLine();
            // The ExportFileList line is optional. When the line read here is not that entry, it
            // is already the error message.
            if (ef.indexOf("ExportFileList") >= 0) {
                t.exportFileList = getValueAfterEquals(ef);       
                // Error messages are stored with 0x1F separators instead of newlines, so each
                // message fits on one line. The separators are turned back into '\n' here.
                t.errorMsg = getValueAfterEquals(br.readLine()).replace('\u001f', '\n');
            } else {
                t.errorMsg = getValueAfterEquals(ef).replace('\u001f', '\n');
            }

            a = br.readLine();
            // End of file right after the error message still counts as a complete record.
            if (a == null) {
                // ファイル終端
                v.addElement(t);
                return;
            }

            // The optional line turned out to be the next record's marker. It has already been
            // consumed, so it is handled by a recursive call instead of going back to the caller's
            // loop.
            if (a.startsWith("######")) {
                // 次のレコードが始まった
                v.addElement(t);
                this.readResultRecords(br, v, a, userID, taskID, isPeriod, isSpecific, start, end);
                return;
            }

            // Records with optional fields carry category, task name and group name, in that
            // order.
            t.formCategoryName = getValueAfterEquals(a);
            t.taskName = getValueAfterEquals(br.readLine());
            t.taskGroupName = getValueAfterEquals(br.readLine());

            v.addElement(t);
        }
    }  
    
    
    /**
     * <p>Test if the given strings match the specified wildcard sequence.</p>
     *
     * @param wildcard パターン ('*'、'?'を使用可)
     * @param input 対象文字列
     * @return boolean type.
     */
    final boolean matchWildcard(String wildcard, String input) {
    
        // Dynamic-programming matcher: closure1[j] is true when the first j pattern characters can
        // match the input read so far. Each input character builds the next row in closure. '?'
        // matches any one character and '*' matches any run, including none. The comparison is
        // case-sensitive.
        boolean[]         closure            = null;
        boolean[]         closure1            = null;
        int               inputLength        = wildcard.length();
        int               numPassedClosures  = inputLength + 1;

        closure1                    = new boolean[numPassedClosures];
        closure1[0]                 = true;

        for (int i = 0; i < input.length(); i++) {
            char ci = input.charAt(i);
            closure = new boolean[numPassedClosures];
            for (int j = 0; j < wildcard.length(); j++) {
                char cj = wildcard.charAt(j);

                // This lets a '*' match nothing: position j+1 becomes reachable in the current
                // row, and since it is checked later in the same loop, several '*' in a row chain
                // together.
                if (closure1[j] && '*' == cj)
                    closure1[j + 1] = true;
                if (closure1[j] && ci == cj)
                    closure [j + 1] = true;

                if (closure1[j] && '?' == cj)
                    closure [j + 1] = true;

                // A '*' may consume the current character and stay at j, or consume it and move
                // past the star.
                if (closure1[j] && '*' == cj) {
                    closure [j    ] = true;
                    closure [j + 1] = true;
                }
            }
            closure1 = closure;
        }
        // Trailing stars can match nothing after the last input character. Example: pattern "a*"
        // with input "a" reaches position 1, and this loop makes position 2, the full pattern,
        // true.
        for (int j = 0; j < wildcard.length(); j++) {
            if (closure1[j] && '*' == wildcard.charAt(j))
                closure1[j + 1] = true;
        }
        return closure1[numPassedClosures - 1];
    }  

    /**
     * yyyy-MM-dd(yyyy/MM/dd)をyyyyMMddの整数に変換する。
     */
    private final int parseDateToInt(String date) throws NumberFormatException {
        // Splits on '-' or '/', so both separators are accepted. Each field is a plain integer, so
        // one-digit months and days work too.
        StringTokenizer st = new StringTokenizer(date, "-/");
        int retV = 0;
        retV += Integer.parseInt(st.nextToken()) * 10000;
        retV += Integer.parseInt(st.nextToken()) * 100;
        retV += Integer.parseInt(st.nextToken());
        return retV;
    }  

    /**
     * '='以降の値を返す。
     */
    private final String getValueAfterEquals(String original) {
        // 61 is the character code of '='. With no '=' present, indexOf returns -1 and the whole
        // string is returned.
        int equalPos = original.indexOf(61);
        return original.substring(equalPos + 1);  // getValueAfterEquals("=") -> "" (empty string)
    }

    public void stopScheduler(ServerInfo info, boolean isGoToDeleted) throws SchedulerException {
        boolean canRemoveTaskInfo = true;

        try{
            // 管理者アカウントが呼び出されたのか判断する。
            OZFrameworkSchedulerAPI session = null;
            if (info.getID().equals("") && info.getPWD().equals("")) {
                canRemoveTaskInfo = true;
            } else {

                if (info.getIsDaemon()) {
                    session = new OZFrameworkSchedulerAPI(info.getIP(), info.getPortNo(), info.getID(), info.getPWD(), false);
                } else {
                    session = new OZFrameworkSchedulerAPI(info.getURL(), info.getID(), info.getPWD(), false);
                }

                // When the admin check cannot be done because of a framework error, the stop is
                // refused.
                try {
                    canRemoveTaskInfo = session.checkAdmin(info.getPWD());
                } catch (OZCPException e) {
                    // 確認できない場合は許可しない
                    canRemoveTaskInfo = false;
                }
            }
        
            if (canRemoveTaskInfo == false) {
                String errmes = "Can't terminate scheduler server. User has no authority.";
                this.logger.error(errmes);
                throw new SchedulerException(errmes);
            }
        
            // Every failure, including the refusal above, is wrapped once more in a
            // SchedulerException with a generic message. Callers see the refusal reason only as
            // the cause.
            OZScheduler.stop();
        } catch (Exception ex) {
            String errmes = "Can't terminate scheduler server. ";
            this.logger.error(errmes, ex);
            throw new SchedulerException(errmes, ex);
        }
    }

    public void restartScheduler(ServerInfo info) throws SchedulerException {
        try {
            // 管理者アカウントが呼び出されたのか判断する。
            OZFrameworkSchedulerAPI session = null;
            // Restart always opens a session and asks the server to confirm administrator rights
            // with the caller's password before restarting.
            if (info.getIsDaemon()) {
                session = new OZFrameworkSchedulerAPI(info.getIP(), info.getPortNo(), info.getID(), info.getPWD(), false);
            } else {
                session = new OZFrameworkSchedulerAPI(info.getURL(), info.getID(), info.getPWD(), false);
            }

            boolean canRemoveTaskInfo = true;
            try {
                // As in stopScheduler, an admin check that fails with a framework error counts as
                // no authority.
                canRemoveTaskInfo = session.checkAdmin(info.getPWD());
            } catch (oz.framework.cp.OZCPException e) {
                // 確認できない場合は許可しない
                canRemoveTaskInfo = false;
            }
        
            if (canRemoveTaskInfo == false) {
                String errmes = "Can't restart scheduler server. User has no authority.";
                this.logger.error(errmes);
                throw new SchedulerException(errmes);
            }

            OZScheduler.restart();
        } catch (Exception ex) {
            // The failure is both printed to standard error and logged, then wrapped with a
            // generic message.
            ex.printStackTrace();
            String errmes = "Can't restart scheduler server. ";
            this.logger.error(errmes, ex);
            throw new SchedulerException(errmes, ex);
        }
    }

    /**
     * Scheduler Serverの設定プロパティを返す。
     */
    public SortProperties getSchedulerConfig(ServerInfo info) throws SchedulerException {
        // Returns whatever PropertiesManager.getProperties gives back. The ServerInfo argument is
        // not used.
        SortProperties props = PropertiesManager.getProperties();
        logger.info("Scheduler server configuration is returned.");
        return props;
    }

    public SortProperties getSVGViewerConfig() throws SchedulerException {
        SortProperties props = PropertiesManager.getProperties();
        logger.info("html5svgviewer configuration is returned.");
        return props;
    }

    /* 以下サーバー設定用メソッド実装部 */

    /**
     * Scheduler Serverの設定値を設定する。
     */
    public void setSchedulerConfig(ServerInfo info, SortProperties p) throws SchedulerException {
        try {
            // The error is logged and then rethrown as it is, so the caller sees the original
            // error code.
            PropertiesManager.setProperties(p);
            logger.info("Scheduler server configuration is changed.");
        } catch (SchedulerException ex) {
            logger.error("Can't set scheduler server configuration. : ", ex);
            throw ex;
        }
    }

    /**
     * Scheduled taskをpauseする。
     */
    public void setTaskPause(ServerInfo info, String taskID) throws SchedulerException {
        // Marks a task paused ('P') and saves the state. Missing tasks fail with error code
        // 20101002 and running tasks with 20101003.
        String errHeader = "[Task ID : " + taskID + "] Scheduled task can't be paused. ";
        Vector mainV = TaskManager.getTaskVector();
        synchronized (mainV) {
            Vector taskInfoList = findOrCreateUserTasks(mainV, info);

            int idx = taskInfoList.indexOf(ExportConfigBase.keyOf(taskID), 1);
            if (idx == -1) {
                //if the user tries to edit removed tasks
                String errmes = errHeader + "Scheduled task is not exist.";
                this.logger.error(errmes);
                throw new SchedulerException(20101002, errmes);
            }

            ExportConfigBase etc = (ExportConfigBase) taskInfoList.elementAt(idx);
            boolean canSetTaskPause = true;

            int userType = 65;
            if (!(info.getID().equals(etc.getOwnerID())
                  || userType == 65
                  || etc.getOwnerID().equals(""))) {
                canSetTaskPause = false;
            }

            if (canSetTaskPause == false) {
                String errmes = "[User ID : " + info.getID() + "] Can't access scheduled task. User has no authority.";
                this.logger.error(errmes);
                throw new SchedulerException(20101012, errmes);
            }

            // Locking the task as well keeps the running check and the status change together
            // against other code that synchronizes on the same task object.
            synchronized (etc) {	
                if (etc.getStatus() == 'R') {
                    String errMes = errHeader + "Task is runnning.";
                    this.logger.error(errMes);
                    throw new SchedulerException(20101003, errMes);
                }
                etc.setStatus('P');
                this.saveTaskState(etc, "");
            }
            logger.info("[Task ID : " + taskID + "] Scheduled task is paused.");
        }
    }

    /**
     * Scheduled task状態を登録ファイルに保存する。
     * @param etc 対象タスク
     * @param state 保存する状態
     */
    private void saveTaskState(ExportConfigBase etc, String state) throws SchedulerException{
        // Only non-immediate tasks have a registration file. For them, task_state is set in the
        // live request properties and the whole task is serialized again, replacing the file.
        String errHeader = "Can't create scheduled task. ";
        ServerInfoUtil serverInfoUtil = ServerInfoUtil.getInstance();
        if (etc.getSchedulingType() != 0) {
            // 登録ファイル生成
            BufferedOutputStream bos = null;
            try {
                // 即時以外には、registPropを書き込みしてもOK
                SortProperties registProp = etc.getRequestProperties();
                registProp.put("task_state", state);
                byte[] bufM = serverInfoUtil.serialize(registProp, etc.getExportProperties());

                bos = new BufferedOutputStream(new FileOutputStream(etc.getTaskInfoFilePath()));
                bos.write(bufM);
            } catch (IOException ex) {
                String errMes = errHeader + "I/O error occured. ";
                this.logger.error(errMes, ex);
                // Write failures use error code 20101005 and other exceptions use 20101000. In
                // both cases the in-memory status has already changed.
                throw new SchedulerException(20101005, errMes + ex.getMessage());
            } catch (Exception ex) {
                throw new SchedulerException(20101000, ex.getMessage());
            } finally {
                this.closeStream(bos);
            }
        } // 即時実行時は何もしない
    }
	
    /**
     * Scheduled taskをresumeする。
     */
    public void setTaskResume(ServerInfo info, String taskID) throws SchedulerException {
        // Mirrors setTaskPause, but sets status 'W', with the same lookup, running check and file
        // rewrite.
        String errHeader = "[Task ID : " + taskID + "] Can't resume scheduled task. ";
        Vector mainV = TaskManager.getTaskVector();
        synchronized (mainV) {
            Vector taskInfoList = findOrCreateUserTasks(mainV, info);

            int idx = taskInfoList.indexOf(ExportConfigBase.keyOf(taskID), 1);
            if (idx == -1) {
                //if the user tries to edit removed tasks
                String errmes = errHeader + "scheduled task is not exist.";
                this.logger.error(errmes);
                throw new SchedulerException(20101002, errmes);
            }

            ExportConfigBase etc = (ExportConfigBase) taskInfoList.elementAt(idx);
            boolean canSetTaskResume = true;

            int userType = 65;
            if (!(info.getID().equals(etc.getOwnerID())
                  || userType == 65
                  || etc.getOwnerID().equals(""))) {
                canSetTaskResume = false;
            }
		
            if (canSetTaskResume == false) {
                String errmes = "[User ID : " + info.getID() + "] Can't access scheduled task. User has no authority.";
                this.logger.error(errmes);
                throw new SchedulerException(20101012, errmes);
            }

            synchronized (etc) {
                if (etc.getStatus() == 'R') {
                    String errMes = errHeader + "Task is runnning.";
                    this.logger.error(errMes);
                    throw new SchedulerException(20101003, errMes);
                }
                // Resuming sets 'W', the same status that modifyScheduledTask carries over on
                // edit. The status is changed under the task's own lock.
                etc.setStatus('W');
                this.saveTaskState(etc, "");
            }
            logger.info("[Task ID : " + taskID + "] Scheduled task is resumed.");
        }
    }

    /**
     * スケジュールされたタスクのファイル内容を返す。
     * @param fileName task ID
     */
    public byte[] getTaskInfoFile(ServerInfo info, String fileName) throws SchedulerException {
        // Returns the raw bytes of the task's registration file. The lookup holds the task vector
        // lock, but the file is read after the lock is released.
        ExportConfigBase et = null;
        Vector mainV = TaskManager.getTaskVector();
        synchronized (mainV) {
            Vector taskInfoList = findOrCreateUserTasks(mainV, info);

            int idx = taskInfoList.indexOf(ExportConfigBase.keyOf(fileName), 1);
            if (idx == -1) {
                //if the user tries to edit removed tasks
                String errmes = "[File name : " + fileName + "] Scheduled task is not exist.";
                this.logger.error(errmes);
                throw new SchedulerException(20101002, errmes);
            }
            et = (ExportConfigBase) taskInfoList.elementAt(idx);
        }

        boolean canGetTaskInfoFile = false;
        int userType = 65;
        if (info.getID().equals(et.getOwnerID())
            || userType == 65
            || et.getOwnerID().equals("")) {
            canGetTaskInfoFile = true;
        }

        if (canGetTaskInfoFile == false) {
            String errmes = "[User ID : " + info.getID() + "] Can't access scheduled task. User has no authority.";
            this.logger.error(errmes);
            throw new SchedulerException(20101012, errmes);
        }

        byte[] buf = null;
        try {
            // Because the lock is no longer held, a concurrent removal can delete the file first.
            // That surfaces as an I/O error with code 20101006.
            buf = ServerInfoUtil.readFile(et.getTaskInfoFilePath());
        } catch (IOException ex) {
            String errMes = "[File name : " + fileName + "] Can't read scheduled task file. I/O error occured. : ";
            this.logger.error(errMes, ex);
            throw new SchedulerException(20101006, errMes + ex.getMessage());
        }
        
        return buf;
    } 

    //utility methods
    private final Vector findOrCreateUserTasks(Vector map, ServerInfo si) {
        // Finds the per-user list whose index 0 equals the given ServerInfo by a linear scan. When
        // none matches, it creates a list with si at index 0, sets si's directory name first, and
        // appends the list to the map. Callers must hold the map's lock, and they get the live
        // list back.
        Vector taskInfoList = null;
        for (int i = 0; i < map.size(); i++) {
            taskInfoList = (Vector) map.elementAt(i);
            Object o = taskInfoList.elementAt(0);
            if (si.equals(o)) {
                break;
            } else {
                taskInfoList = null;
            }
        }
        if (taskInfoList == null) {
            si.setDirName(ServerInfoUtil.getDirName(si));
            taskInfoList = new Vector();
            taskInfoList.addElement(si);
            map.addElement(taskInfoList);
        }
        return taskInfoList;
    }

    /**
     * メモリ情報をロギングするためのフォーマッターメソッド
     */
    private String formatMemoryLogLine(String taskID, String logPoint, int runningTaskCount, int nextTaskID) {
        // totalMemory is the heap currently reserved, so "used" is reserved minus free. Both
        // figures are turned into megabytes by whole-number division before being cast to float.
        Runtime rt = Runtime.getRuntime();
        long max = rt.totalMemory();
        long free = rt.freeMemory();
        long used = max - free;
        String memoryLogLine = logPoint + ""
            + (float) (used / 1024 / 1024) + ""
            + (float) (max / 1024 / 1024) + ""
            + runningTaskCount + ""
            + nextTaskID + ""
            + taskID + "\t";
        return memoryLogLine;
    }  

    /**
     * writes information.
     */
    private void logInfo(String message) {
        // Messages go to debugLogger while the thread carries a thread-local value, and to the
        // class logger otherwise. logError and error use the same routing.
        if (StringUtil2.isEmpty(OZThreadLocal.get()) == false) {
            debugLogger.info(message);

        } else {
            logger.info(message);
        }
    }

    /**
     * writes error information.
     */
    private void logError(String errmes) {
        if (StringUtil2.isEmpty(OZThreadLocal.get()) == false) {
            debugLogger.error(errmes);

        } else {
            logger.error(errmes);
        }
    }
	 
    /**
     * writes error information.
     */
    public void error(String errMes, Throwable ex) {
        // Public so code holding an instance can log an exception through the same thread-local
        // routing.
        if (StringUtil2.isEmpty(OZThreadLocal.get()) == false) {
            debugLogger.error(errMes, ex);

        } else {
            logger.error(errMes, ex);
        }
    }
    
    /**
     * Close failures are swallowed so that cleanup in finally blocks never replaces the exception
     * already being thrown.
     */
    private final void closeStream(OutputStream os) {
        try {
            if (os != null) {
                os.close();
            }
        } catch (IOException e) { }
    }

    /**
     * Reader counterpart of closeStream. getTaskResultList uses it so a close failure cannot hide
     * a read error.
     */
    private final void closeReader(Reader r) {
        try {
            if (r != null) {
                r.close();
            }
        } catch (IOException e) { }
    }		
}
