/*
 * Backs a report repository with relational tables plus a directory of files, using either an
 * external pooled database chosen by alias or an embedded HSQLDB file database under ROOT_PATH.
 * setProperty must run first: it fills the static configuration, builds the shared db, dbtree and
 * fu helpers, and can load an external login class. openRepository then creates or upgrades the
 * tables in a fixed order. Only after that does it build the category, item, history, user, group,
 * permission, multi-login and external-account handlers that callers reach through the getters.
 * The remaining methods serve those handlers: login and IP checks, name and path validation,
 * permission byte arithmetic, and turning result-set rows into item and category lists.
 */
package oz.framework.repositoryex.adapter.rdb;

import com.forcs.log4oz.ICategory;
import com.forcs.log4oz.IRollingFileAppender;
import com.forcs.log4oz.OZAppenderSuper;
import com.forcs.log4oz.OZLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;

import oz.external.login.OZRepositoryExternalLogin;
import oz.framework.cp.io.Environment;
import oz.framework.cp.message.repository.OZCompatiblizer;
import oz.framework.db.Auth;
import oz.framework.db.ConnectionPoolInfo;
import oz.framework.db.OZConnection;
import oz.framework.db.Vendor;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.ExternalLogin;
import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.IOZRepositoryCategory;
import oz.framework.repositoryex.IOZRepositoryGroup;
import oz.framework.repositoryex.IOZRepositoryItem;
import oz.framework.repositoryex.IOZRepositoryItemHistory;
import oz.framework.repositoryex.IOZRepositoryMultiLoginUser;
import oz.framework.repositoryex.IOZRepositoryUser;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.Cryptography;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.impl.OZCategoryInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZCategoryInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZItemInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZItemInfoListImpl;
import oz.framework.repositoryex.auth.IOZRepositoryAuthGroupCategory;
import oz.framework.repositoryex.auth.IOZRepositoryAuthGroupItem;
import oz.framework.repositoryex.auth.IOZRepositoryAuthUserCategory;
import oz.framework.repositoryex.auth.IOZRepositoryAuthUserItem;
import oz.framework.repositoryex.info.IOZItemInfo;
import oz.framework.repositoryex.info.IOZLoginInfo;
import oz.framework.ws.OZWebServiceManager;
import oz.server.LicenseHandler;
import oz.server.ManagerException;
import oz.server.OZHttpServer;
import oz.server.OZServer;
import oz.server.PathProperties;
import oz.server.ResourceManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.util.OZServerSystem;
import oz.util.SortProperties;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * The static fields below hold configuration shared by every instance loaded by the same class
 * loader, so a second setProperty call on any instance overwrites them for all; the instance
 * fields hold this repository's handlers.
 */
public class OZRDBRepositoryAdapter implements IOZRepository, TableDefinitions {
	/**
	 * Shared logger, also passed into every helper and handler this class builds, so their output
	 * goes to the same category.
	 */
	public static final OZLog cat = oz.framework.log.OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRDBRepositoryAdapter");

	/**
	 * Written into oz_system on a fresh install and on any upgrade; openRepository reads its first
	 * three characters back, e.g. "5.3" compares as 5.3, above both upgrade thresholds 5.1 and
	 * 5.2.
	 */
	public static final String RDB_REPOSITORY_VERSION = "5.3.0101 20191030 13:10";
	/**
	 * Set by setProperty and always left ending with "/", so later code can append file names such
	 * as "query.log" or "db_file" directly.
	 */
	public static String ROOT_PATH = "";
	/**
	 * Buffer size handed to the file store and to the category, item and history handlers.
	 */
	public static int BUFFER = 8192;
	/**
	 * Zero until setProperty parses REPOSITORY_ITEM_NUMBER_PER_DIRECTORY; an unparsable value
	 * falls back to the default of 500 before the value is passed to RepositoryFileStore.
	 */
	public static int ITEM_NUMBER_PER_DIRECTORY = 0;
	protected static int defaultITEM_NUMBER_PER_DIRECTORY = 500;

	/**
	 * Parsed from REPOSITORY_HISTORY_ITEM_VALID_DAYS in setProperty, falling back to the default
	 * 30 when the text is not an integer.
	 */
	public static int HISTORY_ITEM_VALID_DAYS = 0;
	public static int defaultHISTORY_ITEM_VALID_DAYS = 30;

	public static int QUERY_MAXBACKUPINDEX = 0;
	public static int defaultQUERY_MAXBACKUPINDEX = 5;

	/**
	 * Only the text "false" (any case) turns the check off; any other value, including a typo,
	 * leaves it at the default true.
	 */
	public static boolean REPOSITORY_CHECK_USER_PERMISSION = false;
	public static boolean defaultREPOSITORY_CHECK_USER_PERMISSION = true;

	protected static String ALIAS = "";
	protected String repositoryType;
	public OZRDBUtil db = null;
	public RepositoryFileStore fu = null;
	public NestedSetTree dbtree = null;
	/**
	 * One cipher instance for all adapters; openRepository and createUser pass passwords through
	 * its encrypt before storing them.
	 */
	protected static Cryptography crypto = new Cryptography();


	/**
	 * This value should be set before openRepository() invoked.
	 * <br>
	 * Default value is 'true'
	 */
	protected static boolean _accessRDBGuest = true;

	/**
	 * Reflects the REPOSITORY_RDB_BUILTIN_GUEST_ACCESS property as normalized by setProperty, and
	 * also openRepository, which forces it to false when a stored guest row already exists.
	 */
	public static boolean isRDBGuestAccess() {
		return _accessRDBGuest;
	}

	public static void setRDBGuestAccess(boolean guestAccess) {
		_accessRDBGuest = guestAccess;
	}

	/**
	 * OZServer Login 모듈 Activation 정보
	 * OZ_EXTERNAL_LOGIN.Active 값이 false 이거나 OZ_EXTERNAL_LOGIN.Class 가 비어 있는 경우
	 * false 이며 그 외의 경우 true
	 */
	protected static boolean _externalLogninActive = false;

	/**
	 * Handlers built at the end of openRepository; values given through the setters before that
	 * call are replaced when it succeeds.
	 */
	private RDBRepositoryCategory repositoryCategory = null;
	private RDBRepositoryItem repositoryItem = null;
	private RDBItemHistory repositoryItemHistory = null;
	private RdbUserManager repositoryUser = null;
	private RDBRepositoryGroup repositoryGroup = null;
	/**
	 * One object answers all four permission getters further down, so it must implement each of
	 * those interfaces.
	 */
	public RDBAuthAdapter authImpl = null;
	private MultiLoginUserHandler repositoryMultiLoginUser = null;
	private RDBAccountManager repositoryExternalLogin = null;

	/**
	 * 외부 Login 기능을 위한 Login Module.
	 */
	protected OZRepositoryExternalLogin externalLogin = null;

	/**
	 * Injects a handler directly; because openRepository builds fresh handlers, an injected one
	 * only persists if set after that call.
	 */
	public void setRepositoryCategory(RDBRepositoryCategory repositoryCategory) throws OZRepositoryException {
		this.repositoryCategory = repositoryCategory;
	}

	public void setRepositoryItem(RDBRepositoryItem repositoryItem) throws OZRepositoryException {
		this.repositoryItem = repositoryItem;
	}

	public void setRepositoryItemHistory(RDBItemHistory repositoryItemHistory) throws OZRepositoryException {
		this.repositoryItemHistory = repositoryItemHistory;
	}

	public void setRepositoryUser(RdbUserManager repositoryUser) throws OZRepositoryException {
		this.repositoryUser = repositoryUser;
	}

	public void setRepositoryGroup(RDBRepositoryGroup repositoryGroup) throws OZRepositoryException {
		this.repositoryGroup = repositoryGroup;
	}

	public void setRepositoryAuth(RDBAuthAdapter authImpl) throws OZRepositoryException {
		this.authImpl = authImpl;
	}

	public void setRepositoryMultiLoginUser(MultiLoginUserHandler repositoryMultiLoginUser) throws OZRepositoryException {
		this.repositoryMultiLoginUser = repositoryMultiLoginUser;
	}



	/**
	 * Exposes the shared static cipher, so handlers encrypt with the same instance used for the
	 * seeded passwords.
	 */
	public Cryptography getCryptography() {
		return crypto;
	}

	public IOZRepositoryCategory getRepositoryCategory() throws OZRepositoryException {
		return repositoryCategory;
	}

	public IOZRepositoryItem getRepositoryItem() throws OZRepositoryException {
		return repositoryItem;
	}

	public IOZRepositoryItemHistory getRepositoryItemHistory() throws OZRepositoryException {
		return repositoryItemHistory;
	}

	public IOZRepositoryGroup getRepositoryGroup() throws OZRepositoryException {
		return repositoryGroup;
	}

