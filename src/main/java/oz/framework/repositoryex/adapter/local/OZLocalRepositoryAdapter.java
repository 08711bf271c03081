package oz.framework.repositoryex.adapter.local;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import oz.OZThreadLocal;
import oz.framework.cp.io.Environment;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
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
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.auth.IOZRepositoryAuthGroupCategory;
import oz.framework.repositoryex.auth.IOZRepositoryAuthGroupItem;
import oz.framework.repositoryex.auth.IOZRepositoryAuthUserCategory;
import oz.framework.repositoryex.auth.IOZRepositoryAuthUserItem;
import oz.framework.repositoryex.info.IOZLoginInfo;
import oz.framework.webdav.OZWebDAVManager;
import oz.server.OZHttpServer;
import oz.server.PathProperties;
import oz.server.servlet.OZHttpServletRequest;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * 파일 저장소 (REPOSITORY_TYPE=NONE).
 * 분류는 REPOSITORY_FILE_PATH 아래의 디렉토리, 아이템은 파일이며 아이디는 루트로부터의 경로이다.
 * 계정은 관리자 하나와 읽기 전용 guest 뿐이다; 관리자 아이디와 암호 해시는 PASS_FILE 에 있다.
 * REPOSITORY_NONE_BACKUP=true 이면 아이템의 이전 버전을 REPOSITORY_NONE_BACKUP_PATH 아래에 남긴다.
 */
