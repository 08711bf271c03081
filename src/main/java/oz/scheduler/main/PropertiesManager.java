/*
 * Holds the scheduler's whole configuration as static state, loaded once at startup and reloadable
 * while running. startLoader finds the home directory, and reloadConfiguration then reads the log
 * configuration, which also creates the loggers, followed by the main server properties file.
 * applyProperties turns each key into a static field and along the way ensures directories,
 * restarts the cleaner handlers and loads the UDE and idle-time plug-ins. setProperties applies an
 * edited set and writes it back with saveProperties, re-reading from disk if the write fails;
 * getProperties builds the matching snapshot in the other direction. The HTML5 viewer settings
 * have their own load and save path against a separate file, and most getters return defaults
 * until startLoader has run.
 */
package oz.scheduler.main;

import com.forcs.log4oz.OZCategory;
import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Authenticator;

import oz.framework.db.Auth;
import oz.framework.log.LogConfigurator2;
import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerException;
import oz.scheduler.cleaner.RepositoryFileCleaner;
import oz.scheduler.cleaner.TempRepositoryFileCleaner;
import oz.scheduler.holiday.TaskHolidayLoader;
import oz.scheduler.idletime.OZSchedulerIdleTime;
import oz.scheduler.idletime.OZSchedulerIdleTimeException;
import oz.scheduler.idletime.OZSchedulerIdleTimeOZLog;
import oz.scheduler.json.SVGViewerRepositoryCleaner;
import oz.scheduler.thread.SMTPAuthenticator;
import oz.scheduler.udl.OZSchedulerUDLException;
import oz.scheduler.udl.OZSchedulerUDLTarget;
import oz.scheduler.udl.OZSchedulerUserDefinedLogger;
import oz.scheduler.udl.OZSchedulerUserDefinedLoggerOZLog;
import oz.util.OZServerSystem;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.util.path.PathNormalizer;
import oz.version.OZSCHEDULERVER;

/**
 * OZScheduler Property 자료 Load등의 작업을 담당
 */
public class PropertiesManager {

	/** Logger */
	protected static OZLog cat = null;

	/**
	 * Codes returned by isRemoveParamFile, chosen in loadLogConfiguration from REMOVE_PARAM_FILE
	 * in the log configuration: "false" gives 0, "none" gives 2, and any other text, a blank value
	 * or no key gives 1.
	 */
	public static final int REMOVE_PARAM_FILE_FALSE = 0;
	public static final int REMOVE_PARAM_FILE_TRUE = 1;
	public static final int REMOVE_PARAM_FILE_NONE = 2;

	/** MailSendRetryCount */
	public static final int DEFAULT_MAILSENDRETRYCOUNT = 0;
	/** MailSendRetryPeriodTime */
	public static final int DEFAULT_MAILSENDRETRYPERIODTIME = 30;

	/**
	 * applyProperties overwrites this only when getIntProperty returns a real number, so a
	 * malformed value keeps the previous count; on a full reload a missing key restores the
	 * default.
	 */
	private static int mailSendRetryCount = DEFAULT_MAILSENDRETRYCOUNT;

	private static int mailSendRetryPeriodTime = DEFAULT_MAILSENDRETRYPERIODTIME;

	/**
	 * Read from LimitedViewerCount_MemoryPercentage only when the viewer type is Applet and the
	 * concurrent count is unlimited; in every other case applyProperties sets it to 0.
	 */
	private static int memoryPercentage = 0;
	
	/**
	 * Handed to RepositoryFileCleaner; a value of 0 or less means applyProperties starts no
	 * cleaner.
	 */
	private static int repositoryFileDeleteTime = 0;
	/**
	 * Default for RepositoryUniqueFileName, held as text because getStringProperty takes text
	 * defaults.
	 */
	private static String uniqueFileNameDefault = "false";
	
	/**
	 * Handed to TempRepositoryFileCleaner; a value of 0 or less leaves no temporary-file cleaner
	 * running.
	 */
	private static int tempRepositoryFileDeleteDay = 0;
	
	public static void setMemoryPercentage(int n) {
		memoryPercentage = n;
	}

	public static int getMemoryPercentage() {
		return memoryPercentage;
	}

	public static void setMailSendRetryCount(int i) {
		mailSendRetryCount = i;
	}

	public static int getMailSendRetryCount() {
		return mailSendRetryCount;
	}

	public static void setMailSendRetryPeriodTime(int i) {
		mailSendRetryPeriodTime = i;
	}

	public static int getMailSendRetryPeriodTime() {
		return mailSendRetryPeriodTime;
	}

	/////////////////////////
	// TaskHoliday //
	/////////////////////////
	private static boolean taskHoliday = false;

	public static boolean isTaskHoliday() {
		return taskHoliday;
	}

	/**
	 * Only a case-insensitive "true" turns holiday handling on; null or any other text turns it
	 * off.
	 */
	public static void setTaskHoliday(String taskHoliday) {
		PropertiesManager.taskHoliday = "true".equalsIgnoreCase(taskHoliday);
	}
	
	/**
	 * Integer.MAX_VALUE means no limit and is written to files and snapshots as "n";
	 * getIntProperty turns "n", or any non-numeric value of this key, back into MAX_VALUE.
	 */
	private static int viewerConcurrentCount = Integer.MAX_VALUE;

	public static void setViewerConcurrentCount(int i) {
		viewerConcurrentCount = i;
	}

	public static int getViewerConcurrentcount() {
		return viewerConcurrentCount;
	}
	
	
	/**
	 * Falls back to 0 when the key is malformed, or missing from a partial update.
	 */
	private static int viewerTimeout = 0;

	public static void setViewerTimeout(int viewerTimeout) {
		PropertiesManager.viewerTimeout = viewerTimeout;
	}

	public static int getViewerTimeout() {
		return viewerTimeout;
	}
	

	/**
	 * These keys are read from the log configuration file, not from the server properties, to
	 * switch on and name the user-defined logger plug-in.
	 */
	protected static final String TYPE_UDL           = "OZ_UDL";
	protected static final String KEY_UDL_ACTIVE     = "OZ_UDL.Active";
	protected static final String KEY_UDL_Class      = "OZ_UDL.Class";

	private static boolean udlActive                 = false;
	private static String  udlClassName	             = "";
	// UDL 구현 타입(OZSchedulerUserDefinedLogger / OZSchedulerUserDefinedLoggerOZLog)으로 구분하기 위해 Object 형으로 보관.
	private static Object udlInstance                = null;
	/**
	 * Logger that initUDL creates and passes to the plug-in on init and traceLog.
	 */
	private static OZLog udlLogger = null;

	/**
	 * applyProperties reads TaskRetry with a forced default of "true", so a setProperties call
	 * that omits it turns retry back on.
	 */
	private static boolean taskRetry = true;
	
	public static void setTaskRetry(boolean taskRetry) {
		PropertiesManager.taskRetry = taskRetry;
	}

	public static boolean getTaskRetry() {
		return taskRetry;
	}
		
	public static void setUDLActive(boolean active) {
		PropertiesManager.udlActive = active;
	}
	
	/**
	 * Set from RepositoryUniqueFileName on every apply, with false as the fallback.
	 */
	private static boolean uniqueFileName = false;
	
	public static void setUniqueFileName(boolean uniqueFileName) {
		PropertiesManager.uniqueFileName = uniqueFileName;
	}

	public static boolean getUniqueFileName() {
		return uniqueFileName;
	}

	/**
	 * oz scheduler user defined logger service class loading
	 */
	public static void setUDLClassInstance(String classname) {
		// The null check keeps one plug-in per process: while an instance exists, later calls are
		// ignored even with a different class name, until releaseUDL clears the instance.
		try {
			// udl service가 한번만 생성되도록 한다.
			if(udlInstance == null){
				// The name is stored before instantiation, so getUDLClassName still reports it
				// when loading fails below.
				udlClassName = classname;
				udlInstance = Class.forName(classname).newInstance();
				//초기화
				initUDL();
			}
		} catch (Exception e) {
			// Any exception from loading, instantiating or initialising turns UDL off, which makes
			// setTraceUDL and releaseUDL do nothing.
			cat.error("oz scheduler user defined logger service class loading error : " + e.getMessage(), e);
			udlActive = false;
			udlInstance =null;
		}
	}
	
	public static String getUDLClassName() {
		return udlClassName;
	}