	public IOZRepositoryUser getRepositoryUser() throws OZRepositoryException {
		return repositoryUser;
	}

	public IOZRepositoryMultiLoginUser getRepositoryMultiLoginUser() throws OZRepositoryException {
		return repositoryMultiLoginUser;
	}

	public IOZRepositoryAuthGroupCategory getRepositoryAuthGroupCategory() throws OZRepositoryException {
		return authImpl;
	}

	public IOZRepositoryAuthGroupItem getRepositoryAuthGroupItem() throws OZRepositoryException {
		return authImpl;
	}

	public IOZRepositoryAuthUserCategory getRepositoryAuthUserCategory() throws OZRepositoryException {
		return authImpl;
	}

	public IOZRepositoryAuthUserItem getRepositoryAuthUserItem() throws OZRepositoryException {
		return authImpl;
	}

	public RDBAuthAdapter getAuth() {
		return authImpl;
	}



	/**
	 * Returns the RDBAccountManager wrapper built in openRepository, while getExternalLogin
	 * returns the raw loaded instance, which is null when external login is inactive or its class
	 * failed to load.
	 */
	public ExternalLogin getRepositoryExternalLogin() throws OZRepositoryException {
		return repositoryExternalLogin;
	}
	public void setRepositoryExternalLogin(RDBAccountManager repositoryExternalLogin) throws OZRepositoryException {
		this.repositoryExternalLogin = repositoryExternalLogin;
	}
	public OZRepositoryExternalLogin getExternalLogin() throws OZRepositoryException {
		return externalLogin;
	}

	/**
	 * repository 설정 값으로 레파지토리를 초기화한다.
	 *
	 * @param property               기본 프로파일 정보
	 */
	public void setProperty(SortProperties property) throws OZRepositoryException {
		// ROOT_PATH is resolved first, with the OZ home placeholder replaced through
		// PathProperties, because the temp directory, the built-in database URL and the query log
		// all derive from it.
		ROOT_PATH = PathProperties.getInstance().replaceOZHOME(property.getProperty("REPOSITORY_FILE_PATH", OZRepositoryAdapterManager.DEFAULT_REPOSITORY_FILE_PATH));

		cat.debug("Repository Root path is " + ROOT_PATH);

		/*
		 *  Repository 임시디렉토리는 따로 설정되어야 한다.
		 */
		if (OZServer.isBareStandAlone) {
			// A bare standalone server keeps temporary files inside the repository root; otherwise
			// REPOSITORY_TEMP_DIRECTORY, or its default, is resolved the same way as the root.
			OZRepositoryAdapterManager.setTempDirectory(ROOT_PATH);
		} else {
			OZRepositoryAdapterManager.setTempDirectory(PathProperties.getInstance().replaceOZHOME(property.getProperty("REPOSITORY_TEMP_DIRECTORY", OZRepositoryAdapterManager.DEFAULT_REPOSITORY_TEMP_DIRECTORY)));
		}
		cat.debug("Repository Temp directory: '" + OZRepositoryAdapterManager.getTempDirectory() + "' ");

		// Appends the trailing slash so later concatenations such as ROOT_PATH + "db_file" land
		// inside the directory; e.g. "/oz/repo" becomes "/oz/repo/".
		if (!ROOT_PATH.endsWith("/"))
			ROOT_PATH = ROOT_PATH + "/";

		if (!ROOT_PATH.endsWith("/"))
			ROOT_PATH = ROOT_PATH + "/";

		// Everything below runs inside one try, so any failure, including the
		// OZRepositoryException for a missing alias, reaches the outer catch and is rethrown with
		// code 10601000 and the original message.
		try {
			// Kept on the instance because openRepository uses it to choose between the two ALTER
			// TABLE syntaxes.
			repositoryType = property.getProperty("REPOSITORY_TYPE");
			if ("RDB".equalsIgnoreCase(repositoryType)) {
				ALIAS = property.getProperty("REPOSITORY_DB_ALIAS");
			} else if ("BuiltIn".equalsIgnoreCase(repositoryType)) {// builtin 방법.
				// Runs only for BuiltIn and only after ROOT_PATH is final, since the query log and
				// the script mirror are read and written under that directory.
				setupQueryLog(property);

				// The file database lives at ROOT_PATH + "db_file"; e.g. root "/oz/repo/" gives
				// "jdbc:hsqldb:/oz/repo/db_file", whose .script file setupQueryLog mirrors.
				String URL = "jdbc:hsqldb:" + ROOT_PATH + "db_file";
				// Pool of 20 initial and up to 1000 connections with connection checks off; with
				// auto-commit off, the rollback calls in this class's catch blocks can undo
				// partial work.
				ConnectionPoolInfo poolInfo = new ConnectionPoolInfo();
				poolInfo.setAlias("@builtin_hssql");
				poolInfo.setVendor("user");
				poolInfo.setDoConnectionCheck(false);
				poolInfo.setDriver("org.hsqldb.jdbcDriver");
				poolInfo.setURL(URL);
				Properties prop = new Properties();
				prop.put("user", "sa");
				prop.put("passwd", "");
				poolInfo.setProperties(prop);
				poolInfo.setInitConns(20);
				poolInfo.setMaxConns(1000);
				poolInfo.setAutoCommit("false");

				Vendor vendor = new Vendor();
				vendor.setName("HSSQL");
				vendor.setDriverFormat("org.hsqldb.jdbcDriver");
				vendor.setURLFormat(URL);
				vendor.setKeyFormat("user^sa^");
				ResourceManager.getInstance().getOZDBConfigManager().addVendor("HSSQL", vendor);

				try {
					// The pool is added only when no pool with this alias exists, so a repeated
					// setProperty reuses the earlier pool; a failure is logged and rethrown.
					if (ResourceManager.getInstance().getPoolManager().getPoolInfo("@builtin_hssql") == null) {
						ResourceManager.getInstance().getPoolManager().addPool(poolInfo);
					}
				} catch (Exception err) {
					cat.error("fail to make connection pool for 'built-in DB repository':", err);
					throw new OZRepositoryException("fail to make connection pool for 'built-in DB repository':" + err.getMessage());
				}
				ALIAS = "@builtin_hssql";
			}

			// Checked for every repository type; an empty alias fails here with code 10610003,
			// which the outer catch then rewraps.
			if (ALIAS == null || "".equals(ALIAS)) {
				throw new OZRepositoryException(10610003, "fatal: repository type is 'RDB' but db alias name is not set.\nplease check 'REPOSITORY_DB_ALIAS' in repository.properites");
			}

			// Any parse failure, including an empty string, falls back to 500 with a warning
			// rather than failing setup.
			String strNumber2 = property.getProperty("REPOSITORY_ITEM_NUMBER_PER_DIRECTORY", defaultITEM_NUMBER_PER_DIRECTORY+"");
			try {
				ITEM_NUMBER_PER_DIRECTORY = Integer.parseInt(strNumber2);
			} catch (Exception e) {
				ITEM_NUMBER_PER_DIRECTORY = defaultITEM_NUMBER_PER_DIRECTORY;
				cat.warn("REPOSITORY_ITEM_NUMBER_PER_DIRECTORY can't parse Integer, so setting default value 500.");
			}

			String strDays = property.getProperty("REPOSITORY_HISTORY_ITEM_VALID_DAYS", defaultHISTORY_ITEM_VALID_DAYS+"");
			try {
				HISTORY_ITEM_VALID_DAYS = Integer.parseInt(strDays);
			} catch (Exception e) {
				HISTORY_ITEM_VALID_DAYS = defaultHISTORY_ITEM_VALID_DAYS;
				cat.warn("REPOSITORY_HISTORY_ITEM_VALID_DAYS can't parse Integer, so setting default value 30.");
			}

			String strCheck = property.getProperty("REPOSITORY_CHECK_USER_PERMISSION", defaultREPOSITORY_CHECK_USER_PERMISSION+"");
			if(strCheck.equalsIgnoreCase("false")) {
				REPOSITORY_CHECK_USER_PERMISSION = false;
			} else {
				REPOSITORY_CHECK_USER_PERMISSION = defaultREPOSITORY_CHECK_USER_PERMISSION;
			}

			// These three helpers take the alias, the root and the parsed per-directory count, so
			// they must be built after parsing; openRepository dereferences db at once, which is
			// why setProperty must come first.
			db = new OZRDBUtil(cat, ALIAS);
			dbtree = new NestedSetTree(cat, db);
			fu = new RepositoryFileStore(cat, ROOT_PATH, ITEM_NUMBER_PER_DIRECTORY, BUFFER);

			//레파지토리 디렉토리를 생성 함
			new File(ROOT_PATH).mkdirs();

			// 레파지토리 GuestAccess 속성
			if( property.getProperty("REPOSITORY_RDB_BUILTIN_GUEST_ACCESS") == null ) property.setProperty("REPOSITORY_RDB_BUILTIN_GUEST_ACCESS", "true");
			// The property is normalized in place: missing becomes "true", only "false" in any
			// case disables guest access, and anything else is rewritten as "true", so later
			// readers of the same SortProperties see a canonical value.
			if( "false".equalsIgnoreCase(property.getProperty("REPOSITORY_RDB_BUILTIN_GUEST_ACCESS")) ) {
				_accessRDBGuest = false;
				property.setProperty("REPOSITORY_RDB_BUILTIN_GUEST_ACCESS", "false");
			} else {
				_accessRDBGuest = true;
				property.setProperty("REPOSITORY_RDB_BUILTIN_GUEST_ACCESS", "true");
			}

			// External Login 지원
			_externalLogninActive = false;
			String tmpExternalLoginClass = "";
			// External login is on unless OZ_EXTERNAL_LOGIN.Active is "false", so a missing Active
			// key counts as on; an empty OZ_EXTERNAL_LOGIN.Class turns it back off.
			if( "false".equalsIgnoreCase(property.getProperty("OZ_EXTERNAL_LOGIN.Active")) ) {
				_externalLogninActive = false;
			} else {
				_externalLogninActive = true;
				tmpExternalLoginClass = property.getProperty("OZ_EXTERNAL_LOGIN.Class");
				if (oz.util.StringUtil2.isEmpty(tmpExternalLoginClass)) _externalLogninActive = false;
			}

			if( _externalLogninActive ) {
				try {
					// The class is loaded by name and created through its no-argument constructor;
					// any failure, such as a missing class or a type that is not
					// OZRepositoryExternalLogin, is logged and only disables external login, so
					// setup still succeeds.
					Class<?> loginClass = Class.forName(tmpExternalLoginClass);
					externalLogin = (OZRepositoryExternalLogin) loginClass.newInstance();
				} catch (Exception e1) {
					cat.error("OZ ExternalLogin class loading error : " + e1.getMessage(), e1);
					_externalLogninActive = false;
				}
			}
		} catch (Exception e) {
			cat.error(e.getMessage(), e);
			throw new OZRepositoryException(10601000, e.getMessage());
		}
	}