public class OZLocalRepositoryAdapter implements IOZRepository {
	public static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZLocalRepositoryAdapter");
	static final OZLog forceDebug = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + OZThreadLocal.FORCEDEBUG + "OZLocalRepositoryAdapter");

	/** 저장소 루트 (정규 경로) */
	public static String ROOT_PATH = "";
	/** 이력 저장 경로 (정규 경로) */
	public static String NONE_HISTORY_PATH = "";
	public static String ADMIN_ID = "admin";
	/** 관리자 암호의 해시; 관리자 암호가 정해지지 않았으면 빈 문자열 */
	public static String ADMIN_PW = "";
	public static final String GUEST_ID = "guest";
	/**
	 * 관리자 계정 파일: OZDataOutputStream.writeString 으로 쓴 문자열 하나,
	 * "&lt;관리자 아이디&gt;$OZ$&lt;암호 해시&gt;$OZ$&lt;웹 콘솔 서명 비밀 값&gt;".
	 */
	public static String PASS_FILE = "";
	public static final String PASS_FILE_SEPARATOR = "$OZ$";
	public static Cryptography crypto = new Cryptography();

	public static final String DEFAULT_BACKUP_PATH = "%OZ_HOME%/repository_files_bak/";
	public static int BUFFER = 8192;

	private boolean useBackup = false;
	private int backupCount = 10;
	private int backupValidDays = 0;
	private boolean accountInit = false;

	private LocalBackUpHistory historyStore = null;
	private LocalCategoryAdapter repositoryCategory = null;
	private LocalRepositoryItem repositoryItem = null;
	private LocalItemHistory repositoryItemHistory = null;
	private LocalRepositoryUser repositoryUser = null;
	private LocalRepositoryGroup repositoryGroup = null;
	private LocalAuthAdapter authImpl = null;

	public void setProperty(SortProperties property) throws OZRepositoryException {
		PathProperties paths = PathProperties.getInstance();
		try {
			ROOT_PATH = canonicalDirectory(paths.replaceOZHOME(property.getProperty("REPOSITORY_FILE_PATH", OZRepositoryAdapterManager.DEFAULT_REPOSITORY_FILE_PATH)));
		} catch (IOException e) {
			throw new OZRepositoryException(10601000, "Can not use repository path : " + e.getMessage());
		}
		cat.debug("Repository Root path is " + ROOT_PATH);

		if (OZRepositoryAdapterManager.OZSTORAGE_WEBDAV_TYPE.equalsIgnoreCase(property.getProperty("REPOSITORY_STORAGE_TYPE", OZRepositoryAdapterManager.OZSTORAGE_FILE_TYPE))) {
			cat.warn("REPOSITORY_STORAGE_TYPE=WEBDAV is not supported; the repository is kept in local files: " + ROOT_PATH);
		}

		useBackup = "true".equalsIgnoreCase(property.getProperty("REPOSITORY_NONE_BACKUP", "false").trim());
		backupCount = toInt(property.getProperty("REPOSITORY_NONE_BACKUP_ITEM_COUNT"), 10);
		backupValidDays = toInt(property.getProperty("REPOSITORY_NONE_BACKUP_ITEM_VALIDDAYS"), 0);
		if (useBackup) {
			String backupPath = property.getProperty("REPOSITORY_NONE_BACKUP_PATH", "");
			if (StringUtil2.isEmpty(backupPath)) backupPath = DEFAULT_BACKUP_PATH;
			try {
				NONE_HISTORY_PATH = canonicalDirectory(paths.replaceOZHOME(backupPath));
			} catch (IOException e) {
				throw new OZRepositoryException(10601000, "Can not use repository backup path : " + e.getMessage());
			}
			cat.debug("Repository history path is " + NONE_HISTORY_PATH);
		}

		PASS_FILE = new File(paths.getHomeDir(), "conf/repository.pass").getAbsolutePath();
		loadPassword();
	}

	private static String canonicalDirectory(String path) throws IOException {
		File dir = new File(path);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("can not make directory " + path);
		}
		return dir.getCanonicalPath();
	}

	private static int toInt(String value, int substitute) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return substitute;
		}
	}

	/** reads the administrator account from PASS_FILE; without one the account is still to be made */
	private void loadPassword() throws OZRepositoryException {
		String[] parts = readPassFile();
		if (parts == null) {
			ADMIN_ID = "admin";
			ADMIN_PW = "";
			accountInit = true;
		} else {
			ADMIN_ID = parts[0];
			ADMIN_PW = parts[1];
			accountInit = false;
		}
	}

	private static String[] readPassFile() throws OZRepositoryException {
		File file = new File(PASS_FILE);
		if (!file.isFile()) return null;
		OZDataInputStream in = null;
		try {
			in = new OZDataInputStream(new FileInputStream(file));
			String[] parts = in.readString().split("\\$OZ\\$", -1);
			if (parts.length < 2 || parts[0].length() == 0) {
				throw new OZRepositoryException(10601000, "Invalid repository password file : " + PASS_FILE);
			}
			return parts;
		} catch (IOException e) {
			throw new OZRepositoryException(10601000, "Fail to read repository password file : " + e.getMessage());
		} finally {
			if (in != null) try { in.close(); } catch (IOException e) {}
		}
	}

	/**
	 * PASS_FILE 에 관리자 아이디와 암호 해시를 쓴다. 웹 콘솔 서명 비밀 값은 그대로 두고, 없으면 새로 만든다.
	 *
	 * @param id 관리자 아이디
	 * @param encryptedPassword crypto.encrypt 로 만든 암호 해시
	 */
	public static boolean savePassword(String id, String encryptedPassword) {
		OZDataOutputStream out = null;
		try {
			String secret = null;
			String[] parts = readPassFile();
			if (parts != null && parts.length > 2) secret = parts[2];
			if (StringUtil2.isEmpty(secret)) secret = UUID.randomUUID().toString();

			File file = new File(PASS_FILE);
			if (file.getParentFile() != null) file.getParentFile().mkdirs();
			out = new OZDataOutputStream(new FileOutputStream(file, false));
			out.writeString(id + PASS_FILE_SEPARATOR + encryptedPassword + PASS_FILE_SEPARATOR + secret);
			out.flush();
			return true;
		} catch (Exception e) {
			cat.error("Fail to save repository password file : " + e.getMessage(), e);
			return false;
		} finally {
			if (out != null) try { out.close(); } catch (IOException e) {}
		}
	}

	/** 관리자 암호의 해시 */
	public String encryptdPassword() {
		return ADMIN_PW;
	}

	/** 저장소 파일의 WebDAV 관리자; 로컬 파일이면 null */
	public OZWebDAVManager getRootWebDAV() {
		return null;
	}

	/** 이력 파일의 WebDAV 관리자; 로컬 파일이면 null */
	public OZWebDAVManager getHistoryWebDAV() {
		return null;
	}

	public int getRepositoryVersion() {
		return 20201209;
	}

	public void openRepository() throws OZRepositoryException {
		if (useBackup) {
			historyStore = new LocalBackUpHistory(this, ROOT_PATH, NONE_HISTORY_PATH, "", BUFFER);
			historyStore.setMaxVersions(backupCount);
			historyStore.setRetentionDays(backupValidDays);
			repositoryItemHistory = new LocalItemHistory(this, ROOT_PATH, historyStore, BUFFER);
		} else {
			historyStore = null;
			repositoryItemHistory = null;
		}
		repositoryCategory = new LocalCategoryAdapter(this, cat, ROOT_PATH, historyStore, BUFFER);
		repositoryItem = new LocalRepositoryItem(this, cat, ROOT_PATH, BUFFER);
		repositoryItem.debugLog = forceDebug;
		repositoryUser = new LocalRepositoryUser(this, cat);
		repositoryGroup = new LocalRepositoryGroup(this, cat);
		authImpl = new LocalAuthAdapter(this, cat);
	}

	public void closeRepository() throws OZRepositoryException {
	}

	/**
	 * guest (또는 빈 아이디) 는 암호 없이, 관리자는 암호가 맞으면 들어온다. 다른 아이디는 없다.
	 *
	 * @return 이후 요청에서 사용자를 나타내는 아이디
	 */
	public Object checkRepositoryLogin(String userName, String password, IOZLoginInfo loginInfo, OZHttpServletRequest request, OZHttpServer server) throws OZRepositoryException {
		if (StringUtil2.isEmpty(userName) || GUEST_ID.equals(userName)) {
			return GUEST_ID;
		}
		if (ADMIN_ID.equals(userName) && !accountInit && repositoryUser.checkUserPwd(userName, userName, password)) {
			return ADMIN_ID;
		}
		throw new OZRepositoryException(10605014, "Invalid ID or Password. ");
	}

	public void updateSesssionState(Object session, int state) throws OZRepositoryException {
	}

	public boolean repositoryLogout(Object session, String sessionId, IOZLoginInfo loginInfo, OZHttpServletRequest request, OZHttpServer server) throws OZRepositoryException {
		return true;
	}

	public void checkRepositoryAllowip(Environment env, String clientIp) throws OZRepositoryException {
	}

	public IOZRepositoryCategory getRepositoryCategory() throws OZRepositoryException {
		return repositoryCategory;
	}

	public IOZRepositoryItem getRepositoryItem() throws OZRepositoryException {
		return repositoryItem;
	}

	/** null when REPOSITORY_NONE_BACKUP is off */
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
		return null;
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

	/** the RDB options without check-out (local items are never locked) and, without backup, history */
	public int getAvailableSearchOptions() throws OZRepositoryException {
		int options = 8063 & ~0x300;
		return useBackup ? options : (options & ~0x400);
	}

	public boolean getAccountInitialize() {
		return accountInit;
	}

	/**
	 * 관리자 계정을 처음 만든다; 이미 있으면 만들지 않는다.
	 */
	public boolean createUser(String userId, String password) throws OZRepositoryException {
		if (!accountInit) {
			throw new OZRepositoryException(10605001, "The administrator account already exists.");
		}
		if (StringUtil2.isEmpty(userId) || GUEST_ID.equals(userId.trim()) || userId.indexOf(PASS_FILE_SEPARATOR) >= 0) {
			throw new OZRepositoryException(10605001, "invalid username combination. please try again.");
		}
		if (password == null || password.trim().length() == 0) {
			throw new OZRepositoryException(10605001, "invalid password combination. please try again.");
		}
		String id = userId.trim();
		String phrase = crypto.encrypt(password);
		if (!savePassword(id, phrase)) {
			throw new OZRepositoryException(10605001, "Fail to save the administrator account.");
		}
		ADMIN_ID = id;
		ADMIN_PW = phrase;
		accountInit = false;
		return true;
	}

	public ExternalLogin getRepositoryExternalLogin() throws OZRepositoryException {
		return null;
	}
}
