/*
 * Names the setting keys looked up in the scheduler's configuration files, plus fixed codes for
 * task status, viewer type and task type. Most String constants are key names, not values, so
 * changing their text changes which setting is read. Interface fields are implicitly public,
 * static and final, so the constants without those modifiers behave the same as the rest.
 */
package oz.scheduler;

/**
 *  설명 : Scheduler 환경설정파일에 있는 Tag Name,<br>
 *  		Scheduler 관련 Variable 들에 대한 상수
 */
public interface SchedulerConstants  {
	
	/**
	 * Scheduler 파일 이름 관련 상수
	 */
	public static final String TASK_INFO_DIR_NAME = "SchedulingInfoFilePath";
	/**
	 * Holds the same text as KEY_PORT, so both constants read one and the same setting.
	 */
	public static final String RMI_PORT_NO_NAME = "SchedulerPort";
	public static final String TEMP_REPOSITORY_DIR_NAME = "TempRepositoryFilePath";
	public static final String REPOSITORY_ROOT_DIR_NAME = "RepositoryFileRootPath";
	public static final String EXP_REPOSITORY_DIR_NAME = "ExternalProgramFilePath";
	
	public static final String USE_SMPT = "UseSMTP";
	public static final String SMTP_SERVER_NAME = "SMTPServer";
	public static final String SMTP_SERVER_PORT_NAME = "SMTPServerPort";
	public static final String MAIL_FROM_NAME = "MailFrom";
	public static final String MAIL_CHARACTERSET = "MailCharacterSet";
	public static final String MAIL_ENABLE_SSL = "EnableSSL";
	public static final String MAIL_SUBJECT_PREFIX = "PrefixSubjectMessage";
	/* javamail 옵션 설정 사용자정의 추가*/
	public static final String JAVA_MAIL_PROPERTIES = "JavaMailProperties"; 
	public static final String SMTP_CONNECTIONTIMEOUT = "SMTPConnectionTimeout";
	public static final String SMTP_SENDTIMEOUT = "SMTPSendTimeout";
	
	public static final String KEY_REMOVE_PARAM_FILE = "REMOVE_PARAM_FILE";
	public static final String KEY_LEAVE_DM_WHEN_EXPORT = "LeaveDataModuleWhenExportingReport"; // Export 에서 DataModule파일 남기는 옵션
	
//////////////////////////////////////////////////////
////////////////Configuration Keys////////////////////
	
	//scheduler configuration keys
	static final String KEY_HOME         = "path.oz.scheduler.home";
	/**
	 * Unlike the tag names above, this key and the file keys below use dotted "path." style names.
	 */
	public static final String KEY_PORT         = "SchedulerPort";
	public static final String KEY_FILENAME     = "path.scheduler.file";
	public static final String KEY_LICENSE     = "path.scheduler.license";	
	
	//logging configuration keys
	public static final String KEY_LOG_FILENAME = "path.scheduler_log.file";
	
	
	//task holiday  configuration keys
	public static final String KEY_TASKHOLIDAY_FILENAME = "path.taskholiday.file";
	
	//SVGViewer configuration keys
	public static final String KEY_SVGVIWER_FILENAME  = "path.scheduler_svgviewer.file";
	
	public static final String KEY_HTML5MANAGER_FILENAME  = "path.html5manager.file";
	
	/**
	 * 에러 발생시 전송 여부 관련 상수
	 */
	static final String ERROR_NOTIFY_NAME = "ErrorNotifyToSender";
	
	/**
	 * Server Log 관련 상수
	 */
	public static final String RESULT_LOG = "result.log";
	/**
	 * These keys share the "ResultLog." prefix, while MAX_HISTROY below uses "ROLLING_FILE.", so
	 * the rolling settings are spread over two prefixes.
	 */
	public static final String MAX_FILE_SIZE_NAME = "ResultLog.MaxFileSize";
	public static final String MAX_BACKUP_INDEX_NAME = "ResultLog.MaxBackupIndex";
	
	public static final String MAX_HISTROY = "ROLLING_FILE.MaxHistory";
	public static final String RESULT_LOLLING_TYPE = "ResultLog.RollingType";
	public static final String RESULT_DATEPATTERN = "ResultLog.DatePattern";
	
	/**
	 * USL 관련 상수
	 */
	public static final String SERVER_USE_USL = "USL.useCheck";
	
	/**
	 * Task 실행 상태 정보 변수
	 */
	public static final char STATUS_WAITING = 'W';
	/**
	 * ScheduledTask.status starts as ' ', which matches none of these codes until a value is read
	 * from the stream.
	 */
	public static final char STATUS_RUNNING = 'R';
	public static final char STATUS_SCHEDULING_PAUSE = 'P';
	
	// NONE Task 관련 정보
	public static final char DUMMY_TYPE = 'X';
	