	/**
	 * query.log 기록 여부를 구성하고 db_file.script 내용을 미러 파일에 기록합니다.
	 *
	 * @param property
	 *            repository.properties
	 * @exception OZRepositoryException
	 *                로거 시작 중 적어도 하나의 예외가있는 경우
	 */
	private static void setupQueryLog(SortProperties property) throws OZRepositoryException {
		// Clears old query.log files, configures a rolling log at ROOT_PATH + "query.log", then
		// seeds it with every line of the embedded database's script file, or with one initial
		// statement when no script exists yet.
		BufferedReader reader = null;

		try {
			deleteQueryLogFiles();
			String strMaxBackupIndex = ""; // repository.properties의 값
			int maxBackupIndex = 5;
			String strMaxFileSize = "";
			String maxFileSize = "10MB";
			String strImmediateFlush = "";
			boolean immediateFlush = true;
			OZLog mirrorlog = null;

			// An empty value after trimming, or one that does not parse, keeps the backup count at
			// 5 without any message.
			strMaxBackupIndex = property.getProperty("REPOSITORY_QUERY_MAXBACKUPINDEX", "5").trim();
			if( strMaxBackupIndex.length() != 0 ) {
				try {
					maxBackupIndex = Integer.parseInt(strMaxBackupIndex);
				} catch (Exception e1) {
					// do nothing
				}
			}

			strMaxFileSize = property.getProperty("REPOSITORY_QUERY_MAXFILESIZE", "10MB").trim();
			if( strMaxFileSize.length() != 0 ) maxFileSize = strMaxFileSize;

			// Immediate flush is on only for "true" in any case; an empty value keeps the default
			// true and any other text turns it off.
			strImmediateFlush = property.getProperty("REPOSITORY_QUERY_IMMEDIATEFLUSH", "true").trim();
			if( strImmediateFlush.length() != 0 ) immediateFlush = strImmediateFlush.equalsIgnoreCase("true");

			// With the built-in logger, that logger is reconfigured in place; otherwise the
			// "query_mirror" category has its appenders removed before one rolling-file appender
			// is attached, so repeated setup does not leave duplicate appenders.
			if (OZLogManager.isBuiltinLogging()) {
				// builtIn logger
				mirrorlog = com.forcs.log4oz.BuiltinLogger.getInstance();
				((com.forcs.log4oz.BuiltinLogger)mirrorlog).setRollingFile(ROOT_PATH + "query.log",
												false,
												maxBackupIndex,
												parseFileSize(maxFileSize),
												immediateFlush);
			} else {
				try {
					mirrorlog = (OZLog)OZServerSystem.getCategory("query_mirror");
				} catch (Throwable e1) {
					throw new OZRepositoryException(e1.getMessage());
				}
				if (mirrorlog != null) mirrorlog.removeAllAppenders();

				OZAppenderSuper mirrorAppender = null;
				try {
					// getAppender receives three candidate appender class names; a Throwable from
					// it becomes an OZRepositoryException, which the outer catch replaces with
					// "Failure to create query.log file".
					mirrorAppender = (OZAppenderSuper)OZServerSystem.getAppender(
										"com.forcs.log4oz.ver2.OZRollingFileAppender",
										"com.forcs.log4oz.OZRollingFileAppender",
										"com.forcs.logback.OZRollingFileAppender"
					);
				} catch (Throwable e1) {
					throw new OZRepositoryException(e1.getMessage());
				}
				mirrorAppender.setName("BUILTIN");
				// The "%m\r\n" layout writes the bare message with a CRLF line end, so each
				// mirrored script line appears unchanged.
				mirrorAppender.setLayout("%m\r\n");
				((IRollingFileAppender)mirrorAppender).setFile(ROOT_PATH + "query.log");
				((IRollingFileAppender)mirrorAppender).setMaxBackupIndex(maxBackupIndex);
				((IRollingFileAppender)mirrorAppender).setMaxFileSize(parseFileSize(maxFileSize)+"");
				((IRollingFileAppender)mirrorAppender).setImmediateFlush(immediateFlush);
				// activateOptions applies the file, size, backup and flush settings before the
				// appender is attached to the category.
				mirrorAppender.activateOptions();
				((ICategory)mirrorlog).addAppender(mirrorAppender);
			}

			// builtInDB 일경우 db_file.script 파일을 쿼리 로그로 남기기 위함.
			String scriptPath = ROOT_PATH + "db_file" + ".script";
			File scriptFile = new File(scriptPath);
			// When the script exists its lines are copied one log entry each; for a fresh database
			// a single CREATE USER statement for SA with an empty password is written instead.
			if (scriptFile.exists()) {
				reader = new BufferedReader(new FileReader(scriptFile));
				String oneLine = null;
				while ((oneLine = reader.readLine()) != null) {
					mirrorlog.info(oneLine);
				}
			} else {
				mirrorlog.info("CREATE USER SA PASSWORD \"\" ADMIN");
			}
		} catch (Exception err) {
			// Every failure becomes one generic exception; the finally block still closes the
			// reader.
			cat.error("FAILURE TO CREATE mirror file for db_file.script", err);
			throw new OZRepositoryException("Failure to create query.log file");
		}finally {
			try {
				if (reader != null) {
					reader.close();
					reader = null;
				}
			} catch (Exception e) {
				//
			}
		}
	}

	/**
	 * ROOT_PATH 의 query.log 파일들을 삭제한다.
	 */
	private static void deleteQueryLogFiles() {
		// Creates the root directory first so listFiles returns an array on a fresh install, then
		// deletes every entry whose name starts with "query.log"; delete results are not checked.
		File rootFolder = new File(ROOT_PATH);

		rootFolder.mkdirs();

		File[] files = rootFolder.listFiles();

		for (int i = 0; i < files.length; i++) {
			if (files[i].getName().startsWith("query.log")) {
				files[i].delete();
			}
		}
	}

	/*
	 * 입력받은 문자열 형식의 데이터를 Byte 단위의 Long 형식으로 변경해 주는 메쏘드.
	 */
	private static long parseFileSize(String maxFileSizeStr) {
		// The last two characters are read as the unit and the rest as the number: "10MB" gives 10
		// * 1024 * 1024 = 10485760 and "512KB" gives 512 * 1024 = 524288.
		String ms = maxFileSizeStr.trim();

		long retLong = 10;
		String numStr = "";

		try {
			numStr = ms.substring(0, ms.length() - 2);
			retLong = Long.parseLong(numStr);
		} catch(Exception e) {
			cat.error("file size : " + e.getMessage() + ", so default file size 10MB.", e);
			ms = "10MB";
		}

		String unitStr = ms.substring(ms.length() - 2);

		if( "KB".equalsIgnoreCase(unitStr) ) retLong = retLong * 1024;
		else if( "MB".equalsIgnoreCase(unitStr) ) retLong = retLong * 1024 * 1024;

		return retLong;
	}