	/**
	 * Acts only once udlActive is set, which is why loadLogConfiguration calls setUDLActive before
	 * setUDLClassInstance. The plug-in's type decides whether it gets the underlying category from
	 * the OZCategory wrapper or the OZLog itself.
	 */
	public static void initUDL(){
		if(udlActive && udlInstance != null){
			udlLogger = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".scheduler.UDL");
			try {
				// UDL 구현 타입으로 구분 
				if(udlInstance instanceof OZSchedulerUserDefinedLogger){
					((OZSchedulerUserDefinedLogger )udlInstance).init(((OZCategory)udlLogger).getCategory());
				} else {
					((OZSchedulerUserDefinedLoggerOZLog)udlInstance).init(udlLogger);
				}
				// Reached only after init succeeds; an init exception skips this line and is
				// logged on cat instead.
				udlLogger.debug("oz scheduler user defined logger service init.");
			} catch (OZSchedulerUDLException e) {
				cat.error(e.getMessage(),e);
			}
		}
	}
	
	/**
	 * Forwards one trace target with the same logger form initUDL used; does nothing when UDL is
	 * off or failed to load.
	 */
	public static void setTraceUDL(OZSchedulerUDLTarget udlTarget){
		try {
			if(udlActive && udlInstance != null){
				// UDL 구현 타입으로 구분 
				if(udlInstance instanceof OZSchedulerUserDefinedLogger){
					((OZSchedulerUserDefinedLogger )udlInstance).traceLog(udlTarget,((OZCategory)udlLogger).getCategory());
				} else {
					((OZSchedulerUserDefinedLoggerOZLog)udlInstance).traceLog(udlTarget,udlLogger);
				}
			}
		} catch (OZSchedulerUDLException e) {
			cat.error(e.getMessage(),e);
		}
	}
	
	/**
	 * Unlike init and trace, release receives this class's own logger cat. Clearing udlInstance
	 * afterwards lets setUDLClassInstance build a fresh instance on a later reload.
	 */
	public static void releaseUDL(){
		try {
			if(udlActive && udlInstance != null){
				// UDL 구현 타입으로 구분 
				if(udlInstance instanceof OZSchedulerUserDefinedLogger){
					((OZSchedulerUserDefinedLogger )udlInstance).release(((OZCategory)cat).getCategory());
				} else {
					((OZSchedulerUserDefinedLoggerOZLog)udlInstance).release(cat);
				}
				udlLogger.debug("oz scheduler user defined logger service release.");
				udlInstance = null;
			}
		} catch (OZSchedulerUDLException e) {
			cat.error(e.getMessage(),e);
		}
	}

	/**
	 * oz scheduler idletime service release
	 */
	public static void releaseIdleTime(){
		// Releases the idle-time plug-in that applyProperties created, picking the logger form by
		// the plug-in's type as init did; the instance field itself is left set.
		try {
			if(getOZSchedulerIdleTime() != null){
				cat.debug("oz scheduler idletime service release.");			
				if(getOZSchedulerIdleTime() instanceof OZSchedulerIdleTime){
					((OZSchedulerIdleTime)getOZSchedulerIdleTime()).release(((OZCategory)cat).getCategory());
				} else {
					((OZSchedulerIdleTimeOZLog)getOZSchedulerIdleTime()).release(cat);
				}
			}
		} catch (OZSchedulerIdleTimeException e) {
			cat.error(e.getMessage(),e);
		}
	}
	
	/**
	 * Stops the repository cleaner if applyProperties started one; the handler reference is kept,
	 * so the getter still returns it afterwards.
	 */
	public static void releaseDeletionTime(){
		if(getRepositoryFileCleanHandler() != null){
			getRepositoryFileCleanHandler().stopClean();
		}
	}

	/**
	 * Same as releaseDeletionTime, for the temporary-repository cleaner.
	 */
	public static void releaseTempRepDeleteionTime(){
		if(getTempRepositoryFileCleanHandler() != null){
			getTempRepositoryFileCleanHandler().stopClean();
		}
	}
	
	/** OZ Scheduler Home Directory */
	private static String   homeDir 		= "";
	/** Server Property File path */
	private static String 	homePropertiesPath  	= "";
	/** LOG Property File Absolute path */
	private static String   logCfgFilePath  	= "";
	/** LOG Property File Specification */
	private static String   logCfgFileSpec  	= "";
	/** License File Specification */
	private static String   licenseFileSpec  	= "";
	
	/** TaskHoliday Property File Absolute path */
	private static String   taskHolidayFilePath  	= "";
	/** TaskHoliday Property File Specification */
	private static String   taskHolidayFileSpec  	= "";
	
	/** html5manager Property File Specification */
	private static String   html5ManagerFileSpec  	= "";
	
	/** OZ Scheduler Property File absolute Path */
	private static String 	schedulerFilePath 	= "";
	/** OZ Scheduler Property File Specification */
	private static String 	schedulerFileSpec 	= "";
	/** OZ Scheduler Task Information File save root Directory */
	private static String 	taskInfoDir;
	/** OZ Scheduler Task Information File Specification */
	private static String 	schedulingInfoFilePath = "";
	/** TempRepository File save root Directory */
	private static String 	tempRepositoryDir;
	/** TempRepository File Specification */
	private static String 	tempRepositoryFilePath = "";
	/** Repository File save root Directory */
	private static String 	repositoryRootDir;
	/** Repository File Specification */
	private static String 	repositoryFileRootPath = "";
	/** External Program save root Directory */
	private static String 	externalProgramDir;
	/** External Program File Specification */
	private static String 	externalProgramFilePath = "";
	/** 에러 발생시 문서 리포지토리 작성자에게 알려주는 여부. */
	private static boolean 	errorNotifyToSender;
	/** Scheduler Server Client 연결 Port 번호 */
	private static int 		schedulerPortNo = Integer.MIN_VALUE;
	/** SMTP Server 정보 */
	private static String 	smtpServer = "";
	/** 보내는 메일 주소 */
	private static String 	mailFrom = "";
	/** SMTP Server port 번지 */
	private static int 		smtpServerPort;

	/** Result Log File 크기 */
	private static long maxResultFileSize;
	/** Result Log File 최대 BackupIndex */
	private static int maxResultBackupIndex;
	/** Result Log File Name */
	private static String logAppenderFileName;
	/** 현재 읽어들인 Property */
	private static SortProperties logProperties;
	
	/** Load 신호 flag */
	private static boolean loaderFlag;
	/** OZ Viewer Type */
	private static String   viewerType;
	/** Viewer Debug Mode */
	private static boolean debugMode             = false;
	
	/**
	 * Set only by an exact, case-sensitive "true"; saveProperties writes the key only when it is
	 * true, so a missing key reads back as false.
	 */
	private static boolean leaveDataModuleWhenExporting = false;
	
	////////////////////////////////////////////////////
	// Html5SVGViewer 설정을 위해 추가한 property 파일 및 설정값
	////////////////////////////////////////////////////
	
	private static String   html5SVGViewerPropertiesPath		= "";
	/** Html5SVGViewer File save root Directory */
	private static String 	svgViewerRepositoryPath = "";
	/** Html5SVGViewer Repository File 삭제 시간 */
	private static int  svgViewerRepositoryCleanTime = 0;
	/**
	 * Raw contents of whichever HTML5 file initialize picked; the property helpers write defaults
	 * into it for keys that are missing.
	 */
	private static SortProperties 	html5SVGViewerProperties;
	/** Html5SVGViewer File save root Directory(for Webconsole) */
	private static String 	svgViewerRepositoryPathWebconsole = "";
	
	/**
	 * Never saved as its own key. saveProperties writes SMTPServer uncommented only when this is
	 * true, and applyProperties sets it to true from a present SMTPServer when UseSMTP is missing,
	 * so the flag survives a save followed by a reload.
	 */
	private static boolean  useSMTP                 = false;
	
	/** 서버 접속 URL (ServerURL) */
	private static String 	connectionServlet = "";
	
	/**
	 * Stays REMOVE_PARAM_FILE_TRUE until loadLogConfiguration reads the log configuration.
	 */
	private static int removeParamFile = PropertiesManager.REMOVE_PARAM_FILE_TRUE;
	
	/**
	 * protocol ssl 지원여부
	 */
	private static boolean enableSSL;
	
	/**
	 * 제목 필터(앞에 붙이는 말)
	 */
	private static String subjectPrefix;
	
	/**
	 * Returns one of the REMOVE_PARAM_FILE_* codes, not a boolean, despite the is- prefix.
	 */
	public static int isRemoveParamFile(){
		return removeParamFile;
	}
	
	public static boolean enableSSL() {
		return enableSSL;
	}
	
	public static String getSubjectPrefix() {
		return subjectPrefix;
	}
	
	// JavaMail.mail.smtp.user 설정값
	private static String javaMailSmtpUser = "";
	/**
	 * Each entry is a JavaMail.* key with the prefix removed, stored as key=value. applyProperties
	 * always builds entries with '=', and the splits in getProperties and saveProperties depend on
	 * that.
	 */
	private static String[] javaMailProperties;
	public static String[] getJavaMailProperties() {
		return javaMailProperties;
	}
	
	/**
	 * Set only by an exact "true" for ExecuteDebug, and saved only when true.
	 */
	private static boolean executeDebug = false;

	// Property에서 ResultLog.RollingType 설정값과 ResultLog.DatePattern 설정값을 보관
	/** Result Log RollingType of schdualer_server_log.properties */
	private static String resultAppenderType;
	/** Result Log DatePattern of schdualer_server_log.properties */
	private static String resultDatePattern;

	public static boolean isExecuteDebug() {
		return executeDebug;
	}
	// 기본 Rolling Type
	private static String defaultRollingType = "RollingFile";
	
	/**
	 * Both SMTP timeouts become 0 when the key is missing or not a number.
	 */
	private static int smtpConnectionTimeout;
	private static int smtpSendTimeout;
	
	public static int getSmtpConnectionTimeout(){
		return smtpConnectionTimeout;
	};
	
	public static int getSmtpSendTimeout(){
		return smtpSendTimeout;
	};

	// 문서 자동 삭제
	private static RepositoryFileCleaner repositoryFileCleaner = null;
	
	/**
	 * RepositoryFileCleaner Handler
	 */
	public static RepositoryFileCleaner getRepositoryFileCleanHandler() {
		return repositoryFileCleaner;
	}
	
	//임시파일 삭제 관련
	private static TempRepositoryFileCleaner tempRepositoryFileCleaner = null;
	
	public static TempRepositoryFileCleaner getTempRepositoryFileCleanHandler() {
		return tempRepositoryFileCleaner;
	}

	// IdleTime 서비스
	private static Object idleTimeInstance = null;
	/**
	 * Empty when no idle-time plug-in is configured, or after loading one failed.
	 */
	private static String  idleTimeClassName	   = "";
	/**
	 * 0 when missing or malformed; a positive value together with a loaded plug-in makes
	 * applyProperties record idleTimeStart.
	 */
	private static int     idleTimeOvertime = 0;
	/**
	 * Set to System.currentTimeMillis() by applyProperties when a plug-in exists and the overtime
	 * is positive; callers may reset it through setIdleTime.
	 */
	private static long    idleTimeStart = 0;
	/**
	 * Read from IdleTime.Active without a default, so it is false unless that key is present, and
	 * it is cleared again if the plug-in fails to load.
	 */
	private static boolean idleTimeActive   = false;

	/**
	 * Returned as Object because the plug-in may implement either OZSchedulerIdleTime or
	 * OZSchedulerIdleTimeOZLog, so callers must check its type before use.
	 */
	public static Object getOZSchedulerIdleTime() {
		return idleTimeInstance;
	}

	public static int getIdleTimeOvertime() {
		return idleTimeOvertime;
	}

	public static long getIdleTime() {
		return idleTimeStart;
	}

	public static void setIdleTime(long time) {
		idleTimeStart = time;
	}

	public static boolean getIdleTimeActive() {
		return idleTimeActive;
	}
	
	public static void setIdleTimeActive(boolean active) {
		idleTimeActive = active;
	}
	
	/**
	 * RollingType from the result-log settings, "RollingFile" by default.
	 */
	public static String getResultAppenderType() {
		return resultAppenderType;
	}

	public static String getResultDatePattern() {
		return resultDatePattern;
	}
	
	public static String getDefaultRollingType() {
		return defaultRollingType;
	}
	
	/**
	 * SVGViewerRepositoryCleaner Handler 조회
	 */
	private static SVGViewerRepositoryCleaner svgViewerRepositoryClean = null;
	/**
	 * Handler created by whichever HTML5 loader ran in initialize; it stays null only if its
	 * constructor failed.
	 */
	public static SVGViewerRepositoryCleaner getSVGViewerRepositoryClean() {
		return svgViewerRepositoryClean;
	}
	/**
	 * SVGVIewerRepositoryFile 삭제 시간 조회
	 */
	public static int getSVGViewerRepositoryCleanTime() {
		return svgViewerRepositoryCleanTime;
	}
	/**
	 * SVGViewerRepository 경로 조회
	 */
	public static String getSVGViewerRepositoryPath() {
		// Already resolved against %SCH_HOME%; getHtml5SVGViewerPropertiesWebconsole reports the
		// unresolved form.
		return svgViewerRepositoryPath;
	}
	/**
	 * Html5ManagerServlet 접속 정보 조회
	 */
	public static String getConnectionServlet() {
		return connectionServlet;
	}
	
	
	
	/** SVGViewer Repository Max History */
	private static int maxHistory               = 0;

	public static int getMaxHistory() {
		return maxHistory;
	}

	/** SVGViewer Repository File 즉시 삭제 여부 */
	private static boolean fileImmediately        = false;

	public static boolean isFileImmediately() {
		return fileImmediately;
	}
	
	/** OZ Scheduler Home Path */
	private static String schedulerHomePath   = ".";
	
	/**
	 * OZ Scheduler 루트 Path 알려줌.
	 *
	 * @return String 루트 경로
	 */
	public static String getOZSchedulerHomePath() {
		// Holds "." until initialize copies the resolved homeDir into it.
		return schedulerHomePath;
	}
	
	/** SMTP Server User ID */
	private static String smtpUserId = null;
	/** SMTP Server User Password */
	private static String smtpUserPassword = null;

	/**
	 * Returns null when no SMTP user is set, so sending needs no authentication. A JavaMail
	 * mail.smtp.user entry that differs from SMTPUserID takes over as the user name. Both branches
	 * use the same SMTP password, and each call builds a new authenticator.
	 */
	public static Authenticator getSMTPAuthenticator() {
	    if (null == smtpUserId || "".equals(smtpUserId)) {
	    	return null;
	    }
		else {
			if (!javaMailSmtpUser.equals("") && !smtpUserId.equals(javaMailSmtpUser)) {
				return new SMTPAuthenticator(javaMailSmtpUser, smtpUserPassword);
			} else {
				return new SMTPAuthenticator(smtpUserId, smtpUserPassword);
			}
		}
	}
	
	/** OZ_UDE 클래스 목록 */
	private static HashMap udeClasses = new HashMap();
	/**
	 * Returns the live map of UDE short name to class name, not a copy; applyProperties clears and
	 * refills it on every apply.
	 */
	public static HashMap getUDEClass() {
		return udeClasses;
	}
	
	
	/** WebConsole 서비스 사용 여부 */
	private static boolean useWebConsole = false;
	/**
	 * When on, getProperties also emits UseSMTP and IdleTime.Active for the web console.
	 */
	public static void setUseWebConeol(boolean flag){
        useWebConsole = flag;
    }
	
	///////////////////////
	// 일반 Methods
	///////////////////////
	
	
	/**
	 * OZ Scheduler 정보를 설정한 후 정보를 변경한다.
     * @param properties OZ Scheduler 정보를 설정한 Property
	 */
	public static synchronized void setProperties(SortProperties properties) throws SchedulerException{
	    // With bReload false, keys missing from the incoming set mostly keep their current values.
	    // The exceptions are keys read with a forced default (TaskRetry, TaskHoliday, ViewerDebug,
	    // EnableSSL, PrefixSubjectMessage, IdleTime.Classname, RepositoryUniqueFileName) and
	    // integer keys that fall back to 0, such as the timeouts and cleaner intervals; these are
	    // still overwritten.
	    applyProperties(properties, false);
		try {
		    saveProperties();
	    } catch (SchedulerException e) {
            // A failed write leaves the applied values in memory out of step with the file, so the
            // files are read again before the error is rethrown.
            reloadConfiguration();
            throw e;
        }
	}
	
	/**
	 * 변경된 내용을 파일에 Save한다.
     * 
     * @throws SchedulerException
     *         File I/O 오류 발생 시 발생한다.
	 */
	private static synchronized void saveProperties() throws SchedulerException{
		cat.info("Start save properties...");
	    FileOutputStream fos = null;
		PrintWriter pw = null;
		Date d = new Date();
		try {
			
		    
			// OZ Scheduler Viewer Type Check
		    try {
		        // The viewer-type check runs before the file is opened. Opening with append=false
		        // truncates the file, so failing here leaves the old file untouched, and wrapping
		        // the error as IOException makes the catch below report it as code 20301005.
		        OZScheduler.checkViewerType();
            } catch (SchedulerException e) {
                throw new IOException(e.getMessage());
            }
            
			// Rewrites the whole file; only the keys written below are kept in it.
			fos = new FileOutputStream(schedulerFilePath,false);
			
			pw = new PrintWriter( new OutputStreamWriter( fos ));

			pw.println("###");
			pw.println("###    ozschedluer_server.Properties Infomation");
			pw.println("###    Last Modified : " + d);
			pw.println("###");
			pw.println();
			// SMTP 사용시에만 값을 받아서 설정해준다.
			if(useSMTP)
			{
				pw.println("ErrorNotifyToSender=" + errorNotifyToSender);
				pw.println("MailFrom=" + mailFrom);
		
				pw.println("SMTPServer=" + smtpServer);
				pw.println("SMTPServerPort=" + smtpServerPort);
				
				// Read from logProperties, which by now holds the server settings as
				// applyProperties left them. Each credential is therefore written back in the same
				// plain or encrypted form it arrived in, and an encrypted value wins over a plain
				// one.
				String smtpID = getStringProperty(logProperties, "SMTPUserID", null, false);
				String smtpPW = getStringProperty(logProperties, "SMTPUserPassword", null, false);
				String smtpID_encrypted = getStringProperty(logProperties, "SMTPUserID_encrypted", null, false);
				String smtpPW_encrypted = getStringProperty(logProperties, "SMTPUserPassword_encrypted", null, false);
				
				if(!StringUtil2.isEmpty( smtpID_encrypted )){
					pw.println("SMTPUserID_encrypted=" + smtpID_encrypted);
				}
				else  if (!StringUtil2.isEmpty(smtpID)){
					pw.println("SMTPUserID=" + smtpID);
				} else {
					pw.println("SMTPUserID=");
				}
				
				if(!StringUtil2.isEmpty( smtpPW_encrypted )){
					pw.println("SMTPUserPassword_encrypted=" + smtpPW_encrypted);
				} else if (!StringUtil2.isEmpty(smtpPW)){
					pw.println("SMTPUserPassword=" + smtpPW);
				} else {
					pw.println("SMTPUserPassword=");
				}
				
				pw.println("SMTPConnectionTimeout=" + smtpConnectionTimeout);
				pw.println("SMTPSendTimeout=" + smtpSendTimeout);
				
				pw.println("MailSendRetryCount=" + mailSendRetryCount);
				pw.println("MailSendRetryPeriodTime=" + mailSendRetryPeriodTime);
				
				pw.println("PrefixSubjectMessage=" + subjectPrefix);
				pw.println("EnableSSL=" + enableSSL);
				
				// Recomputed from the entries being written, so it matches what applyProperties
				// will derive on the next load.
				javaMailSmtpUser = "";
				for(int i = 0 ; i < javaMailProperties.length ; i++)
				{
					// Each entry is already key=value, so adding the prefix restores the original
					// JavaMail.key=value line.
					pw.println("JavaMail." + javaMailProperties[i]);
					// 항목은 "key=value" 형태
					if(javaMailProperties[i].split("=")[0].equalsIgnoreCase("mail.smtp.user"))
						javaMailSmtpUser = javaMailProperties[i].split("=",2)[1]; 
				}
			}
			else
			{
				// Without SMTP the block is written as commented template lines. This keeps
				// SMTPServer out of the file, so the next load leaves useSMTP false.
				final String str = "#";
				pw.println(str+"ErrorNotifyToSender=" + "false");
				pw.println(str+"MailFrom=");
				pw.println(str+"SMTPServer=" + "mail.example");
				pw.println(str+"SMTPServerPort=" + "25");
				pw.println(str+"SMTPUserID=");
				pw.println(str+"SMTPUserPassword=");
				pw.println(str+"SMTPConnectionTimeout=" + "30");	
				pw.println(str+"SMTPSendTimeout=" + "60");	
				pw.println(str+"EnableSSL=");	
				
				pw.println(str+"MailSendRetryCount=" + "1");
				pw.println(str+"MailSendRetryPeriodTime=" + "30");	
				pw.println(str+"PrefixSubjectMessage=");	
			}
			pw.println();
			pw.println("RepositoryFileRootPath=" + repositoryFileRootPath);
			pw.println("RepositoryFileDeleteTime=" + repositoryFileDeleteTime);
			pw.println("RepositoryUniqueFileName=" + uniqueFileName);
			pw.println();
			pw.println("SchedulingInfoFilePath=" + schedulingInfoFilePath);
			pw.println("TempRepositoryFilePath=" + tempRepositoryFilePath);
			pw.println("TempRepositoryFileDeleteDay=" + tempRepositoryFileDeleteDay);
			pw.println("ExternalProgramFilePath=" + externalProgramFilePath);
			pw.println();
			pw.println("ViewerType=" + viewerType);
			
			// MAX_VALUE is saved as "n" so that getIntProperty reads it back as unlimited.
			if(viewerConcurrentCount == Integer.MAX_VALUE){
				pw.println("ViewerConcurrentCount=n");
			}else {
				pw.println("ViewerConcurrentCount=" + viewerConcurrentCount);
			}
			
			pw.println("LimitedViewerCount_MemoryPercentage=" + memoryPercentage);
			pw.println("ViewerTimeout=" + viewerTimeout);
			pw.println("TaskRetry=" + taskRetry);
			pw.println();
			pw.println("TaskHoliday=" + taskHoliday);
			pw.println();
			// Written only when true; applyProperties reads a missing ViewerDebug as false.
			if(debugMode){
				pw.println("ViewerDebug=" + debugMode);
				pw.println();
			}
			if(leaveDataModuleWhenExporting){
				pw.println("LeaveDataModuleWhenExportingReport=true");
			}
			if(executeDebug){
				pw.println("ExecuteDebug=true");
			}

			// Rebuilds each OZ_UDE.<name>.classname line from the short names that applyProperties
			// stored.
			Iterator iterator = udeClasses.keySet().iterator();
			while ( iterator.hasNext() )
			{
				String key = (String)iterator.next();
				String value = (String)udeClasses.get(key);
				pw.println("OZ_UDE."+key + ".classname=" + value);
			}

			pw.println();
			// When inactive, the idle-time keys are written commented out, so the next load finds
			// no class name and creates no plug-in.
			if(idleTimeActive){
				pw.println("IdleTime.Classname=" + idleTimeClassName);
				pw.println("IdleTime.Overtime=" + idleTimeOvertime);
			} else {
				pw.println("#IdleTime.Classname=");
				pw.println("#IdleTime.Overtime=");
			}
			
			pw.println();
			pw.println("###    End.");
			
			pw.flush();
		} catch (IOException e) {
            // Every write failure, including the wrapped viewer-type error, is reported under this
            // one code.
            throw new SchedulerException(20301005, "Can't save File ozschedluer_server.Properties : " + e.getMessage());
			
		} finally {
		    // Exceptions while closing are swallowed, so a failed close never replaces the result
		    // of the write.
		    try {
		        if (fos != null)
		            fos.close();
		        if (pw != null)
		            pw.close();
		    } catch (Exception e) {
		    }
			
		}
		cat.info("End save properties.");
	}
	
	/**
	 * Builds names of the form TP_<yyMMddHHmmss>_<serial>_.ogg; names made within the same second
	 * differ only through getSerialIndex.
	 */
	public static String getTemporaryDMName(){
		int serialNo = PropertiesManager.getSerialIndex();
	    String date;
    	SimpleDateFormat f;
    
    	f = new SimpleDateFormat("yyMMddHHmmss");
    	date = f.format(new Date());
    	
    	return "TP_" + date + "_" + serialNo + "_" + ".ogg";
	}
	
	
	private static int serialIndex               = 0;

	/**
	 * serialIndex runs from 0 to 1000 and then wraps: once it reaches 1001 the next call resets it
	 * and uses 0. Being synchronized keeps concurrent callers from drawing the same offset.
	 */
	public static synchronized int getSerialIndex() {
		if(serialIndex>1000){
			serialIndex = 0;
		}
		long time = System.currentTimeMillis() + serialIndex++;
		// Dropping the first four digits keeps a 13-digit millisecond value within int range. For
		// example, 1234567890123 plus index 5 gives 1234567890128, whose tail "567890128" is
		// returned.
		return Integer.parseInt(new Long(time).toString().substring(4));
	}
	
	/**
	 * Builds a fresh snapshot using the key names applyProperties reads, so a client can edit it
	 * and pass it back to setProperties. The viewer type goes out under the older key ViewType,
	 * which applyProperties still reads as a fallback when ViewerType is empty.
	 */
	public static SortProperties getProperties(){
			SortProperties properties = new SortProperties();
			if(useWebConsole){
				properties.setProperty("UseSMTP", useSMTP + "");
			}
			properties.setProperty("ErrorNotifyToSender", "" + errorNotifyToSender);
			properties.setProperty("ExternalProgramFilePath",  externalProgramFilePath);
			properties.setProperty("MailFrom",  mailFrom);
			properties.setProperty("RepositoryFileRootPath",  repositoryFileRootPath);
			properties.setProperty("RepositoryFileDeleteTime",  repositoryFileDeleteTime + "");
			properties.setProperty("SMTPServer",  smtpServer);
			properties.setProperty("SMTPServerPort", "" + smtpServerPort);
			properties.setProperty("SchedulingInfoFilePath",  schedulingInfoFilePath);
			properties.setProperty("TempRepositoryFilePath", tempRepositoryFilePath);
			properties.setProperty("TempRepositoryFileDeleteDay", tempRepositoryFileDeleteDay +"");
			properties.setProperty("ViewType",  viewerType);
			if(viewerConcurrentCount == Integer.MAX_VALUE){
				properties.setProperty("ViewerConcurrentCount", "n");
			}else {
				properties.setProperty("ViewerConcurrentCount", viewerConcurrentCount + "");
			}
			properties.setProperty("ViewerTimeout", viewerTimeout + "");
			properties.setProperty("TaskRetry", taskRetry + "");
			properties.setProperty("MailSendRetryCount", mailSendRetryCount + "");
			properties.setProperty("MailSendRetryPeriodTime", mailSendRetryPeriodTime + "");
			properties.setProperty("TaskHoliday", taskHoliday + "");
			// Credentials are looked up in logProperties to emit the form actually stored: the
			// encrypted ID when it is non-empty, otherwise the plain ID from smtpUserId when a
			// plain key exists.
			String smtpID = getStringProperty(logProperties, "SMTPUserID", null, false);
			String smtpPW = getStringProperty(logProperties, "SMTPUserPassword", null, false);
			String smtpID_encrypted = getStringProperty(logProperties, "SMTPUserID_encrypted", null, false);
			String smtpPW_encrypted = getStringProperty(logProperties, "SMTPUserPassword_encrypted", null, false);
			if(null != smtpID_encrypted && !"".equals(smtpID_encrypted)) {
				properties.setProperty("SMTPUserID_encrypted", smtpID_encrypted);
			}
			else {
				if(null != smtpID){
					properties.setProperty("SMTPUserID", smtpUserId);
				}
			}
			// An encrypted password key that exists, even with an empty value, is emitted in place
			// of the plain one.
			if(null != smtpPW_encrypted) {
				if(smtpPW_encrypted.equals("")){
					properties.setProperty("SMTPUserPassword_encrypted", "");
				} else {
					properties.setProperty("SMTPUserPassword_encrypted", smtpPW_encrypted);
				}
			}
			else {
				if(null != smtpPW){
					properties.setProperty("SMTPUserPassword", smtpPW);
				}
			}
			
			properties.setProperty("EnableSSL", enableSSL + "");
			properties.setProperty("PrefixSubjectMessage", subjectPrefix);
			
			
			Iterator iterator = udeClasses.keySet().iterator();
			while ( iterator.hasNext() )
			{
				String key = (String)iterator.next();
				String value = (String)udeClasses.get(key);
				properties.setProperty("OZ_UDE."+key + ".classname", value+"");
			}

			// The limit of 2 keeps any '=' inside the value, so an entry "a=x=y" yields key a and
			// value x=y.
			for(int i = 0 ; i < javaMailProperties.length ; i++) {
				String key = javaMailProperties[i].split("=")[0];
				String val = javaMailProperties[i].split("=",2)[1];
				properties.setProperty("JavaMail."+key,val);
			}
			properties.setProperty("SMTPConnectionTimeout", smtpConnectionTimeout + "");	
			properties.setProperty("SMTPSendTimeout", smtpSendTimeout + "");
			properties.setProperty("IdleTime.Classname", idleTimeClassName + "");
			properties.setProperty("IdleTime.Overtime", idleTimeOvertime + "");
			
			// WebConsole용 설정 항목
			if(useWebConsole){
				properties.setProperty("IdleTime.Active", idleTimeActive + "");
			}
			
			properties.setProperty("LimitedViewerCount_MemoryPercentage", memoryPercentage + "");
			properties.setProperty("RepositoryUniqueFileName", uniqueFileName + "");
			
			return properties;
	}
	
	/**
	 * Reports the resolved repository path, for use inside the server.
	 */
	public static SortProperties getHtml5SVGViewerProperties(){
		SortProperties properties = new SortProperties();
		properties.setProperty("RepositoryFileRootPath", svgViewerRepositoryPath);
		properties.setProperty("DeleteFileTime", svgViewerRepositoryCleanTime+"");
		properties.setProperty("ServerURL", connectionServlet);
		properties.setProperty("DeleteFileImmediately", fileImmediately+"");
		
		return properties;
	}
	
	/**
	 * Same as getHtml5SVGViewerProperties, but gives the repository path with %SCH_HOME% left
	 * unresolved, which is the form stored in the file.
	 */
	public static SortProperties getHtml5SVGViewerPropertiesWebconsole(){
		SortProperties properties = new SortProperties();
		properties.setProperty("RepositoryFileRootPath", svgViewerRepositoryPathWebconsole);
		properties.setProperty("DeleteFileTime", svgViewerRepositoryCleanTime+"");
		properties.setProperty("ServerURL", connectionServlet);
		properties.setProperty("DeleteFileImmediately", fileImmediately+"");
		
		return properties;
	}
	
	/**
	 * OZ Scheduler 정보를 설정한 후 정보를 변경한다.
     * @param properties OZ Scheduler 정보를 설정한 Property
	 */
	public static void setHtml5SVGViewerProperties(SortProperties properties) throws SchedulerException{
		cat.info("Start save properties...");
		Date d = new Date();
		
		PrintWriter pw = null;
		
		// Takes the file name after the last '/' for the header and error message; for example,
		// "/h/conf/html5manager.properties" gives "html5manager.properties".
		String filePName = html5SVGViewerPropertiesPath.substring(html5SVGViewerPropertiesPath.lastIndexOf("/")+1);
		
		try {
			
			String repositoryPath = properties.getProperty("RepositoryFileRootPath");
			// Validation comes before any change: a missing or non-numeric DeleteFileTime makes
			// the Integer.parseInt below throw, which is reported as SchedulerException before the
			// directory or the file is touched.
			String dltTime = properties.getProperty("DeleteFileTime");
			String serverURL = properties.getProperty("ServerURL");
			// A missing DeleteFileImmediately defaults to false and is also written into the
			// incoming set.
			boolean isImme = "true".equalsIgnoreCase(getStringProperty(properties, "DeleteFileImmediately", "false", true));
			
			//유효성 검사
			int tmpConnectionTimeout = Integer.parseInt(dltTime);
			
			
			
			// The directory is created from the resolved path before the file is opened, so a
			// failure here also stops the save early.
			String realPath = replaceSCHHOME(repositoryPath);
			ensureDirectory(realPath);
			// Opening truncates the HTML5 file; from this point on, the static fields take the new
			// values.
			pw = new PrintWriter( new OutputStreamWriter( new FileOutputStream(html5SVGViewerPropertiesPath,false)));

			svgViewerRepositoryPath = realPath;
			svgViewerRepositoryCleanTime = tmpConnectionTimeout;
			connectionServlet = serverURL;
			
			
			// The web-console copy keeps the unresolved path, which is also the form written to
			// the file below.
			svgViewerRepositoryPathWebconsole = repositoryPath;
			
			fileImmediately = isImme;
			
			pw.println("###");
			pw.println("###    " + filePName + " Infomation");
			pw.println("###    Last Modified : " + d);
			pw.println("###");
			pw.println();
			
			pw.println("RepositoryFileRootPath="+repositoryPath);
			pw.println("ServerURL="+connectionServlet);
			pw.println("DeleteFileTime="+svgViewerRepositoryCleanTime);
			pw.println("DeleteFileImmediately="+fileImmediately);
			
			pw.println();
			pw.println("###    End.");
			
			pw.flush();
		} catch (NumberFormatException e){
			// Carries only the parse message; no field or file has changed by this point.
			throw new SchedulerException(e.getMessage());
		} catch (IOException e) {
			throw new SchedulerException("Can't save File "+filePName );
		}finally {
			try {
				if(pw != null)pw.close();
			} catch (Exception e) {}
		}
	}
	/**
	 * OZ Scheduler Property File에서 String값을 읽어온다.
	 * 값이 없을 때 useDefault가 true이면 기본값을, false이면 null을 돌려준다.
	 */
	private static String getStringProperty(SortProperties properties,
	        String key, String defaultValue, boolean useDefault) {
	    // A missing key with useDefault false returns null, which applyProperties takes to mean
	    // "keep the current value".
	    String rtnValue = properties.getProperty(key); 
	    if ( rtnValue == null && !useDefault) {
	        return null;
	    }
	    if ( rtnValue == null) {
	    	cat.warn("[Key : " + key + "] Configuration value doesn't exist. Default value(" + defaultValue + ") will be used.");
	    	// The default is stored back into the source set, so later lookups and saves see it.
	    	properties.put(key, defaultValue);			
		    return defaultValue;
		} 
		// When reading from a set other than logProperties, each value found is copied into
		// logProperties, so values from incoming or secondary sets become what saveProperties and
		// getProperties later find there.
		if (!logProperties.equals(properties)) {
			logProperties.put(key, rtnValue);
		}
		
	    return rtnValue;
	}

	/**
	 * SMTP 서버정보를 가져온다.
	 * @return	String[] : SMTP서버정보(smtpServer, smtpServerPort, mailFrom 순서로..
	 */
	public synchronized static String[] getMailInfo(){
		// Returns a new array on each call, in the order server, port as text, sender address.
		String[] mailInfo = new String[3];
		mailInfo[0] = smtpServer;
		mailInfo[1] = String.valueOf(smtpServerPort);
		mailInfo[2] = mailFrom;
		return mailInfo;
	}


	/**
	 * Reads the log configuration file fresh on every call and changes no static state; with
	 * bReplaceHome true, each value has its first %SCH_HOME% resolved.
	 */
	public static SortProperties getLogConfiguration( boolean bReplaceHome ) throws SchedulerException
	{
		try
		{
			SortProperties	props = new SortProperties();
			props.load( new FileInputStream( logCfgFilePath ));
			SortProperties	rtnProps = new SortProperties();
			Vector vKeys = props.propertyNames();
			for(int i=0;i<vKeys.size();i++)
			{
				String key = (String)vKeys.elementAt(i);
				if( bReplaceHome )
					rtnProps.put( key, replaceSCHHOME(props.getProperty(key)) );
				else
					rtnProps.put( key, props.getProperty(key) );
			}
			return rtnProps;
		}
		catch( FileNotFoundException e )
		{
			throw new SchedulerException(20301001, "[Log-Info File : " + logCfgFilePath + "] Logging information file not found." );
		}
		catch( IOException e )
		{
			throw new SchedulerException(20301002, "[Log-Info File : " + logCfgFilePath + "] In reading data from logging information file, IOException occured." );
		}
	}

	/**
	 * Property 자료를 Load한다.
	 */
	private static void loadLogConfiguration() throws SchedulerException{

		try {
			// logProperties first holds the log configuration here. reloadConfiguration then
			// replaces it with the server properties, so that method must call this one first.
			logProperties = new SortProperties();
			logProperties.load(new FileInputStream(logCfgFilePath));
		} catch (FileNotFoundException e) {
			throw new SchedulerException(20301001, "[Log-Info File : " + logCfgFilePath + "] Logging information file not found." );
		} catch (IOException e) {
			throw new SchedulerException(20301002, "[Log-Info File : " + logCfgFilePath + "] In reading data from logging information file, IOException occured." );
		}

		int isNewLogProperties = 0;

		//////////////////////////////////////////////////
		// Log 위치 정보를 %SCH_HOME%에서 OZSchedulerHome으로 바꿔 치기를 한다.
		//////////////////////////////////////////////////
		Vector vKeys = logProperties.propertyNames();
		SortProperties newLogProperties = new SortProperties();
		Properties javaLogProperties = new Properties();

		for(int i=0;i<vKeys.size();i++) {
			String key = (String)vKeys.elementAt(i);
			// Any key beginning with log4j marks the file as already in log4j form.
			if( key.startsWith("log4j") ) isNewLogProperties = 1;

			newLogProperties.put(key, replaceSCHHOME(logProperties.getProperty(key)));
			javaLogProperties.put(key, replaceSCHHOME(logProperties.getProperty(key)));

			// If several keys end with ROLLING_FILE.File, the last in enumeration order sets the
			// result log file name.
			if ( key.endsWith("ROLLING_FILE.File") )
			    logAppenderFileName = replaceSCHHOME(logProperties.getProperty(key));
		}

		/////////////////////////////////////////////////////////////
		// scheduler_server_log.properties가 log4j 방식이 아닌 경우
		// log4j 설정값 변경해 주기
		/////////////////////////////////////////////////////////////

		if (isNewLogProperties == 0 && vKeys.size() > 0) {
			// Only older-format, non-empty files are passed to LogConfigurator2, and it receives
			// the %SCH_HOME%-resolved values.
			new LogConfigurator2().configure(newLogProperties);
		}

		String removeParam = logProperties.getProperty("REMOVE_PARAM_FILE");
		// The value is trimmed only for the blank test; the comparisons use it as read, so
		// trailing spaces such as "none " map to REMOVE_PARAM_FILE_TRUE.
		if (removeParam != null && removeParam.trim().length() != 0){
			if(removeParam.equalsIgnoreCase("false")){ 
				removeParamFile = PropertiesManager.REMOVE_PARAM_FILE_FALSE;
			} else if(removeParam.equalsIgnoreCase("none")){ 
				removeParamFile = PropertiesManager.REMOVE_PARAM_FILE_NONE;
			}else {
				removeParamFile = PropertiesManager.REMOVE_PARAM_FILE_TRUE;
			} 
		} else {
			removeParamFile = PropertiesManager.REMOVE_PARAM_FILE_TRUE;
		}
		// The scheduler's logger categories are taken only after the configuration above has been
		// applied; in SVG service mode the main logger uses the OZHTML5Manager category instead.
		OZScheduler.cat = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".OZScheduler");
		if (OZScheduler.SVGSERVICE) {
			OZScheduler.cat = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".OZHTML5Manager");
		}
		OZScheduler.monitorCat = OZLogManager.getLogger("scheduler_monitor");
		
		
		// cat stays null until this line, so nothing that logs through cat may run earlier; the
		// property helpers called below rely on it already being set here.
		cat = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".PropertiesManager");
		
		// 로그파일 rolling에 관한 설정값 Load
		// ResultLog.MaxFileSize : 로그파일 최대 크기
		// ResultLog.MaxBackupIndex : 롤오버 최대 값
		maxResultFileSize = parseFileSize(getStringProperty(newLogProperties, "ResultLog.MaxFileSize", "500KB",true));
		// Defaults apply here: "500KB" parses to 500 × 1024 = 512000 bytes, and the backup index
		// falls back to 3.
		maxResultBackupIndex = getIntProperty(newLogProperties, "ResultLog.MaxBackupIndex", 3, true);

		resultAppenderType = getStringProperty(newLogProperties, "ResultLog.RollingType", defaultRollingType, true);
		resultDatePattern  = getStringProperty(newLogProperties, "ResultLog.DatePattern", "yyyy-MM-dd", true);
		
		// UDL is switched on before its class is loaded, because initUDL, called from
		// setUDLClassInstance, acts only when udlActive is true.
		setUDLActive("true".equalsIgnoreCase(newLogProperties.getProperty(KEY_UDL_ACTIVE, "false")));
		if (udlActive) setUDLClassInstance(newLogProperties.getProperty(KEY_UDL_Class, ""));
		if(loaderFlag) return;
	}
	
	/**
	 * MaxFileSize(100MB or 100KB)에서 KB, MB, GB를 지원한다.
	 * @param 	strSize
	 * @return	long
	 * @exception SchedulerException
	 */
	private static long parseFileSize(String strSize) throws SchedulerException {
		
		//공백 제거 및 대문자 변경
		strSize = strSize.trim();
		strSize = strSize.toUpperCase();
		
		// Only the first unit found counts, and the text before it is parsed. For example, "10mb"
		// becomes "10MB" and then "10", giving 10 × 1048576 = 10485760; text with no unit is taken
		// as bytes.
		long multiple = 1;
		int idx = -1;
		
		//KB인식
		if((idx = strSize.indexOf("KB")) != -1){
			multiple = 1024;
			strSize = strSize.substring(0, idx);
		}else if((idx = strSize.indexOf("MB")) != -1){ //MB 인식
			multiple = 1024 * 1024;
			strSize = strSize.substring(0, idx);
		}else if((idx = strSize.indexOf("GB")) != -1){ //GB 인식
			// 1024 * 1024 * 1024 is 1073741824, which still fits in int before the product is
			// widened to long below.
			multiple = 1024 * 1024 * 1024;
			strSize = strSize.substring(0, idx);
		}
		
		try {
			return Long.parseLong(strSize)*multiple;
		} catch (NumberFormatException e) {
			// The message shows the text that remains after the unit was cut off.
			throw new SchedulerException("Result log file size("+strSize+") is invalid.");
		}
	}
	
    /**
     * OZ Viewer, OZ Scheduler Task, OZScheduler Task Repository 등 Directory를 생성한다.
     * 
     * @param dir 생성할 Directory
     * @throws SchedulerException if 
     * <li> a directory specified is not valid or not to be
     * <li> a directory can't be made. 
     */
	private static void ensureDirectory(String dir) throws SchedulerException {
		// An existing path must be a directory; a missing one is created together with any missing
		// parents, and its creation is logged.
		File oFile = new File(PathNormalizer.normalize(dir));
		if (oFile.exists()) {
            if (!oFile.isDirectory())
                throw new SchedulerException(20601002, "'" + oFile + "' is not a directory");
        }
        else {
	        if (!oFile.mkdirs())
	            throw new SchedulerException(20601001, "can't make a directory '" + oFile + "'..");
	        cat.info(oFile+" directory is newly created.");
		}
	    
	}

	/**
	 * OZScheduler Property File에서 int형 값을 읽어온다.
     * @param properties	int형 값을 읽어올 Property
	 * @param  strKey  Property에서 읽어올 key
	 * @param  defaVal 값이 없을 때 사용할 기본 값
	 * @param  useDefault 기본값을 사용할 경우 true, 사용하지 않을 경우(Integer.MIN_VALUE 반환) false.
     * @return 읽어온 int 값
	 */
	private static int getIntProperty(SortProperties properties,
			String strKey, int defaVal, boolean useDefault) {
		String value = properties.getProperty(strKey);
		// Integer.MIN_VALUE is the in-band marker for "no usable value" that callers test for, so
		// it cannot be used as a real setting.
		if ( value == null && !useDefault) {
			return Integer.MIN_VALUE;
		}
		if ( value == null) {
			cat.warn("[Key : " + strKey + "] Configuration value doesn't exist. Default value(" + defaVal + ") will be used.");
			// The default is written back into the set as text, so a later save includes it.
			properties.put(strKey, String.valueOf(defaVal));
			return defaVal;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
		    // For ViewerConcurrentCount any non-number means unlimited; values other than "n" are
		    // also logged as errors.
		    if ("ViewerConcurrentCount".equals(strKey)) {
		        if ("n".equalsIgnoreCase(value)) {
		            return Integer.MAX_VALUE; 
		        } 
		        cat.error("[Key : " + strKey + ", Value : " + value +"] Configuration value is not valid number format.");
		        return Integer.MAX_VALUE; 
            }
	    	cat.error("[Key : " + strKey + ", Value : " + value +"] Configuration value is not valid number format." +
	    			" Default value("+defaVal+") will be used.");
	    	// For every other key a malformed value yields MIN_VALUE, not defaVal, so callers
	    	// either keep the previous value or substitute 0.
	    	return Integer.MIN_VALUE;
        }
	}
	
	/**
	 * bLoader is stored in loaderFlag, and a throwaway instance runs initialize, because the
	 * host-file loaders are instance methods.
	 */
	public static void startLoader(String propertisFileName, boolean bLoader) throws SchedulerException{
		loaderFlag = bLoader;
		(new PropertiesManager()).initialize(propertisFileName);
	}

	private void initialize(String propertisFileName) throws SchedulerException
	{
        SortProperties hostProperties;
        
        //////////////////////// 
		// Locate home directory
        ////////////////////////
        
        String	reqPath = System.getProperty("path.oz.scheduler.home");
		// Without -Dpath.oz.scheduler.home, the host file is looked up on the classpath and may
		// name the home itself; if it does not, "." is used.
		if (reqPath == null) {
			// -Dpath.oz.scheduler.home로부터 정보를 받아올 수 없음
		    hostProperties = loadPropertiesFromClasspath(propertisFileName);			
			String pathViaProperties = hostProperties.getProperty("path.oz.scheduler.home");
			if (pathViaProperties == null) {
				pathViaProperties = ".";
				System.out.println("Can't find 'path.oz.scheduler.home' in any where. Default value '.' will be used.");
			}
			try {
				// The canonical form resolves "." and relative parts; if that fails, the absolute
				// form of "." is used.
				homeDir = new File(pathViaProperties).getCanonicalPath();
			} catch (IOException e) {
				System.out.println("Can't find '" + pathViaProperties + "' in any where. Default value '.' will be used.");
				homeDir = new File(".").getAbsolutePath();
			}
		}
		else {
			System.out.println("The path of OZScheduler home directory is set by System Property.");
			// With the system property set, the path is used as given, and the host file must then
			// exist under <home>/conf or startup fails.
			homeDir = new File(reqPath).getPath();
			
			hostProperties = loadPropertiesFromHome(new File(homeDir + "/conf", propertisFileName).getPath());
		}
		// homeDir is now final for this run, and every replaceSCHHOME call below depends on it.
		schedulerHomePath = homeDir;
		// Built from the fixed name ozscheduler.properties, whatever file name was passed in.
		homePropertiesPath = homeDir + "/conf/ozscheduler.properties"; 

		////////////////////// 
		// Locate LOG Property File absolute path
        ////////////////////////
		logCfgFilePath = replaceSCHHOME(hostProperties.getProperty("path.scheduler_log.file", "%SCH_HOME%/conf/scheduler_server_log.properties"));
		
        ////////////////////////
        // Locate Propertise File absolute path
        ////////////////////////
        schedulerFilePath = replaceSCHHOME(hostProperties.getProperty("path.scheduler.file", "%SCH_HOME%/conf/scheduler_server.properties"));
        // Must be set before reloadConfiguration, because applyProperties loads this holiday file
        // whenever TaskHoliday is true.
        taskHolidayFilePath = replaceSCHHOME(hostProperties.getProperty("path.taskholiday.file", "%SCH_HOME%/conf/TaskHoliday.xml"));
       
		// 프로퍼티 파일을 로딩한다.
		reloadConfiguration();
		
		// Read without a default, so a missing or malformed SchedulerPort leaves
		// Integer.MIN_VALUE; like the logging below, it needs cat, which reloadConfiguration has
		// just created.
		schedulerPortNo = getIntProperty(hostProperties, "SchedulerPort", 0, false);
		
		// The *Spec fields keep the text with %SCH_HOME% unresolved, while the *Path fields above
		// hold the resolved paths.
		schedulerFileSpec = hostProperties.getProperty("path.scheduler.file", "%SCH_HOME%/conf/scheduler_server.properties");
		logCfgFileSpec = hostProperties.getProperty("path.scheduler_log.file", "%SCH_HOME%/conf/scheduler_server_log.properties");
		taskHolidayFileSpec = hostProperties.getProperty("path.taskholiday.file", "%SCH_HOME%/conf/TaskHoliday.xml");

		// 서버 정보 저장
		OZServerSystem.saveServerInformation(cat, schedulerHomePath, schedulerFilePath);
		
		//////////////////////////////////////////////////////////////////////////
		// Locate html5manager properties file absolute path	
		//////////////////////////////////////////////////////////////////////////
		
		String html5ManagerPF = replaceSCHHOME(hostProperties.getProperty("path.html5manager.file", "%SCH_HOME%/conf/html5manager.properties"));
		String html5SVGViewerPF = replaceSCHHOME(hostProperties.getProperty("path.scheduler_svgviewer.file", "%SCH_HOME%/conf/html5svgviewer.properties"));
		
		// The legacy html5svgviewer file is used only when it exists and the html5manager file
		// does not. Otherwise the html5manager path is chosen even if missing, and its loader then
		// falls back to built-in values.
		if(!(new File(html5ManagerPF)).exists() && (new File(html5SVGViewerPF)).exists()){
			html5SVGViewerPropertiesPath = html5SVGViewerPF;
			loadHtml5SVGViewerProperties();
		}else{
			html5SVGViewerPropertiesPath = html5ManagerPF;
			loadHtml5ViewerDefaultProperties();
		}
		html5ManagerFileSpec = hostProperties.getProperty("path.html5manager.file", "%SCH_HOME%/conf/html5manager.properties");

		licenseFileSpec = hostProperties.getProperty("path.scheduler.license");
		// Receives the resolved license path, or null when path.scheduler.license is missing,
		// since replaceSCHHOME passes null through.
		OZScheduler.lalala(replaceSCHHOME(hostProperties.getProperty("path.scheduler.license")));
		
		
	}
	
	
	
	public static String getLicenseFilePath() {
		// Resolved on each call from the stored spec, so it follows homeDir.
		return replaceSCHHOME(licenseFileSpec);
	}
	/**
	 * Property 변경사항을 반영하기 위해서 재설저앟다.
	 */
	private static void reloadConfiguration() throws SchedulerException {
	    
	    	
	    // Order matters here: the log configuration is loaded first to create the loggers, and
	    // only then is logProperties reused for the server file.
	    loadLogConfiguration();
			
	    // Configuration File Loading
	    
		try {
			// An unreadable server file is only reported on standard output. The empty set is then
			// applied with bReload true, which fills every key from its default.
			logProperties = new SortProperties();
			logProperties.load(new FileInputStream(schedulerFilePath));
		} catch (IOException e) {
			System.out.println(
				"[Configuration File : " + schedulerFilePath + "] " +
				"In reading data from configuration file, IOException occured. " +
				"Default values will be setted." + StringUtil2.getErrorMessage(e));
		}
		
		applyProperties(logProperties, true);
		
	}
	
	private static void loadHtml5SVGViewerProperties() throws SchedulerException{
		try {
			html5SVGViewerProperties = new SortProperties();
			html5SVGViewerProperties.load(new FileInputStream(html5SVGViewerPropertiesPath));
			
			// Each setting uses the legacy lower-camel key when it is present and otherwise the
			// current key name, so both file formats load.
			if(html5SVGViewerProperties.get("html5SVGViewerRepositoryFilePath") != null){
				svgViewerRepositoryPath = replaceSCHHOME(getStringProperty(html5SVGViewerProperties, "html5SVGViewerRepositoryFilePath", "%SCH_HOME%/SVGViewerRepository", true));
			}else{
				svgViewerRepositoryPath = replaceSCHHOME(getStringProperty(html5SVGViewerProperties, "RepositoryFileRootPath", "%SCH_HOME%/Html5ManagerRepository", true));
			}
			if(html5SVGViewerProperties.get("deleteFileTime") != null){
				svgViewerRepositoryCleanTime = getIntProperty(html5SVGViewerProperties, "deleteFileTime", 20, true);
			}else{
				svgViewerRepositoryCleanTime = getIntProperty(html5SVGViewerProperties, "DeleteFileTime", 20, true);
			}
			
			if(html5SVGViewerProperties.get("html5SVGServerURL") != null){
				connectionServlet = getStringProperty(html5SVGViewerProperties, "html5SVGServerURL", "", true);
			}else{
				connectionServlet = getStringProperty(html5SVGViewerProperties, "ServerURL", "", true);
			}
			
			if(html5SVGViewerProperties.get("html5SVGViewerRepositoryFilePath") != null){
				svgViewerRepositoryPathWebconsole = getStringProperty(html5SVGViewerProperties, "html5SVGViewerRepositoryFilePath", "%SCH_HOME%/SVGViewerRepository", true);
			}else{
				svgViewerRepositoryPathWebconsole = getStringProperty(html5SVGViewerProperties, "RepositoryFileRootPath", "%SCH_HOME%/Html5ManagerRepository", true);
			}
			
			if(html5SVGViewerProperties.get("deleteFileImmediately") != null){
				fileImmediately = "true".equalsIgnoreCase(getStringProperty(html5SVGViewerProperties, "deleteFileImmediately", "false", true));
			}else{
				fileImmediately = "true".equalsIgnoreCase(getStringProperty(html5SVGViewerProperties, "DeleteFileImmediately", "false", true));
			}
			
			
			
		} catch (Exception e){
			// Any error, such as a missing file, falls back to these built-in values.
			svgViewerRepositoryPath = replaceSCHHOME("%SCH_HOME%/Html5ManagerRepository");
			svgViewerRepositoryCleanTime = 20;
			connectionServlet = "";
			svgViewerRepositoryPathWebconsole = "%SCH_HOME%/Html5ManagerRepository"; 
			fileImmediately = false;
		}
		
		// The directory is ensured outside the try, so a repository path that cannot be created
		// still stops startup.
		ensureDirectory(svgViewerRepositoryPath);
		//삭제 Handler 실행...
		try {
			// Cleaner failures are only logged; svgViewerRepositoryClean stays assigned even when
			// init throws.
			svgViewerRepositoryClean = new SVGViewerRepositoryCleaner();
			cat.debug("HTML5Manager repository clean service init.");
			svgViewerRepositoryClean.init(cat);
		} catch (Exception e){
			cat.warn(e);
		}
	}
	/**
	 * Same flow as loadHtml5SVGViewerProperties, but reads only the current key names.
	 */
	private static void loadHtml5ViewerDefaultProperties() throws SchedulerException{
		try {
				html5SVGViewerProperties = new SortProperties();
				html5SVGViewerProperties.load(new FileInputStream(html5SVGViewerPropertiesPath));
				svgViewerRepositoryPath = replaceSCHHOME(getStringProperty(html5SVGViewerProperties, "RepositoryFileRootPath", "%SCH_HOME%/Html5ManagerRepository", true));
				svgViewerRepositoryCleanTime = getIntProperty(html5SVGViewerProperties, "DeleteFileTime", 20, true);
				connectionServlet = getStringProperty(html5SVGViewerProperties, "ServerURL", "", true);
				svgViewerRepositoryPathWebconsole = getStringProperty(html5SVGViewerProperties, "RepositoryFileRootPath", "%SCH_HOME%/Html5ManagerRepository", true);
				fileImmediately = "true".equalsIgnoreCase(getStringProperty(html5SVGViewerProperties, "DeleteFileImmediately", "false", true));
		} catch (Exception e){
			svgViewerRepositoryPath = replaceSCHHOME("%SCH_HOME%/Html5ManagerRepository");
			svgViewerRepositoryCleanTime = 20;
			connectionServlet = "";
			svgViewerRepositoryPathWebconsole = "%SCH_HOME%/Html5ManagerRepository";
			fileImmediately = false;
		}
		ensureDirectory(svgViewerRepositoryPath);
		try {
			svgViewerRepositoryClean = new SVGViewerRepositoryCleaner();
			cat.debug("HTML5Manager repository clean service init.");
			svgViewerRepositoryClean.init(cat);
		} catch (Exception e){
			cat.warn(e);
		}
	}
	
	/**
	 * Property 변경사항을 반영하기 위해서 재설저앟다.
	 * bReload가 true이면 값이 없는 항목에 기본값을 사용한다.
	 */
	private static void applyProperties(SortProperties props, boolean bReload) throws SchedulerException{
		// Every key is logged first: USL.useCheck is always logged as true, and any key containing
		// "password", in any letter case, is masked.
		cat.info("--- Contents in Configuration Properties ---");
		Vector vKeys = props.propertyNames();
		for(int i=0;i<vKeys.size();i++) {
			String key = (String)vKeys.elementAt(i);
			if(key.equalsIgnoreCase("USL.useCheck")){
				cat.info(key+"="+"true");
			}else if(key.toLowerCase().indexOf("password") != -1){
				// 비밀번호는 로그에 남기지 않는다.
				cat.info(key+"="+"********");
			}else {
				cat.info(key+"="+props.getProperty(key));
			}
		}
		cat.info("--------------------------------------------");
		
		//
		// 변경 가능 항목(Reload)
		//
		
		// Scheduling Info Repository File Root Directory
        String strTemp = getStringProperty(props, "SchedulingInfoFilePath", "%SCH_HOME%/ScheduledTask", bReload);
		// Each path key is kept in two forms: the raw text for saving and snapshots, and the
		// %SCH_HOME%-resolved directory for use.
		if (strTemp != null) {
			taskInfoDir = replaceSCHHOME(strTemp);
			schedulingInfoFilePath = strTemp;
		}
		// 임시 파일 관련
		strTemp = getStringProperty(props, "TempRepositoryFilePath", "%SCH_HOME%/TempRepository", bReload);
		if (strTemp != null) {
			tempRepositoryDir = replaceSCHHOME(strTemp);
			tempRepositoryFilePath = strTemp;
		}
		// UseSMTP is read without a default; when it is missing, a present SMTPServer key turns
		// SMTP on.
		useSMTP = "true".equalsIgnoreCase(getStringProperty(props, "UseSMTP", "false", false));
		//UseSMTP 설정값이 없으면 SMTPServer 설정 여부로 판단...
		if(props.getProperty("UseSMTP") == null && props.getProperty("SMTPServer") != null) useSMTP = true;
		// SMTP Server
		strTemp = getStringProperty(props, "SMTPServer", "", bReload);
		if (strTemp != null) {
			smtpServer = strTemp;
		}
		// SMTP Server Port
		int nTemp = getIntProperty(props, "SMTPServerPort", 25, bReload);
		// A malformed port keeps the previous value, even on a full reload.
		if (nTemp != Integer.MIN_VALUE) {
			smtpServerPort = nTemp;
		}
		
		strTemp = getStringProperty(props, "MailFrom", "", bReload);
		if (strTemp != null) {
			mailFrom = strTemp;
		}

		// Repository File Root Directory
		strTemp = getStringProperty(props, "RepositoryFileRootPath", "%SCH_HOME%/Repository", bReload);
		if (strTemp != null) {
			repositoryRootDir = replaceSCHHOME(strTemp);
			repositoryFileRootPath = strTemp;
		}

		// External Program Directory Name
		strTemp = getStringProperty(props, "ExternalProgramFilePath", "%SCH_HOME%/External", bReload);
		if (strTemp != null) {
			externalProgramDir = replaceSCHHOME(strTemp);
			externalProgramFilePath = strTemp;
		}

		// Viewer Type
		strTemp = getStringProperty(props, "ViewerType", "ActiveX", false);
		// ViewerType is read without a default; when it is empty the older ViewType key is tried,
		// which is also the key getProperties emits.
		if (!StringUtil2.isEmpty(strTemp)) {
			viewerType = strTemp;	
		}else{
			// ViewerType이 비어있으면 이전 키(ViewType)로 읽는다.
			strTemp = getStringProperty(props, "ViewType", "ActiveX", bReload);
			if (strTemp != null) {
				viewerType = strTemp;
			}
		}
		
		// strTemp here may come from either key; this branch only logs the error.
		if ("Applet".equalsIgnoreCase(strTemp) && OZServerSystem.IS_15_UNDER) {
			cat.error("Applet Viewer is available in more than JRE1.5. your jre version is " + OZServerSystem.JDK_VERSION + ". Therefore ActiveX is set.");
		}
		
		// Error Notify To Sender Mail
		strTemp = getStringProperty(props, "ErrorNotifyToSender", "false", bReload);
		if (strTemp != null) {
		    errorNotifyToSender = strTemp.equalsIgnoreCase("true") ? true : false;
		}
		
		//////////////////
		// Debug Mode
		// #ViewerDebug=true
		//////////////////
		strTemp = getStringProperty(props, "ViewerDebug", "false", true);
		// ViewerDebug always falls back to false, so a setProperties call that omits it turns
		// debug mode off.
		if (strTemp != null) {
		    debugMode = strTemp.equalsIgnoreCase("true") ? true : false;
		}
		leaveDataModuleWhenExporting = props.getProperty("LeaveDataModuleWhenExportingReport", "false").equals("true");
		executeDebug                 = props.getProperty("ExecuteDebug", "false").equals("true");
		
		// SMTP User
		smtpUserId = null;
		// Credentials are cleared and rebuilt from this set on every apply; the encrypted forms
		// are handled last, so they override the plain ones.
		smtpUserPassword = null;
		
		String smtpUserId_pr = getStringProperty(props, "SMTPUserID", null, bReload);
		String smtpUserPassword_pr = getStringProperty(props, "SMTPUserPassword", null, bReload);
		String smtpUserId_encrypted = getStringProperty(props, "SMTPUserID_encrypted", null, bReload);
		String smtpUserPassword_encrypted = getStringProperty(props, "SMTPUserPassword_encrypted", null, bReload);
		// logProperties is left holding only the form in use, which saveProperties and
		// getProperties then write back.
		if(!StringUtil2.isEmpty(smtpUserId_pr)){
			smtpUserId = smtpUserId_pr;
			logProperties.setProperty("SMTPUserID",smtpUserId_pr);
		}else{
			logProperties.setProperty("SMTPUserID",null);
		}
		
		if(!StringUtil2.isEmpty(smtpUserId_encrypted)){
			// The decrypted ID is taken from element 1 of the array that Auth.denc returns, and it
			// replaces any plain ID set just above.
			smtpUserId = Auth.denc(smtpUserId_encrypted)[1];
			logProperties.setProperty("SMTPUserID",null);
			logProperties.setProperty("SMTPUserID_encrypted",smtpUserId_encrypted);
		}else{
			logProperties.setProperty("SMTPUserID_encrypted",null);
		}
		
		if(!StringUtil2.isEmpty(smtpUserPassword_pr)){
			smtpUserPassword = smtpUserPassword_pr;
			logProperties.setProperty("SMTPUserPassword",smtpUserPassword_pr);
		}else{
			logProperties.setProperty("SMTPUserPassword",null);
		}
		
		if(!StringUtil2.isEmpty(smtpUserPassword_encrypted)){
			smtpUserPassword = Auth.denc(smtpUserPassword_encrypted)[1];
			logProperties.setProperty("SMTPUserPassword_encrypted",smtpUserPassword_encrypted);
			logProperties.setProperty("SMTPUserPassword",null);
		}else{
			logProperties.setProperty("SMTPUserPassword_encrypted",null);
		}

		// Viewer Concurrent Count / Viewer Concurrent Count (old Key)
		nTemp = getIntProperty(props, "ViewerConcurrentCount", Integer.MAX_VALUE, false); 
		// The new key is tried without a default. Only when it is missing, not when it is
		// malformed (that already yields MAX_VALUE), is the old ViewConcurrentCount key read, with
		// MAX_VALUE as its default on reload.
		if (nTemp != Integer.MIN_VALUE) {
			viewerConcurrentCount = nTemp;
		} else {
			nTemp = getIntProperty(props, "ViewConcurrentCount", Integer.MAX_VALUE, bReload);			
			if (nTemp != Integer.MIN_VALUE) {
				viewerConcurrentCount = nTemp;
			}
		}
		
		// Viewer Timeout
		viewerTimeout = getIntProperty(props, "ViewerTimeout", 0, bReload);			
		// Missing in a partial update, or malformed, means 0.
		if (viewerTimeout == Integer.MIN_VALUE) {
			viewerTimeout = 0;
			
		}
		
		// taskRetry
		taskRetry = "true".equalsIgnoreCase(getStringProperty(props, "TaskRetry", "true", true));
		
		// mailSendRetryCount
		nTemp = getIntProperty(props, "MailSendRetryCount", PropertiesManager.DEFAULT_MAILSENDRETRYCOUNT, bReload);
		if (nTemp != Integer.MIN_VALUE) mailSendRetryCount = nTemp;
		// mailSendRetryPeriodTime
		nTemp = getIntProperty(props, "MailSendRetryPeriodTime", PropertiesManager.DEFAULT_MAILSENDRETRYPERIODTIME, bReload);
		if (nTemp != Integer.MIN_VALUE) mailSendRetryPeriodTime = nTemp;
		
		taskHoliday = "true".equalsIgnoreCase(getStringProperty(props, "TaskHoliday", "false", true));
		// Holiday data is loaded again from the path set in initialize each time an apply finds
		// TaskHoliday enabled.
		if(taskHoliday) {
			TaskHolidayLoader t = new TaskHolidayLoader(taskHolidayFilePath);
			t.load();
		}
		
		
		// Location of oz scheduler task information directory
		ensureDirectory(taskInfoDir);
		// These directories are ensured after their paths are assigned; a failure throws out of
		// applyProperties and leaves the settings below unapplied.
		ensureDirectory(tempRepositoryDir);
		
		// Location of oz scheduler external program directory 
		ensureDirectory(externalProgramDir);
		
		/////////////////
		// SSL 사용여부
		/////////////////
		enableSSL = "true".equalsIgnoreCase(getStringProperty(props, "EnableSSL", "false", true));
		
		/////////////////
		// 제목 필터
		/////////////////
		subjectPrefix = getStringProperty(props, "PrefixSubjectMessage", "", true);
		
		
		/////////////////
		// OZ User Defined Extender
		/////////////////
		List udeOption = new ArrayList();
		// Reset first, so that a removed mail.smtp.user entry stops overriding SMTPUserID in
		// getSMTPAuthenticator.
		javaMailSmtpUser = "";
		Vector keys = props.propertyNames();
		// The UDE map is rebuilt from scratch, so entries missing from this set are dropped.
		udeClasses.clear();
		for(int i=0;i<keys.size();i++) {
			String key = (String)keys.get(i);
			if (key.startsWith("OZ_UDE")) {
				String val = props.getProperty(key);
				
				if(!StringUtil2.isEmpty(val)) {
					// Removes the 7-character "OZ_UDE." prefix and the last dot-suffix; for
					// example, OZ_UDE.pdf.classname gives pdf.
					key = key.substring(7,key.lastIndexOf("."));
					try {
						// Only classes that Class.forName can load are registered; the rest are
						// logged and skipped.
						Class.forName(val);
						udeClasses.put(key, val);
					} catch(Exception e) {
						cat.warn("UDE Class ["+key +"="+val+"] is not classpath error.",e);
					}
				}
			}
			if (key.startsWith("JavaMail")) {
				String val = props.getProperty(key).trim();
				// Removes the 9-character "JavaMail." prefix, so JavaMail.mail.smtp.auth=true
				// becomes the entry mail.smtp.auth=true.
				key = (key.substring(9).trim());
				udeOption.add(key + "=" + val);
				
				if(key.equalsIgnoreCase("mail.smtp.user"))
					javaMailSmtpUser = val;
			}
		}
		
		// Replaced on each apply, so the array reflects only this set.
		javaMailProperties = (String[])udeOption.toArray(new String[]{});
		
		// SMTP Server Timeout
		// SMTPConnectionTimeout
		smtpConnectionTimeout = getIntProperty(props, "SMTPConnectionTimeout", 0, bReload);
		if (smtpConnectionTimeout == Integer.MIN_VALUE) {
			smtpConnectionTimeout = 0;
		}
		
		// SMTPSendTimeout
		smtpSendTimeout = getIntProperty(props, "SMTPSendTimeout", 0, bReload);
		if (smtpSendTimeout == Integer.MIN_VALUE) {
			smtpSendTimeout = 0;
		}	
		
		// idle-time.
		idleTimeActive = "true".equalsIgnoreCase(getStringProperty(props, "IdleTime.Active" , "false", false  ));
		
		idleTimeClassName = getStringProperty( props, "IdleTime.Classname", "", true );
		try {
			// A new plug-in instance is created on each apply that names a class. Any failure,
			// including linkage errors caught as Throwable, turns idle time off and clears the
			// class name.
			if ( idleTimeClassName.length() > 0) {
				idleTimeInstance = Class.forName(idleTimeClassName).newInstance();
				cat.debug("oz scheduler idletime service init.");			
				if(idleTimeInstance instanceof OZSchedulerIdleTime){
					((OZSchedulerIdleTime)idleTimeInstance).init(((OZCategory)cat).getCategory());
				} else {
					((OZSchedulerIdleTimeOZLog)idleTimeInstance).init(cat);
				}
			}
		} catch ( Throwable e ) {
			cat.warn("IdleTime Class [" + idleTimeClassName + "] is not classpath error.",e);
			idleTimeInstance = null;
			idleTimeActive = false;
			idleTimeClassName = "";
		}
		
		idleTimeOvertime = getIntProperty( props, "IdleTime.Overtime", 0, bReload );
		
		// Malformed, or missing in a partial update, means 0, which records no start time.
		if (idleTimeOvertime == Integer.MIN_VALUE) {
			idleTimeOvertime = 0;
		}
		
		// idleTime 서비스와 Overtime이 설정된 경우 시작 시간 기록
		if ( idleTimeInstance != null && idleTimeOvertime > 0 ) idleTimeStart = System.currentTimeMillis();
		// for Applet
		if( !(viewerConcurrentCount != Integer.MAX_VALUE || !viewerType.equalsIgnoreCase("Applet"))){ 
			// Reached only when the concurrent count is unlimited and the viewer type is Applet.
			memoryPercentage = getIntProperty(props, "LimitedViewerCount_MemoryPercentage", 0, bReload);
			if (memoryPercentage == Integer.MIN_VALUE) memoryPercentage = 0;
		}
		else
		{
			memoryPercentage = 0;
		}
		
		// Repository File Clean Handler
		if (repositoryFileCleaner != null) {
			// Any running cleaner is stopped before the new value is read, so an apply with 0, or
			// with the key missing from a partial update, leaves no cleaner running.
			repositoryFileCleaner.stopClean();
			repositoryFileCleaner = null;
		}
		repositoryFileDeleteTime = getIntProperty(props, "RepositoryFileDeleteTime", 0, bReload);
		if (repositoryFileDeleteTime == Integer.MIN_VALUE) repositoryFileDeleteTime = 0;
		
		// repositoryFileDeleteTime이 0보다 크면 핸들러 실행
		if (repositoryFileDeleteTime > 0) {
			// A new cleaner starts with the value just read, for example 5 when
			// RepositoryFileDeleteTime=5.
			repositoryFileCleaner = new RepositoryFileCleaner(repositoryFileDeleteTime);
			repositoryFileCleaner.startClean();
		}
		// TempRepositoryFiles Clean Time
		if (tempRepositoryFileCleaner != null) {
			tempRepositoryFileCleaner.stopClean();
			tempRepositoryFileCleaner = null;
		}
		tempRepositoryFileDeleteDay = getIntProperty(props, "TempRepositoryFileDeleteDay", 0, bReload);
		if (tempRepositoryFileDeleteDay == Integer.MIN_VALUE) tempRepositoryFileDeleteDay = 0;
		
		// tempRepositoryFiles Delete Day가 0보다 크면 핸들러 실행. 
		if(tempRepositoryFileDeleteDay > 0){
			// Same pattern for temporary files, restarted on every apply with the new day count.
			tempRepositoryFileCleaner = new TempRepositoryFileCleaner(tempRepositoryFileDeleteDay);
			tempRepositoryFileCleaner.startClean();
		}
		// Uses a forced default, so a partial update that omits this key turns unique names off.
		uniqueFileName = "true".equalsIgnoreCase(getStringProperty(props, "RepositoryUniqueFileName", uniqueFileNameDefault, true));
	}
	
	
	///////////////////////
	// Loading Methods
	///////////////////////

	// Config 파일 읽는 순서
	//	1. System Property
	//	2. %SCH_HOME%/conf
	//	3. CLASS_PATH

    /**
     * 홈 디렉토리로부터 설정정보를 읽어온다.
     * @param homePropertiesPath 	홈 디렉토리의 설정 파일 경로
     * 
     * @return 로딩한 properties 값.
     * 
     * @throws SchedulerException if properties file exists, but not readble
     */
	private SortProperties loadPropertiesFromHome(String homePropertiesPath) throws SchedulerException{
        SortProperties rtnProperties = null;
        
        try {
			// A missing file surfaces as FileNotFoundException, a subclass of IOException, and so
			// becomes error 20602002 just like a read failure.
			FileInputStream f = new FileInputStream(homePropertiesPath);
			System.out.println("Found '" + homePropertiesPath + "' in %SCH_HOME%/conf.");
			rtnProperties = new SortProperties();
			rtnProperties.load(f);
		} catch (IOException e) {
           throw new SchedulerException(20602002, "Fail to read a Properties file '" + homePropertiesPath + "'.");
		}
			
        return rtnProperties;
	}

	/**
	 * CLASS_PATH로부터 설정정보를 읽어온다.
     * @throws SchedulerException  
     * <li> if properties file exists, but not read error occured 
     * <li> if properties file is not exist.
	 */
	private SortProperties loadPropertiesFromClasspath(String propertiesFileSpec) throws SchedulerException{
		// The classpath root is tried first, then its conf folder; finding neither is error
		// 20602001, and a read failure is 20602002.
		InputStream ips = this.getClass().getResourceAsStream("/" + propertiesFileSpec);
		if (ips == null) // Check /CLASS_PATH/conf directory 
			ips = this.getClass().getResourceAsStream("/conf/" + propertiesFileSpec);
		
		if (ips != null) {
			System.out.println("Found '" + propertiesFileSpec + "' in CLASS_PATH.");
			SortProperties props = new SortProperties();
			try {
				props.load(ips);
				return props;
			} catch (IOException e) {
				throw new SchedulerException(20602002, "Can't read '" + propertiesFileSpec + "'. in your CLASS_PATH");
			}
		}
		else {
			throw new SchedulerException(20602001, "Can't find '" + propertiesFileSpec + "'. Check CLASS_PATH.");
		} 
	}

	/**
	 * passed 문자열에 레지스트리명('%SCH_HOME%')이 포함되어 있는지 살펴본 후, 
	 * 레지스트리명이 포함되어 있다면 실제 경로명으로 변환해준다. 그렇지 않는다면
	 * 원래 문자열을 그대로 돌려준다.
	 * 
	 * @param orgName	
	 * 		변환할 원본 문자열
	 * @return String
	 * 		레지스트리명이 변환된 최종 문자열
	 */
	public static String replaceSCHHOME(String orgName) {
		// Only the first %SCH_HOME% is replaced, and 10 is the marker's length. With homeDir
		// /opt/sch, "%SCH_HOME%/conf/a.properties" becomes "/opt/sch/conf/a.properties"; before
		// initialize sets homeDir, the marker is replaced by an empty string.
		if (orgName == null) return null;
		
		int idx = orgName.indexOf("%SCH_HOME%");
		if (idx != -1) {
			String prev = orgName.substring(0, idx);
			String next = orgName.substring(idx + 10);
			return prev + homeDir + next;
		}
		else
			return orgName;
		
	}

	/**
	 * OZScheduler Task 정보 Repository가 저장되어 있는 버퍼의 루트 디렉토리 명칭을 알려준다.
	 */
	public static String getTaskInfoDir() {
		// Resolved directory, or null until the first apply.
		return taskInfoDir;
	}

	/**
	 * TempRepository 루트 디렉토리를 알려준다.
	 */
	public static String getTempRepositoryDir() {
		return tempRepositoryDir;
	}
	
	/**
	 * OZScheduler의 Server Client Connection Port 정보를 알려준다.
	 */
	public static int getSchedulerPortNo() {
		// Integer.MIN_VALUE when SchedulerPort is missing or malformed.
		return schedulerPortNo;
	}
	
	
	/**
	 * OZ Repository root directory를 알려준다
	 */
	public static String getRepositoryRootDir() {
		// Resolved form of RepositoryFileRootPath; applyProperties does not ensure that this
		// directory exists.
		return repositoryRootDir;
	}

	
	/**
	 * OZ Scheduler 프로그램 External프로그램 폴더 Directory를 알려준다. 
	 */
	public static String getExternalProgramDir() {
		return externalProgramDir;
	}
	
	/**
	 * 설정된 Viewer Type을 알려준다.
	 * null이 반활될 경우도 있으므로 체크해야 한다.
	 */
	public static String getViewerType() {
		return viewerType;
	}

	/**
	 * Setting Scheduler가 에러가 났을 때 에러 문서를 작성자에게 전송할것인지 여부를 알려준다.
	 */
	public static boolean isErrorNotify() {
		return errorNotifyToSender;
	}

	/**
	 * Result Log File의 최대 크기를 알려준다.
	 * @return long
	 * 		결과 메세지 파일의 최대 Size
	 */
	public static long getMaxResultFileSize() {
		// Bytes after unit conversion by parseFileSize.
		return maxResultFileSize;
	}

	/**
	 * Result Log File의 최대 BackupIndex 값을 알려준다.
	 * @return int
	 * 		결과 메세지 파일의 최대 BackupIndex값
	 */
	public static int getMaxResultBackupIndex() {
		return maxResultBackupIndex;
	}

	/**
	 * Result Log File Name을 알려준다.
	 */
	public static String getLogAppenderFileName() {
		return logAppenderFileName;
	}

	/**
	 * Scheduler Server Debug Mode를 알려준다.
	 */
	public static boolean getDebugMode() {
		return debugMode;
	}

	/**
	 * OZ Scheduler Viewer가 있는 루트 Directory 명칭을 알려준다.
	 */
	public static String getViewerDir() {
		// Built from homeDir on each call, so it is right only after initialize.
		return homeDir + "/viewer";
	}


	/**
	 * OZ Scheduler aviewer가 있는 루트 Directory 명칭을 알려준다.
	 */
	public static String getAViewerDir() {
		return homeDir + "/aviewer";
	}
	
	/**
	 * Only startLoader creates an instance, to run the instance loaders.
	 */
	private PropertiesManager(){
		
	}
	/**
	 * Log Property 파일 위치 스트링을 반환한다
	 * 
	 * @return String	 
	 * 		LOG 프로퍼티 파일 위치 
	 */
	public static String getLogCfgFileName(){
		return logCfgFilePath;
	}

	
	/**
	 * LeaveDataModuleWhenExportingReport 설정값을 반환한다.
	 */
	public static boolean getLeaveDMWhenExport() {
		return leaveDataModuleWhenExporting;
	}

	/**
	 * Nothing in this class changes it, so getUseUSL returns true.
	 */
	private static boolean useUSL = true;

	public static boolean getUseUSL() {
		return useUSL;
	}
	
}