	/**
	 *  Report Viewer 설정 상수
	 */
	public static final String VIEWER_TYPE = "ViewerType";
	/**
	 * "ViewType" differs from VIEWER_TYPE's "ViewerType" by only two letters, and each names a
	 * separate setting.
	 */
	public static final String VIEW_TYPE = "ViewType";
	public static final String ViewerType_APPLET = "Applet";
	public static final String ViewerType_ACTIVEX = "ActiveX";
	public static final String ViewerType_1_3 = "Sun1.3";
	public static final String ViewerType_NONE = "NONE";
	
	public static final String Viewer_Concurrent_Count = "ViewerConcurrentCount";
	public static final String View_Concurrent_Count = "ViewConcurrentCount";
	public static final String Viewer_Timeout = "ViewerTimeout";
	
	/**
	 * Follows the log4j property form log4j.appender.<name>.File, here for an appender named F1.
	 */
	public static final String LOG_APPENDER_FILE = "log4j.appender.F1.File";
	
	// task type
	public static final int TASK_BASIC 		= 0;
	/**
	 * Codes run 0 to 6, and each pairs with a label below. For example, TASK_DIRECT 1 goes with
	 * "viewerTag" and TASK_BASIC_EX 5 with "NONE".
	 */
	public static final int TASK_DIRECT 	= 1;
	public static final int TASK_OZU 		= 2;
	public static final int TASK_SDM 		= 3;
	public static final int TASK_PRINT 		= 4;
	public static final int TASK_BASIC_EX 	= 5;
	
	public static final int TASK_AVIEWERTAG = 6;

	public static final String TASK_BASIC_STR = "default";
	public static final String TASK_DIRECT_STR = "viewerTag";
	public static final String TASK_OZU_STR = "OZU";
	public static final String TASK_SMD_STR = "SDM";
	public static final String TASK_PRINT_STR = "PRINT";
	/**
	 * Same text as ViewerType_NONE, so comparing text alone cannot tell a task type from a viewer
	 * type.
	 */
	public static final String TASK_BASIC_EX_STR = "NONE";
	public static final String TASK_AVIEWERTAG_STR = "AViewerTag";
	
	//mail server ID / password 
	public static final String SMTP_ID = "SMTPUserID";
	public static final String SMTP_PW = "SMTPUserPassword";
	/**
	 * The encrypted credentials use their own keys, separate from the plain ID and password keys
	 * above.
	 */
	public static final String SMTP_ID_ENC = "SMTPUserID_encrypted";
	public static final String SMTP_PW_ENC = "SMTPUserPassword_encrypted";
	
	/**
	 * 재전송시  재시도 횟수.
	 */
	public static final String MAILSEND_RETRY_COUNT = "MailSendRetryCount";
	/**
	 * 재전송시 지연시간
	 */
	public static final String MAILSEND_RETRY_PERIODTIME = "MailSendRetryPeriodTime";

	// Task Holiday 
	public static final String TASK_HOLIDAY = "TaskHoliday";
	
	/**
	 * Idle Time check
	 */	
	public static final String IDLETIME_CLASSNAME = "IdleTime.Classname";
	public static final String IDLETIME_OVERTIME = "IdleTime.Overtime";
	public static final String IDLETIME_ACTIVE = "IdleTime.Active";
	
	public static final String Limited_ViewerCount_MemoryPercentage = "LimitedViewerCount_MemoryPercentage";
	/**
	 * The SVG viewer keys start lowercase ("deleteFileTime") and the HTML5 manager keys uppercase
	 * ("DeleteFileTime"). Since they differ only in case, each must be spelled exactly as given.
	 */
	public static final String SVGVIEWER_DIR_NAME = "html5SVGViewerRepositoryFilePath";
	public static final String SVGVIEWER_DELETEFILETIME = "deleteFileTime";
	public static final String SVGVIEWER_CONNECTION_SERVLET = "html5SVGServerURL";
	public static final String SVGVIEWER_DELETE_FILE_IMMEDIATELY = "deleteFileImmediately";
	/**
	 * Same text as REPOSITORY_ROOT_DIR_NAME, so both constants look up the one
	 * "RepositoryFileRootPath" key.
	 */
	public static final String HTML5MANAGER_DIR_NAME = "RepositoryFileRootPath";
	public static final String HTML5MANAGER_DELETEFILETIME = "DeleteFileTime";
	public static final String HTML5MANAGER_CONNECTION_SERVLET = "ServerURL";
	public static final String HTML5MANAGER_DELETE_FILE_IMMEDIATELY = "DeleteFileImmediately";
	
	public static final String REPOSITORYFILE_DELETETIME = "RepositoryFileDeleteTime";
	// 스케줄 태스크 재시도횟수
	public static final String TASK_RETRY = "TaskRetry";
	// 결과 파일 이름 지정 방식
	public static final String UNIQUE_FILENAME = "RepositoryUniqueFileName";
	// OZTemp 파일 삭제 기간
	public static final String TEMPREPOSITORYFILE_DELETEDAY = "TempRepositoryFileDeleteDay";
}