	/**
	 * A fixed number, independent of RDB_REPOSITORY_VERSION and of the version stored in
	 * oz_system.
	 */
	public int getRepositoryVersion() {
		return 20070901;
	}

	/**
	 * 레파지토리 테이블을 확인/생성하고 레파지토리 구현 객체들을 만든다.
	 *
	 * @throws OZRepositoryException
	 */
	public void openRepository() throws OZRepositoryException {
		// All table work shares one connection and one statement. tableList is read once and
		// passed to each checkAndCreateTable call, whose true result is treated here as a newly
		// created table that needs seed rows.
		Statement stmt  = null;
		OZConnection con = null;

		try {
			// check and create repository tabless
			Vector tableList = null;
			try {
				tableList = db.getTables();
			} catch (Exception e) {
				cat.error("fail to get repository table list", e);
				throw new OZRepositoryException(10610004,
						"fail to get repository table list:"+e.getMessage());
			}

			con = db.getConn();
			stmt = con.createStatement();

			// oz_system 버전이 없거나 5 미만이면 1
			int isOZ4UpgradeMode = 0;
			// oz_system 버전이 5.1 미만이면 1 (oz_item 에 chkout_cmt 컬럼 추가)
			int isOZ5UpgradeMode_v5 = 0;
			// oz_system 버전이 5.2 미만이면 1 (oz_user 에 allow_ip, admin_id 컬럼 추가)
			int isOZ5UpgradeMode_v52 = 0;

			// step1. OZ_SYSTEM 관리 - 리파지토리의 버전 관리용 테이블
			if (db.checkAndCreateTable(stmt, systemTableDef, tableList)) {
				// Fresh install: the version table is seeded with the current version string, and
				// every upgrade flag stays 0.
				db.executeUpdate(stmt, "INSERT INTO oz_system VALUES('"+RDB_REPOSITORY_VERSION+"')");
			} else {
				// Upgrade detection, e.g. a stored "4..." has first digit 4, below 5, so OZ4 mode;
				// "5.1..." is below 5.2 only, setting the 5.2 flag; "5.0..." sets both flags; an
				// empty table or empty version counts as OZ4.
				Vector sysList = db.executeQueryStrArray(stmt, "SELECT version FROM oz_system");
				String storedVersion = null;
				if (sysList.size() > 0) storedVersion = (String)sysList.elementAt(0);
				if (oz.util.StringUtil2.isEmpty(storedVersion)) {
					isOZ4UpgradeMode = 1;
				} else {
					// A stored version must begin like "5.3" for the three-character
					// Double.parseDouble to succeed; otherwise the exception ends the whole open
					// with code 10610004.
					if (oz.util.StringUtil2.toInt(""+storedVersion.substring(0, 1)) < 5) {
						isOZ4UpgradeMode = 1;
					} else {
						isOZ4UpgradeMode = 0;

						if (Double.parseDouble(storedVersion.substring(0, 3)) < 5.2) isOZ5UpgradeMode_v52 = 1;
						if (Double.parseDouble(storedVersion.substring(0, 3)) < 5.1) isOZ5UpgradeMode_v5 = 1;
					}
				}

				// The stored version is rewritten only when some upgrade step will run; an install
				// already at this version leaves the row untouched.
				if (isOZ4UpgradeMode != 0 || isOZ5UpgradeMode_v52 != 0 || isOZ5UpgradeMode_v5 != 0) {
					db.executeUpdate(stmt, "UPDATE oz_system SET version = '"+RDB_REPOSITORY_VERSION+"'");
				}
			}

			// step2. 5.1 미만 버전의 oz_item 테이블에 chkout_cmt 컬럼을 추가한다.
			if (db.checkAndCreateTable(stmt, itemTableDef, tableList)) {

			} else {
				// chkout_cmt is added only for stores older than 5.1; the embedded database takes
				// ADD COLUMN while the RDB path uses plain ADD, so repositoryType picks the
				// dialect.
				if (isOZ5UpgradeMode_v5 != 0) {
					String sqlForChkoutCmt = "";
					if ("BuiltIn".equalsIgnoreCase(repositoryType)) {
						sqlForChkoutCmt = "ALTER TABLE oz_item ADD COLUMN chkout_cmt VARCHAR(1000)";
					} else {
						sqlForChkoutCmt = "ALTER TABLE oz_item ADD chkout_cmt VARCHAR(1000)";
					}
					db.executeUpdate(stmt, sqlForChkoutCmt);
					cat.info("Success to oz_item table added 'chkout_cmt' column.");
				}
			}

			if (db.checkAndCreateTable(stmt, itemHistoryExTableDef, tableList)) {

			}

			// 이전 버전의 히스토리 테이블이 있으면 새 히스토리 테이블로 복사한다.
			if (isOZ4UpgradeMode != 0 && !db.checkAndCreateTable(stmt, itemHistoryTableDef, tableList, false)) {
				cat.info("Copying legacy history information. ");
				try {
					String sqlStrItemVersionHistory = "INSERT INTO " + TableDefinitions.itemHistoryExTableDef[0] +
							" (id, version, chkin_user_name, chkin_time, chkin_folder) " +
							" SELECT * FROM "+ TableDefinitions.itemHistoryTableDef[0];
					db.executeUpdate(stmt, sqlStrItemVersionHistory);
					cat.info("Success to copy legacy history informations. ");
				} catch (OZRepositoryException ozre) {
					cat.error("Failed to copy legacy history informations. ", ozre);
				}
			}

			// Root category: id 0, parent -1, path "/"; the category list builders in this class
			// treat p_id -1 as having no parent.
			if (db.checkAndCreateTable(stmt, categoryTableDef, tableList)) {
				String sql_r = "INSERT INTO oz_category VALUES("+
						"0," +                  // id ==> root id is 0
						"-1," +                  // p_id
						"'/'," +                // full_path
						"'/'," +                  // name
						"'base category', "+    // desc
						db.toDateType(new Date())+","+                // creation date
						"1," +                  // owner id
						"-1," +                 // sec id
						"1," +                  // perm
						"2 )";                  // status
				db.executeUpdate(stmt, sql_r);
			}

			// Root group is seeded the same way; on an existing table the else branch renames a
			// root group with an empty name to "/", matching fresh installs.
			if (db.checkAndCreateTable(stmt, groupTableDef, tableList)) {
				String sql_r = "  INSERT INTO oz_group VALUES("+
						0 + "," +      // id ==> root id is 0
						(-1) + "," +      // pid
						"'/'," +        // full_path
						"'/', " +          // name
						"'root group'," + // desc
						db.toDateType(new Date())
						+"," +     // creation date
						"1," +          // owner id
						"-1," +         // sec id
						"1," +          // perm
						"4)";           // status
				db.executeUpdate(stmt, sql_r);
			} else {
				// root 그룹 이름을 '/'로 적용
				db.executeUpdate(stmt, "update oz_group set name = '/' where full_path = '/' and name = ''");
			}


			// Fresh user table: accountInit becomes true so callers know an administrator still
			// has to be created through createUser. The dummy row with id -1 is always written,
			// the administrator only with LicenseHandler.isDaemon, and the guest row only when
			// built-in guest access is off.
			if (db.checkAndCreateTable(stmt, userTableDef, tableList)) {
				accountInit = true; // 최초 관리자 패스워드 설정 여부 체크.

				// dummy user
				String sql_dummy = "INSERT INTO oz_user VALUES(-1,-1,'','','dummy user',"+
						db.toDateType(new Date())+", "+              // create date
						"1," +                    // perm
						"''," +              // passwd
						"0," +                   // session
						"0," +                   // status
						"''," +
						"0," +
						db.toDateType(new Date(0))+"," +   // checkout date
						"''," +
						"-1)";

				db.executeUpdate(stmt, sql_dummy);

				String sql_r = "INSERT INTO oz_user VALUES(" +
						RdbUserManager.ADMIN_ID + "," +          // id
						0 + ", " +          // group id
						"'admin',"+
						"'/admin', "+
						"'the administrator of OZServer',"+
						db.toDateType(new Date()) + ", " +              // create date
						"1," +                    // perm
						"'"+crypto.encrypt("admin")+"',"+   // passwd
						"0," +                   // session
						"0," +                   // status
						"'',"+ // alias
						"1," +
						db.toDateType(new Date(0))+"," +   // checkout date
						"''," +
						RdbUserManager.ADMIN_ID + ")";

				// Without the daemon flag no administrator row is written, and accountInit stays
				// true so createUser can add one.
				if (LicenseHandler.isDaemon) {
					db.executeUpdate(stmt, sql_r);
				}

				String sql_guest = "INSERT INTO oz_user VALUES(" +
						1048577 + "," +          // id
						0 + "," +          // group id
						"'guest',"+
						"'/guest',"+
						"'the anonymous account',"+
						db.toDateType(new Date()) + "," +              // create date
						"1," +                    // perm
						"'"+crypto.encrypt("guest")+"',"+       // passwd
						"0," +                   // session
						"0," +                   // status
						"'',"+ // alias
						"1," +
						db.toDateType(new Date(0))+"," +   // checkout date
						"''," +
						"-1)";                              // admin id

				// A stored guest row is written only when built-in guest access is off; if one
				// exists while access is on, the else branch below turns access off.
				if ( ! this.isRDBGuestAccess() ) {
					db.executeUpdate(stmt, sql_guest);
				}

				// 모든계정 대표계정. 구문만 만들고 실행하지 않는다.
				String sql_everybody = "  INSERT INTO oz_user VALUES("+
						1048578 +","    +      // id
						0 +","+      // pid
						"'everybody',"           +        // account
						"'/everybody',"           +        // full path
						"'representative account of all users'," + // desc
						db.toDateType(new Date()) + "," +              // create date
						"1," +                    // perm
						"'"+crypto.encrypt("everybody")+"',"+       // passwd
						"0," +                   // session
						"0," +                   // status
						"'',"+ // alias
						"1," +
						db.toDateType(new Date(0))+"," +   // checkout date
						"''," +
						"-1)";                              // admin id
			} else {
				// 5.2 미만 버전에서의 업그레이드 시 oz_user 에 컬럼을 추가한다.
				if (isOZ5UpgradeMode_v52 != 0) {
					// 컬럼 두개 추가
					String sql = "";
					if ("BuiltIn".equalsIgnoreCase(repositoryType)) {
						sql = "ALTER TABLE oz_user ADD COLUMN allow_ip VARCHAR(255)";
						db.executeUpdate(stmt, sql);
						sql = "ALTER TABLE oz_user ADD COLUMN admin_id INT";
						db.executeUpdate(stmt, sql);
					} else {
						sql = "ALTER TABLE oz_user ADD allow_ip VARCHAR(255)";
						db.executeUpdate(stmt, sql);
						sql = "ALTER TABLE oz_user ADD admin_id INT";
						db.executeUpdate(stmt, sql);
					}
					cat.info("Success to oz_user table added 'allowip,admin_id' column.");

					// After the two columns are added, the row with id 1048576 gets admin_id set
					// to its own id.
					sql = "UPDATE oz_user SET admin_id = "+ 1048576 +" where ID = "+ 1048576;
					db.executeUpdate(stmt, sql);
				}
				// investigate admin account and reset username in OZCompatiblizer
				String sql = "select * from oz_user where ID = 1048576";
				ResultSet rs = db.executeQuery(stmt, sql);
				if (rs.next()) {
					OZCompatiblizer.updateUserID("admin", rs.getString("NAME"));
				} else { // 관리자 계정이 없으면 나중에 패스워드 설정하도록 한다.
					accountInit = true;
				}
				rs.close();

				// Guest access on while a stored guest row with id 1048577 exists is resolved by
				// switching the static flag off with a warning.
				if( this.isRDBGuestAccess() ) { // RDB Guest access 가 TRUE 이면서 guest 계정이 이미 있으면 false 로 바꾼다.
					sql = "select * from oz_user where ID = 1048577";
					rs = db.executeQuery(stmt, sql);

					if( rs.next() ) {
						cat.warn("Because the guest account already exists, REPOSITORY_RDB_BUILTIN_GUEST_ACCESS has been operating the property to false.");
						_accessRDBGuest = false;
					}
					rs.close();
				}
			}

			// step3. 권한 테이블
			permTableDef[0] = "oz_perm_item";
			db.checkAndCreateTable(stmt, permTableDef, tableList);

			permTableDef[0] = "oz_perm_category";
			db.checkAndCreateTable(stmt, permTableDef, tableList);

			permTableDef[0] = "oz_perm_user";
			db.checkAndCreateTable(stmt, permTableDef, tableList);

			permTableDef[0] = "oz_perm_group";
			db.checkAndCreateTable(stmt, permTableDef, tableList);


			if (db.checkAndCreateTable(stmt, userHistoryTableDef, tableList)) {
			}

			// web console 이 사용될 때만 JWT 관련 테이블을 만든다.
			ResourceManager _rm = ResourceManager.getInstance();
			// The manager's return value is discarded; the call is made before the static
			// getWebConsole flag is read.
			_rm.getWebServiceManager();

			if (OZWebServiceManager.getWebConsole()) {
				if (db.checkAndCreateTable(stmt, jwtTableDef, tableList)) {
					// public key 생성 및 DB 저장
					String public_key = UUID.randomUUID().toString();
					public_key = Auth.encode(public_key);
					String sql_jwt = "INSERT INTO oz_jwt(public_key) VALUES('" + public_key + "')";
					db.executeUpdate(stmt, sql_jwt);
				}

				if (db.checkAndCreateTable(stmt, accessTokenTableDef, tableList)) { }
				if (db.checkAndCreateTable(stmt, refreshTokenTableDef, tableList)) { }
			}


		} catch (OZRepositoryException e) {
			// Both catch blocks roll back the shared connection and rethrow with code 10610004
			// naming the alias; the handlers after the try are then never built.
			if (con != null) con.rollback();
			String msg = "fail to init repository tables '" + ALIAS + "':";
			cat.error(msg, e);
			throw new OZRepositoryException(10610004, msg + e.getMessage());
		} catch (Exception e2) {
			if (con != null) con.rollback();
			String msg = "fail to init repository tables '" + ALIAS + "':";
			cat.error(msg, e2);
			throw new OZRepositoryException(10610004, msg + e2.getMessage());
		} finally {
			try {
				// The statement is closed and the connection returned through freeConn on every
				// path, success or failure.
				if (stmt != null) {
					stmt.close();

					stmt = null;
				}
			} catch (SQLException sqle) {}

			db.freeConn(con);

			stmt = null;
		}

		// Handlers are built only after all tables exist, each receiving this adapter and the
		// shared logger; the external account manager also receives externalLogin, which may be
		// null.
		repositoryCategory = new RDBRepositoryCategory(this, cat, ROOT_PATH, BUFFER);
		repositoryItem = new RDBRepositoryItem(this, cat, ROOT_PATH, BUFFER);
		repositoryItemHistory = new RDBItemHistory(this, cat, ROOT_PATH, BUFFER);
		repositoryUser = new RdbUserManager(this, cat);
		repositoryGroup = new RDBRepositoryGroup(this, cat);
		authImpl = new RDBAuthAdapter(this, cat);
		repositoryMultiLoginUser = new MultiLoginUserHandler(this, cat);
		repositoryExternalLogin = new RDBAccountManager(this, cat, externalLogin);
	}

	public void closeRepository() throws OZRepositoryException {
		//nothing
	}

	/**
	 * Keys are session ID + "$OZ$" + user name, e.g. "S1$OZ$admin"; checkRepositoryLogin uses them
	 * so loginUser runs once per pair. A plain HashMap shared by all callers of this instance.
	 */
	HashMap loginSessions = new HashMap();

	/**
	 * Throws code 10605014 unless the viewer type is one of the exempt values listed, or realip
	 * falls inside a range from the user's allow_ip column.
	 */
	public void checkRepositoryAllowip(Environment env, String realip) throws OZRepositoryException {
		boolean isAllow = false;
		String username = env.getUser();
		switch (env.getViewerType()) {
			case 1:
			case 16:
			case 256:
			case 512:
			case 65280:
			case 33554432: {
				isAllow = true;
				break;
			}

			default : {
				// RDB에서 원본값 읽기
				OZConnection con = null;
				Statement stmt = null;
				ResultSet rs = null;
				long[][] _realAllowIP;

				try {
					con = db.getConn();
					stmt = con.createStatement();
					String _ip = "";
					// '\' is a reserved character in user names, so no account can match such a name
					if (username == null || username.indexOf('\\') < 0) {
						// Single quotes are doubled so the name stays inside its SQL literal, e.g.
						// O'Neil becomes O''Neil; a null name is embedded as the text null.
						String safeUsername = (username == null) ? null : username.replace("'", "''");
						String sql = "SELECT allow_ip FROM oz_user WHERE name = '"+ safeUsername +"'";
						rs = db.executeQuery(stmt, sql);
						if( rs.next() ) _ip = rs.getString("allow_ip");
						rs.close();
					}

					// With no matching row or a skipped lookup, _ip stays empty and is still
					// parsed; a row whose allow_ip is SQL NULL passes null.
					_realAllowIP = oz.util.StringUtil2.parseAllowIp(_ip);
				} catch (Exception e) {
					if (con != null) con.rollback();

					cat.error(e.getMessage(), e);
					throw new OZRepositoryException(10605014, e.getMessage());
				} finally {
					try {
						if (rs != null) {
							rs.close();
							rs = null;
						}
						if (stmt != null) {
							stmt.close();
							stmt = null;
						}
					} catch (Exception sqle) {}

					db.freeConn(con);

					stmt = null;
				}
				// check allowip
				if (_realAllowIP.length == 0) {
					isAllow = true;
				} else {
					for (int i=0; i < _realAllowIP.length; i++) {
						if (oz.util.StringUtil2.isInIpRange(_realAllowIP[i][0], _realAllowIP[i][1], realip)) {
							isAllow = true;
							break;
						}
					}
				}
				break;
			}
		}
		if (isAllow == false) throw new OZRepositoryException(10605014, "IP does not allowed.");
	}

	/**
	 * The gate passes when isLoginEnabled or isCheckAdmin accepts the name. Credentials go to the
	 * external module when it is active and loaded, otherwise to the local password check; every
	 * failure uses code 10605014. The returned user name is the key later given to
	 * repositoryLogout.
	 */
	public Object checkRepositoryLogin(String userName, String password, IOZLoginInfo loginInfo, OZHttpServletRequest p_req, OZHttpServer httpServer) throws OZRepositoryException {

		if( this.repositoryMultiLoginUser.isLoginEnabled(userName) || repositoryUser.isCheckAdmin("", userName) ) {
			if( _externalLogninActive && externalLogin != null ) {
				// 외부 로그인에서 return된 에러메시지가 있는 경우 호출한 곳에 예외를 던짐.
				String loginErrMsg = repositoryExternalLogin.loginUser(userName, userName, password);
				// The external module signals failure by returning a non-empty message, which
				// becomes the exception text.
				if(!oz.util.StringUtil2.isEmpty(loginErrMsg)) throw new OZRepositoryException(10605014, loginErrMsg);
			} else if (repositoryUser.checkUserPwd(userName, userName, password) == false) {
				throw new OZRepositoryException(10605014, "Invalid ID or Password. ");
			}
			// loginUser runs only the first time a session and name pair is seen; a repeat login
			// with the same pair skips it.
			if (loginSessions.get(loginInfo.getSessionID()+"$OZ$"+userName) == null) {
				repositoryUser.loginUser(userName, loginInfo.getSessionID(), p_req.getRemoteAddr());
				loginSessions.put(loginInfo.getSessionID()+"$OZ$"+userName, userName);
			}
		} else {
			throw new OZRepositoryException(10605014, "ID, the login is denied.Please contact the administrator. ");
		}

		return userName;
	}

	public void updateSesssionState(Object userKey, int state) throws OZRepositoryException {
	}

	/**
	 * The user key and the caller's remote address are passed straight to logoutUser, whose result
	 * is returned.
	 */
	public boolean repositoryLogout(Object userKey, String userID, IOZLoginInfo loginInfo, OZHttpServletRequest p_req, OZHttpServer httpServer) throws OZRepositoryException{
		return repositoryUser.logoutUser(userKey, userID, p_req.getRemoteAddr());
	}

	/**
	 * 데이터베이스 등에 사용될 이름의 정합성을 검사한다.
	 * 예약된 기호 문자를 포함하고 있으면 exception 발생
	 *
	 * @param value 체크할 인자 이름
	 */
	public String trimAndSanityCheck(String value, String process, String procObj) throws OZRepositoryException {
		// Trims, rejects an empty result, then scans from the last character backward, so the
		// error names the rightmost reserved character; e.g. "a/b:c" reports ':'. The trimmed text
		// is returned, e.g. "  sales " gives "sales", so callers should use the return value.
		String retValue = value.trim();

		if (retValue == null) {
			throw new OZRepositoryException(process + ": " + procObj + " name is null");
		}
		if (retValue.length() == 0) {
			throw new OZRepositoryException(process + ": " + procObj + " name is empty");
		}

		for (int i = retValue.length() - 1; i >= 0; i --) {
			switch (retValue.charAt(i)) {
			case ':' :
			case ';' :
			case '<' :
			case '>' :
			case '"' :
			case '*' :
			case '?' :
			case '@' :
			case '\t' :
			case '\\' :
			case '|' :
			case '/' :
				{
				throw new OZRepositoryException(10605001, "" +
						"Reserved character is used: '" + retValue.charAt(i) + "'\n" +
						"following characters are reserved characters: \n" +
						"   '\\', '/', '\"', '*', ';', ':', '<', '>', '|', '?', '@', '\t'");
				}


			}
		}

		return retValue;
	}

	/**
	 * 데이터베이스 등에 사용될 경로의 정합성을 검사한다.
	 * '/' 를 제외한 예약된 기호 문자를 포함하고 있으면 exception 발생
	 *
	 * @param value 체크할 경로
	 */
	public String trimAndSanityCheckPath(String value, String process, String procObj) throws OZRepositoryException {
		// Rejects empty text and the bare root "/", then swaps every '/' for '_' so separators
		// pass while all other reserved characters fail; "/reports/q1" passes and "/a:b" fails.
		// Unlike the name check, this error carries no code.
		String retValue = value.trim();

		if (retValue == null) {
			throw new OZRepositoryException(process + ": " + procObj + " path is null");
		}
		if (retValue.length() == 0) {
			throw new OZRepositoryException(process + ": " + procObj + " path is empty");
		}
		if (retValue.equals("/")) {
			throw new OZRepositoryException(process + ": root '/' " + procObj + " is already exists");
		}

		String checkValue = retValue.replace('/', '_');

		for (int i = checkValue.length() - 1; i >= 0; i --) {
			switch (checkValue.charAt(i)) {
			case ':' :
			case ';' :
			case '<' :
			case '>' :
			case '"' :
			case '*' :
			case '?' :
			case '@' :
			case '\t' :
			case '\\' :
			case '|' :
			case '/' :
				{
				throw new OZRepositoryException("" +
						"Reserved character is used: '" + checkValue.charAt(i) + "'\n" +
						"following characters are reserved characters: \n" +
						"   '\\', '/', '\"', '*', ';', ':', '<', '>', '|', '?', '@', '\t'");
				}


			}

		}

		return retValue;
	}

	/**
	 * parent 경로와 이름으로 정규화된 full path 를 만든다.
	 */
	public String makeFullPath(String parentFN, String objName) {
		// Always prefixes "/" and joins with "/", e.g. ("/a", "b") becomes "//a/b" before
		// PathNormalizer produces the final form.
		return oz.util.path.PathNormalizer.normalize("/" + parentFN + "/" + objName);
	}

	// level 별 view, read, write 에 대한 mask 값
	public static int[][][] base_perm_mask = {
			{
				{1,1,1,1,1},
				{2,2,2,2,2},
				{4,4,4,4,4}
			},
			{
				{1,1,1,1,1},
				{2,2,2,2,2},
				{4,4,4,4,4}
			},
			{
				{1,1,1,1,1},
				{2,2,2,2,2},
				{4,4,4,4,4}
			},
			{
				{1,1,1,1,1},
				{2,2,2,2,2},
				{4,4,4,4,4}
			}
	};

	/**
	 * level의 value를 기준으로 각 명령에 대한 perm byte를 계산한다.
	 *
	 * @return 1: view, 2: read, 4: write
	 */
	public byte makePermByte(int[] perm, int level) {
		// base_perm_mask holds, for levels 0 to 3, a view row, a read row and a write row of five
		// masks, with 1, 2 and 4 at every level. Each of the five perm entries is ANDed with a
		// row, and the bit is set when any entry matches; e.g. {0,3,0,0,4} gives ci 1, co 2, uc 4
		// and returns 7. perm needs five entries and level must be 0 to 3.
		int ci = (perm[0] & base_perm_mask[level][0][0]) +
		(perm[1] & base_perm_mask[level][0][1]) +
		(perm[2] & base_perm_mask[level][0][2]) +
		(perm[3] & base_perm_mask[level][0][3]) +
		(perm[4] & base_perm_mask[level][0][4]);

		int co = (perm[0] & base_perm_mask[level][1][0]) +
		(perm[1] & base_perm_mask[level][1][1]) +
		(perm[2] & base_perm_mask[level][1][2]) +
		(perm[3] & base_perm_mask[level][1][3]) +
		(perm[4] & base_perm_mask[level][1][4]);

		int uc = (perm[0] & base_perm_mask[level][2][0]) +
		(perm[1] & base_perm_mask[level][2][1]) +
		(perm[2] & base_perm_mask[level][2][2]) +
		(perm[3] & base_perm_mask[level][2][3]) +
		(perm[4] & base_perm_mask[level][2][4]);

		byte value = 0;

		if (ci != 0) value = 1;
		if (co != 0) value |= 2;
		if (uc != 0) value |= 4;

		return value;
	}

	/**
	 * 0 ~ 256*5 - 1 사이의 숫자배열에 대한 mask정보를 5개로 만든다.
	 *
	 * @param value
	 * @return
	 */
	public int[] makePermMask(int[] value) {
		// Each value v is split into slot v / 256 and bits v % 256, e.g. {5, 258} gives [5, 2, 0,
		// 0, 0]; a later value for the same slot overwrites an earlier one, and values of 1280 or
		// more fall outside the five slots.
		int[] mask = new int[5];

		for (int i = 0; i < value.length; i ++) {
			mask[value[i] / 256] = value[i] % 256;
		}

		return mask;
	}

	/**
	 * perm byte값을 level의 value 만큼으로 perm mask값을 만든다.
	 */
	public int[] makePermMask(byte perm, int level) {
		// Reverses makePermByte: bit 1 copies the view row, and bits 2 and 4 OR in the read and
		// write rows; with the masks above, perm 3 gives [3,3,3,3,3] and perm 4 alone gives
		// [4,4,4,4,4].
		int[] mask = new int[5];

		if ((perm & 0) != 0) {
			mask[0] = 0;
			mask[1] = 0;
			mask[2] = 0;
			mask[3] = 0;
			mask[4] = 0;

		}

		if ((perm & 1) != 0) {
			mask[0] = base_perm_mask[level][0][0];
			mask[1] = base_perm_mask[level][0][1];
			mask[2] = base_perm_mask[level][0][2];
			mask[3] = base_perm_mask[level][0][3];
			mask[4] = base_perm_mask[level][0][4];

		}

		if ((perm & 2) != 0) {
			mask[0] |= base_perm_mask[level][1][0];
			mask[1] |= base_perm_mask[level][1][1];
			mask[2] |= base_perm_mask[level][1][2];
			mask[3] |= base_perm_mask[level][1][3];
			mask[4] |= base_perm_mask[level][1][4];

		}

		if ((perm & 4) != 0) {
			mask[0] |= base_perm_mask[level][2][0];
			mask[1] |= base_perm_mask[level][2][1];
			mask[2] |= base_perm_mask[level][2][2];
			mask[3] |= base_perm_mask[level][2][3];
			mask[4] |= base_perm_mask[level][2][4];

		}

		return mask;
	}

	/**
	 * perm Byte 값을 입력받아서 다음과 같은 형태로 문자열을 바꿔준다.
	 *
	 * @param perm
	 * @return V R W
	 */
	public static String makePermString(byte perm)
	{
		// Each bit fills its own position, e.g. 5 becomes "V-W" and 0 becomes "---"; bits above 4
		// are ignored.
		char[] value = new char[3];
		value[0] = '-';
		value[1] = '-';
		value[2] = '-';

		if ((perm & 1) != 0) value[0] = 'V';
		if ((perm & 2) != 0) value[1] = 'R';
		if ((perm & 4) != 0) value[2] = 'W';

		return new String(value);
	}

	/**
	 * Rows may repeat an item and are grouped by the integer id in column 1; only the first row
	 * for an id creates the info and sets its permission, name, ID and comment. Columns read: 2
	 * category id (-1 none), 3 name, 4 item ID, 5 description, 6 update time, 7 current-row flag,
	 * 10 comment selector, 11 local path, 12 checkout marker, 14 and 18 comments, 15 checkout
	 * user, 16 and 17 category name and ID.
	 */
	public OZItemInfoListImpl makeItemInfoList(OZItemInfoListImpl itemInfoList, ResultSet rs, byte categoryPerm, String categoryID, Vector insideCategoryList, Hashtable hashPerm) throws SQLException {
		Hashtable hashItem = new Hashtable();

		while (rs.next()) {
			OZItemInfoImpl itemInfo = (OZItemInfoImpl)hashItem.get(rs.getInt(1)+"");

			if (itemInfo == null) {
				itemInfo = new OZItemInfoImpl();

				hashItem.put(rs.getInt(1)+"", itemInfo);

				itemInfoList.addItemInfo(itemInfo);

				// Permissions are looked up under "categoryID-itemId" keys; when the direct key is
				// absent, the item takes the largest byte found under any inside category,
				// compared as numbers, so between 1 and 6 it keeps 6. The category permission then
				// raises it when larger.
				int[] item_perm = (int[])hashPerm.get(categoryID + "-" + rs.getInt(1));

				int tempPerm = 0;
				if ((item_perm == null) && (insideCategoryList != null)) {
					for (int j = 0; j < insideCategoryList.size(); j ++) {
						int[] tempArray = (int[])hashPerm.get(insideCategoryList.elementAt(j) + "-" + rs.getInt(1));

						if (tempArray != null) {
							tempPerm = Math.max(tempPerm, this.makePermByte(tempArray, 0));
						}
					}

					itemInfo.setPerm(tempPerm);
				} else if (item_perm != null) {
					itemInfo.setPerm(this.makePermByte(item_perm, 0));
				}

				itemInfo.setPerm((categoryPerm > itemInfo.getPerm()) ? categoryPerm : itemInfo.getPerm());

				itemInfo.setItemID(rs.getString(4));
				itemInfo.setItemName(rs.getString(3));

				String comment = rs.getString(14);
				if (comment != null) {
					itemInfo.setComment(comment);
				} else {
					itemInfo.setComment("");
				}
				// When column 10 is 0, the column-18 text replaces the comment, even if that text
				// is null.
				if (rs.getInt(10) == 0) itemInfo.setComment(rs.getString(18));

				itemInfo.setCreateUserID("");
				itemInfo.setCreateUserName("");
			}

			// current item
			if (rs.getInt(7) != 0) {
				itemInfo.setDesc(rs.getString(5));
				itemInfo.setCheckOutLocalPath(rs.getString(11));
				itemInfo.setCheckOutUser(rs.getString(15));

				if (itemInfo.getCheckOutUser() == null)
					itemInfo.setCheckOutUser("");


				itemInfo.setUpdateTime(rs.getTimestamp(6).getTime());
				itemInfo.setCheckOut(-1 != rs.getInt(12));
			}

			// Category fields are set from any row that has a category, so the last such row for
			// an item wins.
			if (rs.getInt(2) != -1) {
				itemInfo.setCategoryID(rs.getString(17));
				itemInfo.setCategoryName(rs.getString(16));
			}
		}

		return itemInfoList;
	}

	//select category merge
	public OZCategoryInfoListImpl makeCategoryInfoList(Statement stmt, OZCategoryInfoListImpl categoryInfoList
			, ResultSet rs, Vector insideCategoryList, byte categoryPerm, Vector allCategoryList, Hashtable hashPerm)
	throws SQLException, OZRepositoryException {
		// A null result set returns the list unchanged, and rows whose integer id is in
		// insideCategoryList are skipped. A category's permission is the largest byte found under
		// "category-id" keys for every entry of allCategoryList, raised to categoryPerm; every
		// surviving row is added even at 0. Parent data costs one getFullPath query per row,
		// element 0 as ID and 1 as name.
		if (rs == null) return categoryInfoList;
		Hashtable hashItem = new Hashtable();

		while (rs.next()) {
			OZCategoryInfoImpl categoryInfo = (OZCategoryInfoImpl)hashItem.get(rs.getString(4));
			if (this.getIsContainInt(insideCategoryList, rs.getInt(1))) continue;

			categoryInfo = new OZCategoryInfoImpl();
			categoryInfo.setCategoryID(rs.getString("full_path"));
			categoryInfo.setCategoryName(rs.getString(3));
			categoryInfo.setComment("");
			categoryInfo.setCreateUserID("");
			categoryInfo.setCreateUserName("");
			categoryInfo.setDesc(rs.getString("description"));
			categoryInfo.setUpdateTime(rs.getTimestamp("update_time").getTime());

			//Parent Info setting

			int pid = rs.getInt("p_id");
			if (pid != -1) {
				String[] folderPath= db.getFullPath(stmt, pid, "oz_category");
				categoryInfo.setParentCategoryID(folderPath[0]);
				categoryInfo.setParentCategoryName(folderPath[1]);
			} else {
				categoryInfo.setParentCategoryID("");
				categoryInfo.setParentCategoryName("");
			}

			for (int i = allCategoryList.size() - 1; i >= 0 ; i --) {
				int[] category_perm = (int[])hashPerm.get(allCategoryList.elementAt(i) + "-" + rs.getInt(1));
				if (category_perm == null) continue;

				byte tempPerm = this.makePermByte(category_perm, 0);
				categoryInfo.setPerm((tempPerm > categoryInfo.getPerm()) ? tempPerm : categoryInfo.getPerm());
			}

			categoryInfo.setPerm((categoryPerm > categoryInfo.getPerm()) ? categoryPerm : categoryInfo.getPerm());

			//item InfoList add
			hashItem.put(rs.getString(4), categoryInfo);
			categoryInfoList.addCategoryInfo(categoryInfo);
		}

		return categoryInfoList;
	}

	/**
	 * 카테고리 자신에 권한이 없어도 하위에 권한을 가진 아이템이나 object 가 있으면
	 * 그 카테고리를 view 권한으로 목록에 포함시킨다.
	 */
	public OZCategoryInfoListImpl makeCategoryInfoList(OZCategoryInfoListImpl categoryInfoList
			, ResultSet rs, Vector insideCategoryList, byte categoryPerm
			, Vector allCategoryList, Hashtable hashPerm, IOZItemInfo[] info, String[] objectArray)
	throws SQLException, OZRepositoryException {
		// Same skipping and permission rules, but parent path and name come from the row's
		// p_full_path and p_name columns, so no extra query runs. A category at permission 0 still
		// gets view permission 1 when an item's category ID or an objectArray entry starts with
		// its path, e.g. "/sales" for "/sales/2020"; categories still at 0 are left out. info and
		// objectArray must be non-null when a zero permission reaches these loops.
		if (rs == null) return categoryInfoList;
		Hashtable hashItem = new Hashtable();

		while (rs.next()) {
			OZCategoryInfoImpl categoryInfo = (OZCategoryInfoImpl)hashItem.get(rs.getString(4));
			if (this.getIsContainInt(insideCategoryList, rs.getInt(1))) continue;

			categoryInfo = new OZCategoryInfoImpl();

			categoryInfo.setCategoryID(rs.getString("full_path"));
			categoryInfo.setCategoryName(rs.getString(3));
			categoryInfo.setComment("");

			categoryInfo.setCreateUserID("");
			categoryInfo.setCreateUserName("");
			categoryInfo.setDesc(rs.getString("description"));
			categoryInfo.setUpdateTime(rs.getTimestamp("update_time").getTime());

			//Parent Info setting

			int pid = rs.getInt("p_id");

		    if(pid != -1) {
		    	categoryInfo.setParentCategoryID(rs.getString("p_full_path"));
		    	categoryInfo.setParentCategoryName(rs.getString("p_name"));
		    } else {
		        categoryInfo.setParentCategoryID("");
		        categoryInfo.setParentCategoryName("");
		    }

			for (int i = allCategoryList.size() - 1; i >= 0 ; i--) {
				int[] category_perm = (int[])hashPerm.get(allCategoryList.elementAt(i) + "-" + rs.getInt(1));
				if (category_perm == null) continue;

				byte tempPerm = this.makePermByte(category_perm, 0);
				categoryInfo.setPerm((tempPerm > categoryInfo.getPerm()) ? tempPerm : categoryInfo.getPerm());
			}

			int perm = (categoryPerm > categoryInfo.getPerm()) ? categoryPerm : categoryInfo.getPerm();

			if (perm == 0) {
				for (int i = 0; i < info.length; i ++) {
					if(info[i].getCategoryID().startsWith(categoryInfo.getCategoryID())) {
						perm = 1;
						break;
					}
				}
			}

			if (perm == 0) {
				for (int i = 0; i < objectArray.length; i ++) {
					if(objectArray[i].startsWith(categoryInfo.getCategoryID())) {
						perm = 1;
						break;
					}
				}
			}

			categoryInfo.setPerm(perm);

			//item InfoList add
			hashItem.put(rs.getString(4), categoryInfo);
			if (perm > 0) categoryInfoList.addCategoryInfo(categoryInfo);
		}

		return categoryInfoList;
	}

	/**
	 * vector 에 find 값을 가진 Integer 가 있는지 확인한다.
	 */
	protected boolean getIsContainInt(Vector vector, int find) {
		// Every element must be an Integer, or the cast throws; a null vector counts as containing
		// nothing.
		if (vector == null) return false;

		for (int i = vector.size() - 1; i >= 0; i--) {
			int temp = ((Integer)vector.elementAt(i)).intValue();
			if (temp == find) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 레포지토리가 지원하는 search option 들의 bit 값을 더해서 return 한다.
	 */
	public int getAvailableSearchOptions()
	{
		return 8063;
	}


	/*****************************************************************
	 / 관리자 계정 초기화 부분
	 /********************************************************************/

	protected boolean accountInit = false;

	/**
	 * True after openRepository creates the user table or finds no row with id 1048576, and
	 * cleared by a successful createUser; callers read it to learn whether an administrator still
	 * has to be created.
	 */
	public boolean getAccountInitialize() {
		return accountInit;
	}
	public void setAccountInitialize(boolean _accountInit) {
		accountInit = _accountInit;
	}

	/**
	 * 최초의 관리자 계정을 생성한다.
	 *
	 * @param username account name
	 * @param password  password (plain text)
	 */
	public boolean createUser(String username, String password)
	throws OZRepositoryException {
		// With external login active, the request goes entirely to createAdministrator. Otherwise
		// the name must pass trimAndSanityCheck, and both the trimmed name and the trimmed
		// password must be at least min_passwd_length long; each failure uses code 10605001 with a
		// generic message.
		if( _externalLogninActive && externalLogin != null ) {
			return repositoryExternalLogin.createAdministrator(username, password);
		} else {
			int state = 0;
			String checkedName;
			try {
				checkedName = this.trimAndSanityCheck(username, "create user", "user");
			} catch (Exception err) {
				cat.error(err.getMessage());
				throw new OZRepositoryException(10605001, "invalid username combination. please try again.");
			}

			try {
				OZRepositoryAdapterManager rm = OZRepositoryAdapterFactory.getInstance();
				// The same minimum applies to the user name as to the password; e.g. with a
				// minimum of 4, "adm" is rejected.
				if (checkedName.trim().length() < rm.min_passwd_length) {
					cat.error("username must be larger than " + rm.min_passwd_length + " characters");
					throw new OZRepositoryException(10605001, "invalid username combination. please try again.");
				}
			} catch (ManagerException e1) {
				cat.error(e1.getMessage());
				throw new OZRepositoryException(10605001, "invalid username combination. please try again.");
			}

			try {
				OZRepositoryAdapterManager rm = OZRepositoryAdapterFactory.getInstance();
				if (password.trim().length() < rm.min_passwd_length) {
					cat.error("password must be larger than " + rm.min_passwd_length + " characters");
					throw new OZRepositoryException(10605001, "invalid password combination. please try again.");
				}
			} catch (ManagerException e1) {
				cat.error(e1.getMessage());
				throw new OZRepositoryException(10605001, "invalid password combination. please try again.");
			}

			Statement stmt = null;
			OZConnection con = null;

			try {
				con = db.getConn();
				stmt = con.createStatement();

				// Single quotes are doubled so a name such as O'Neil stays inside its SQL literal;
				// the same escaped text forms both the name and the "/"-prefixed full path.
				String safeUsername = username.replace("'", "''");

				//USER INSERT
				String sql = "INSERT INTO oz_user VALUES(" +
						RdbUserManager.ADMIN_ID + "," +          // id
						0 + ", " +          // group id
						"'" + safeUsername+"',"+
						"'/" + safeUsername+"', "+
						"'the administrator of OZServer',"+
						db.toDateType(new Date())+ ", " +              // create date
						"1," +                    // perm
						"'"+crypto.encrypt(password)+"',"+   // passwd
						"0," +                   // session
						"0," +                   // status
						"'',"+ // alias
						"1," +
						db.toDateType(new Date(0))+"," +   // checkout date
						"''," +
						RdbUserManager.ADMIN_ID + ")";

				// Inserts the administrator under RdbUserManager.ADMIN_ID with an encrypted
				// password; any database error is rolled back and rethrown with code 10605001.
				db.executeUpdate(stmt, sql);

				state = 1;

				// After the insert, OZCompatiblizer maps "admin" to the new name, and accountInit
				// is cleared so getAccountInitialize reports false.
				OZCompatiblizer.updateUserID("admin", username);

				accountInit = false;
			} catch (Exception e) {
				if (con != null) con.rollback();

				cat.error(e.getMessage());
				throw new OZRepositoryException(10605001, e.getMessage());
			} finally {
				try {
					if (stmt != null) {
						stmt.close();
						stmt = null;
					}

				} catch (SQLException sqle) {}

				db.freeConn(con);

				stmt = null;
			}

			// Every failure throws, so a normal return is always true.
			return ((state == 1) ? true : false);
		}
	}
}
