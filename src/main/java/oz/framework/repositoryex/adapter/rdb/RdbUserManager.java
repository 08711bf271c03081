package oz.framework.repositoryex.adapter.rdb;

import com.forcs.log4oz.OZLog;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import oz.dm.meta.xmldtd.Base64;
import oz.framework.cp.message.repository.OZCompatiblizer;
import oz.framework.db.OZConnection;
import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.IOZRepositoryMultiLoginUser;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryGroup;
import oz.framework.repositoryex.adapter.OZRepositoryUser;
import oz.framework.repositoryex.adapter.impl.OZUserHistoryInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZUserInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZUserInfoListImpl;
import oz.framework.repositoryex.info.IOZUserHistoryInfoList;
import oz.framework.repositoryex.info.IOZUserInfo;
import oz.framework.repositoryex.info.IOZUserInfoList;

/**
 * RDB 저장소의 사용자 (oz_user).
 * admin_id 가 1048576 인 사용자가 관리자이다. guest 는 REPOSITORY_RDB_BUILTIN_GUEST_ACCESS 가 켜져 있으면 테이블에 없는 가상 계정이다.
 * 사용자 작업은 oz_user_history 에 (시각, TASK_*, 내용, 비고(보통 클라이언트 IP), 수행한 사용자) 로 남긴다.
 */
public class RdbUserManager implements OZRepositoryUser {

	/** id and admin_id of the administrator */
	public static final int ADMIN_ID = 1048576;

	/** oz_user_history.task_category of the user tasks */
	public static final int TASK_LOGIN = 0;
	public static final int TASK_CREATE_USER = 1;
	public static final int TASK_MODIFY_USER = 2;
	public static final int TASK_DELETE_USER = 10;
	public static final int TASK_MODIFY_ADMIN = 11;
	public static final int TASK_LOGOUT = 13;

	private static final String ENCRYPTED_PREFIX = "encripted_";
	private static final String[] PERM_TABLES = { "oz_perm_item", "oz_perm_category", "oz_perm_user", "oz_perm_group" };

	private OZRDBRepositoryAdapter adapter = null;
	public OZLog log = null;

	public RdbUserManager(OZRDBRepositoryAdapter adapter, OZLog log) {
		this.adapter = adapter;
		this.log = log;
	}

	private OZRDBUtil db() {
		return adapter.db;
	}

	/** a piece of work on one statement of one connection */
	private interface Work {
		Object run(Statement st) throws Exception;
	}

	/**
	 * runs the work on a new statement; on failure rolls back and throws an OZRepositoryException
	 * (the work's own, or one with the error code)
	 */
	private Object execute(int errorCode, String what, Work work) throws OZRepositoryException {
		OZConnection conn = null;
		Statement st = null;
		try {
			conn = db().getConn();
			st = conn.createStatement();
			return work.run(st);
		} catch (OZRepositoryException e) {
			if (conn != null) conn.rollback();
			throw e;
		} catch (Exception e) {
			if (conn != null) conn.rollback();
			log.error(what + e.getMessage(), e);
			throw new OZRepositoryException(errorCode, what + e.getMessage());
		} finally {
			if (st != null) try { st.close(); } catch (SQLException e) {}
			db().freeConn(conn);
		}
	}

	private String q(String value) {
		return db().makeQueryString(value == null ? "" : value);
	}

	private void addHistory(Statement st, int task, String content, String remark, Object executer) throws OZRepositoryException {
		db().executeQueryUpdate(st, "INSERT INTO oz_user_history VALUES(" + db().toDateType(new Date()) + ", " + task
				+ ", '" + q(content) + "', '" + q(remark) + "', '" + q(String.valueOf(executer)) + "')");
	}

	/** [id, group id, admin_id] of an existing user, or the virtual guest's */
	private int[] userIDs(Statement st, String userId) throws Exception {
		return db().getUserID(st, userId);
	}

	private boolean isAdmin(Statement st, String userId) throws Exception {
		if (userId == null || OZRDBUtil.isAccessGuest(userId)) return false;
		int[] ids = db().hasTheUserID(st, userId);
		return ids[0] != Integer.MIN_VALUE && ids[2] == ADMIN_ID;
	}

	/** true when the executer is an administrator or a group administrator of the user */
	private boolean canManage(Object session, String userId) throws OZRepositoryException {
		String executer = String.valueOf(session);
		if (OZRDBUtil.isAccessGuest(executer)) return false;
		IOZRepositoryMultiLoginUser handler = adapter.getRepositoryMultiLoginUser();
		if (handler instanceof MultiLoginUserHandler) {
			return ((MultiLoginUserHandler)handler).isGroupAdmin(executer, userId);
		}
		return isCheckAdmin(session, executer);
	}

	private void requireAdmin(Statement st, Object session, String what) throws Exception {
		if (!isAdmin(st, String.valueOf(session))) {
			throw new OZRepositoryException(10702002, what + ": ADMIN privileges must");
		}
	}

	private static void rejectGuest(String userId, int errorCode) throws OZRepositoryException {
		if (OZRDBUtil.isAccessGuest(userId)) {
			throw new OZRepositoryException(errorCode, "Not supported for the guest account.");
		}
	}

	private int minimumPasswordLength() {
		try {
			return OZRepositoryAdapterFactory.getInstance().min_passwd_length;
		} catch (Exception e) {
			return 4;
		}
	}

	/** the value to store for a password: its hash, or for "encripted_&lt;base64 hash&gt;" the hash itself */
	private String passwordValue(String password, boolean allowEncrypted) throws OZRepositoryException {
		if (password != null && password.startsWith(ENCRYPTED_PREFIX)) {
			if (!allowEncrypted) throw new OZRepositoryException(10605003, "invalid password combination. please try again.");
			return new String(Base64.decode(password.substring(ENCRYPTED_PREFIX.length())));
		}
		if (password == null || password.trim().length() < minimumPasswordLength()) {
			throw new OZRepositoryException(10605003, "password must be larger than " + minimumPasswordLength() + " characters");
		}
		return adapter.getCryptography().encrypt(password);
	}

	/**
	 * inserts a user into a group (no permission check)
	 *
	 * @param password plain, or "encripted_&lt;base64 hash&gt;"
	 * @return the user name
	 */
	String insertUser(Statement st, String userId, String password, String groupPath, String desc, String remark, Object executer) throws Exception {
		String name = adapter.trimAndSanityCheck(userId, "create user", "user");
		if (OZRDBUtil.isAccessGuest(name)) {
			throw new OZRepositoryException(10605001, "Guest user can not added.");
		}
		if (db().hasTheUserID(st, name)[0] != Integer.MIN_VALUE) {
			throw new OZRepositoryException(10605005, "user has name '" + name + "' already exists.");
		}
		String passwd = passwordValue(password, true);

		int groupID = db().getID(st, groupPath, "oz_group")[0];
		String groupFullPath = db().getFullPath(st, groupID, "oz_group")[0];
		String fullPath = adapter.makeFullPath(groupFullPath, name);
		int userID = "/guest".equals(fullPath) ? 1048577 : db().getUniqueID(st, "oz_user", db().getIDs(q(fullPath)));
		boolean loginEnabled = true;
		try {
			loginEnabled = OZRepositoryAdapterFactory.getInstance().enable_login_when_user_create;
		} catch (Exception e) {
		}

		db().executeQueryUpdate(st, "INSERT INTO oz_user VALUES(" + userID + ", " + groupID + ", "
				+ "'" + q(name) + "', '" + q(fullPath) + "', '" + q(desc) + "', "
				+ db().toDateType(new Date()) + ", 1, "
				+ "'" + q(passwd) + "', -1, 0, '', " + (loginEnabled ? 1 : 0) + ", "
				+ db().toDateType(new Date(0)) + ", '', -1)");
		addHistory(st, TASK_CREATE_USER, fullPath, remark, executer);

		// a stored guest user turns off the virtual guest
		if (userID == 1048577) {
			OZRDBRepositoryAdapter.setRDBGuestAccess(false);
		}
		return name;
	}

	private static final String USER_COLUMNS =
		"SELECT oz_user.*, oz_group.full_path AS gpath, oz_group.name AS gname FROM oz_user, oz_group"
		+ " WHERE oz_group.id = oz_user.p_id AND oz_group.org = 1 AND oz_user.id <> -1";

	private static OZUserInfoImpl toUserInfo(ResultSet rs) throws SQLException {
		OZUserInfoImpl ui = new OZUserInfoImpl();
		ui.setUserID(rs.getString("name"));
		ui.setUserName(rs.getString("name"));
		ui.setDesc(rs.getString("description"));
		ui.setGroupID(rs.getString("gpath"));
		ui.setGroupName(rs.getString("gname"));
		ui.setPassword(rs.getString("passwd"));
		ui.setSessionID(rs.getString("user_session"));
		ui.setLoggedin(rs.getInt("is_logged_in") == 1);
		ui.setLoginEnabled(rs.getInt("login_enabled") != 0);
		ui.setLoginIP(rs.getString("login_ip"));
		ui.setLastLoginTime(rs.getTimestamp("last_login_time").getTime());
		ui.setUpdateUserTime(rs.getTimestamp("update_time").getTime());
		ui.setAllowip(rs.getString("allow_ip"));
		return ui;
	}

	/** the users the condition selects, by name; with the virtual guest when asked */
	private OZUserInfoListImpl listUsers(final String condition, final String groupPrefix, final boolean withGuest) throws OZRepositoryException {
		return (OZUserInfoListImpl)execute(10605007, "fail to get user information: ", new Work() {
			public Object run(Statement st) throws Exception {
				OZUserInfoListImpl list = new OZUserInfoListImpl();
				ResultSet rs = db().executeQuery(st, USER_COLUMNS + condition + " ORDER BY oz_user.name");
				try {
					while (rs.next()) {
						OZUserInfoImpl ui = toUserInfo(rs);
						if (groupPrefix == null || "/".equals(groupPrefix) || groupPrefix.equals(ui.getGroupID())
								|| ui.getGroupID().startsWith(groupPrefix + "/")) {
							list.addUserInfo(ui);
						}
					}
				} finally {
					rs.close();
				}
				if (withGuest && OZRDBRepositoryAdapter.isRDBGuestAccess()) {
					list.addUserInfo(OZRDBUtil.getGuestUserInfo());
				}
				return list;
			}
		});
	}

	// ------------------------------------------------------------------
	// IOZRepositoryUser

	public int getAccessTypeUser() {
		return 8191;
	}

	public IOZRepository getOZRepository() throws OZRepositoryException {
		return adapter;
	}

	/** creates a user in the root group */
	public String createUser(Object session, String userId, String password, String desc) throws OZRepositoryException {
		return createUser(session, userId, password, desc, "");
	}

	public String modifyUserName(Object session, String userId, String newName) throws OZRepositoryException {
		return modifyUserName(session, userId, newName, "");
	}

	public boolean modifyUserPwd(Object session, String userId, String oldPassword, String newPassword) throws OZRepositoryException {
		return modifyUserPwd(session, userId, oldPassword, newPassword, "", false);
	}

	public boolean modifyUserDesc(Object session, String userId, String desc) throws OZRepositoryException {
		return modifyUserDesc(session, userId, desc, false);
	}

	public boolean deleteUser(Object session, String userId) throws OZRepositoryException {
		return deleteUser(session, userId, "");
	}

	public IOZUserInfo getUserInfo(Object session, final String userId) throws OZRepositoryException {
		if (OZRDBUtil.isAccessGuest(userId)) {
			return OZRDBUtil.getGuestUserInfo();
		}
		OZUserInfoListImpl list = listUsers(" AND oz_user.name = '" + q(userId) + "'", null, false);
		if (list.getSize() == 0) {
			throw new OZRepositoryException(10605025, "Name is not exist :" + userId);
		}
		return list.getUserInfo(0);
	}

	/** true when the password is the user's; the virtual guest needs none */
	public boolean checkUserPwd(Object session, final String userId, final String password) throws OZRepositoryException {
		if (OZRDBUtil.isAccessGuest(userId)) {
			return true;
		}
		return ((Boolean)execute(10605012, "fail to check password: ", new Work() {
			public Object run(Statement st) throws Exception {
				ResultSet rs = db().executeQuery(st, "SELECT passwd FROM oz_user WHERE name = '" + q(userId) + "' AND id <> -1");
				try {
					if (!rs.next()) return Boolean.FALSE;
					String stored = rs.getString(1);
					return Boolean.valueOf(stored != null && stored.equals(adapter.getCryptography().encrypt(password)));
				} finally {
					rs.close();
				}
			}
		})).booleanValue();
	}

	public IOZUserInfoList getUserInfoList(Object session) throws OZRepositoryException {
		return listUsers("", null, true);
	}

	public boolean isCheckAdmin(Object session, final String userId) throws OZRepositoryException {
		if (userId == null || OZRDBUtil.isAccessGuest(userId)) {
			return false;
		}
		return ((Boolean)execute(10605035, "fail to check administrator: ", new Work() {
			public Object run(Statement st) throws Exception {
				return Boolean.valueOf(isAdmin(st, userId));
			}
		})).booleanValue();
	}

	// ------------------------------------------------------------------
	// OZRepositoryUser

	public IOZUserInfoList getUserInfoListInGroup(Object session, String groupPath, boolean deep) throws OZRepositoryException {
		if (deep) {
			String prefix = groupPath.endsWith("/") && groupPath.length() > 1 ? groupPath.substring(0, groupPath.length() - 1) : groupPath;
			return listUsers("", prefix, "/".equals(prefix));
		}
		return listUsers(" AND oz_group.full_path = '" + q(groupPath) + "'", null, "/".equals(groupPath));
	}

	public boolean addAdmin(Object session, final String userId, final String remark) throws OZRepositoryException {
		rejectGuest(userId, 10702002);
		return setAdmin(session, userId, remark, true);
	}

	public boolean removeAdmin(Object session, final String userId, final String remark) throws OZRepositoryException {
		rejectGuest(userId, 10702002);
		return setAdmin(session, userId, remark, false);
	}

	private boolean setAdmin(final Object session, final String userId, final String remark, final boolean admin) throws OZRepositoryException {
		return ((Boolean)execute(10702002, "fail to change administrator: ", new Work() {
			public Object run(Statement st) throws Exception {
				requireAdmin(st, session, "To change administrators");
				int[] ids = userIDs(st, userId);
				if (!admin) {
					if (ids[0] == ADMIN_ID) {
						throw new OZRepositoryException(10702001, "The built-in administrator can not be removed from administrators.");
					}
				}
				int count = db().executeQueryUpdate(st, "UPDATE oz_user SET admin_id = " + (admin ? ADMIN_ID : -1)
						+ ", update_time = " + db().toDateType(new Date()) + " WHERE id = " + ids[0]);
				addHistory(st, TASK_MODIFY_ADMIN, (admin ? "add admin : " : "remove admin : ") + userId, remark, session);
				return Boolean.valueOf(count > 0);
			}
		})).booleanValue();
	}

	public boolean modifyAllowip(final Object session, final String userId, final String allowIp, final String remark) throws OZRepositoryException {
		rejectGuest(userId, 10605002);
		if (!canManage(session, userId)) {
			throw new OZRepositoryException(10702002, "To change the allowed IPs GROUPADMIN or ADMIN privileges must");
		}
		return ((Boolean)execute(10605002, "fail to modify allowed IPs: ", new Work() {
			public Object run(Statement st) throws Exception {
				int[] ids = userIDs(st, userId);
				int count = db().executeQueryUpdate(st, "UPDATE oz_user SET allow_ip = '" + q(allowIp)
						+ "', update_time = " + db().toDateType(new Date()) + " WHERE id = " + ids[0]);
				addHistory(st, TASK_MODIFY_USER, "allow ip : " + userId + " = " + allowIp, remark, session);
				return Boolean.valueOf(count > 0);
			}
		})).booleanValue();
	}

	public boolean isExternalLogin() throws OZRepositoryException {
		return OZRDBRepositoryAdapter._externalLogninActive && adapter.getExternalLogin() != null;
	}

	public int getAdminCount(Object session) throws OZRepositoryException {
		return ((Integer)execute(10605035, "fail to count administrators: ", new Work() {
			public Object run(Statement st) throws Exception {
				ResultSet rs = db().executeQuery(st, "SELECT count(*) FROM oz_user WHERE admin_id = " + ADMIN_ID);
				try {
					return Integer.valueOf(rs.next() ? rs.getInt(1) : 0);
				} finally {
					rs.close();
				}
			}
		})).intValue();
	}

	public IOZUserHistoryInfoList getUserHistory(Object session, String userId, String startDate, String endDate,
			String taskCategory, String ip) throws OZRepositoryException {
		return getUserHistory(session, userId, startDate, endDate, taskCategory, ip, null, null);
	}

	/**
	 * the user history, the newest first
	 *
	 * @param startDate from this day (yyyy-MM-dd), when given
	 * @param endDate to the end of this day (yyyy-MM-dd), when given
	 * @param taskCategory a TASK_* value, when given
	 * @param page the page (from 1) of <code>perPage</code> records; all records without the two
	 */
	public IOZUserHistoryInfoList getUserHistory(final Object session, String userId, String startDate, String endDate,
			String taskCategory, String ip, String page, String perPage) throws OZRepositoryException {
		final StringBuffer where = new StringBuffer();
		try {
			SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
			if (!isBlank(userId)) appendCondition(where, "user_id = '" + q(userId) + "'");
			if (!isBlank(taskCategory)) appendCondition(where, "task_category = " + Integer.parseInt(taskCategory.trim()));
			if (!isBlank(ip)) appendCondition(where, "ip = '" + q(ip) + "'");
			if (!isBlank(startDate)) appendCondition(where, "create_date >= " + db().toDateType(day.parse(startDate.trim())));
			if (!isBlank(endDate)) appendCondition(where, "create_date <= " + db().toDateType(day.parse(endDate.trim()), "23", "59", "59"));
		} catch (ParseException e) {
			throw new OZRepositoryException(10605036, "Invalid date, the format is yyyy-MM-dd: " + e.getMessage());
		} catch (NumberFormatException e) {
			throw new OZRepositoryException(10605036, "Invalid task category: " + taskCategory);
		}
		int first = 0;
		int count = Integer.MAX_VALUE;
		if (!isBlank(page) && !isBlank(perPage)) {
			try {
				count = Integer.parseInt(perPage.trim());
				first = (Integer.parseInt(page.trim()) - 1) * count;
			} catch (NumberFormatException e) {
				throw new OZRepositoryException(10605036, "Invalid page: " + page + ", " + perPage);
			}
		}
		final int skip = Math.max(0, first);
		final int max = count;
		return (IOZUserHistoryInfoList)execute(10605036, "fail to get user history: ", new Work() {
			public Object run(Statement st) throws Exception {
				requireAdmin(st, session, "To read the user history");
				OZUserHistoryInfoListImpl list = new OZUserHistoryInfoListImpl();
				ResultSet rs = db().executeQuery(st, "SELECT create_date, task_category, task_content, ip, user_id FROM oz_user_history"
						+ where + " ORDER BY create_date DESC");
				try {
					for (int row = 0; rs.next() && list.getSize() < max; row++) {
						if (row < skip) continue;
						list.addUserHistoryInfo(new OZUserHistoryInfoListImpl.UserHistoryInfo(rs.getTimestamp(1).getTime(),
								rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5)));
					}
				} finally {
					rs.close();
				}
				return list;
			}
		});
	}

	private static boolean isBlank(String value) {
		return value == null || value.trim().length() == 0;
	}

	private static void appendCondition(StringBuffer where, String condition) {
		where.append(where.length() == 0 ? " WHERE " : " AND ").append(condition);
	}

	public IOZUserInfoList getAdminList(Object session) throws OZRepositoryException {
		return listUsers(" AND oz_user.admin_id = " + ADMIN_ID, null, false);
	}

	/**
	 * creates a user in the root group (administrators, or group administrators of the root group)
	 *
	 * @param remark the client IP, kept in the history
	 */
	public String createUser(Object session, String userId, String password, String desc, String remark) throws OZRepositoryException {
		return ((OZRepositoryGroup)adapter.getRepositoryGroup()).createUserInGroup(session, userId, password, "/", desc, remark);
	}

	/**
	 * renames a user (administrators, group administrators of the user, or the user)
	 *
	 * @return the new name
	 */
	public String modifyUserName(final Object session, final String userId, String newName, final String remark) throws OZRepositoryException {
		rejectGuest(userId, 10605002);
		final String name = adapter.trimAndSanityCheck(newName, "modify user name", "user");
		if (OZRDBUtil.isAccessGuest(name)) {
			throw new OZRepositoryException(10605002, "Guest user can not added.");
		}
		if (!String.valueOf(session).equals(userId) && !canManage(session, userId)) {
			throw new OZRepositoryException(10702002, "To rename a user GROUPADMIN or ADMIN privileges must");
		}
		if (name.equals(userId)) {
			return name;
		}
		execute(10605002, "fail to modify user name: ", new Work() {
			public Object run(Statement st) throws Exception {
				int[] ids = userIDs(st, userId);
				if (db().hasTheUserID(st, name)[0] != Integer.MIN_VALUE) {
					throw new OZRepositoryException(10605005, "user has name '" + name + "' already exists.");
				}
				String fullPath = adapter.makeFullPath(db().getFullPath(st, ids[1], "oz_group")[0], name);
				db().executeQueryUpdate(st, "UPDATE oz_user SET name = '" + q(name) + "', full_path = '" + q(fullPath)
						+ "', update_time = " + db().toDateType(new Date()) + " WHERE id = " + ids[0]);
				addHistory(st, TASK_MODIFY_USER, "Before : " + userId + ", After : " + name, remark, session);
				return null;
			}
		});
		OZCompatiblizer.updateUserID(userId, name);
		return name;
	}

	public boolean modifyUserPwd(Object session, String userId, String oldPassword, String newPassword, String remark) throws OZRepositoryException {
		return modifyUserPwd(session, userId, oldPassword, newPassword, remark, false);
	}

	/**
	 * changes a password. Administrators and group administrators of the user may set it without the old one;
	 * the user must give the old one.
	 *
	 * @param verified the caller has already checked that the executer may change it
	 * @return false when the old password is wrong
	 */
	public boolean modifyUserPwd(final Object session, final String userId, final String oldPassword, final String newPassword,
			final String remark, boolean verified) throws OZRepositoryException {
		rejectGuest(userId, 10605003);
		final boolean manager = verified || canManage(session, userId);
		if (!manager && !String.valueOf(session).equals(userId)) {
			throw new OZRepositoryException(10702002, "Password modification is not allowed except administrator. ");
		}
		if (!manager && !checkUserPwd(session, userId, oldPassword)) {
			return false;
		}
		final String passwd = passwordValue(newPassword, manager);
		return ((Boolean)execute(10605003, "fail to modify password: ", new Work() {
			public Object run(Statement st) throws Exception {
				int[] ids = userIDs(st, userId);
				int count = db().executeQueryUpdate(st, "UPDATE oz_user SET passwd = '" + q(passwd)
						+ "', update_time = " + db().toDateType(new Date()) + " WHERE id = " + ids[0]);
				addHistory(st, TASK_MODIFY_USER, "password : " + userId, remark, session);
				return Boolean.valueOf(count > 0);
			}
		})).booleanValue();
	}

	/**
	 * changes a description (administrators, group administrators of the user, or the user)
	 *
	 * @param verified the caller has already checked that the executer may change it
	 */
	public boolean modifyUserDesc(final Object session, final String userId, final String desc, boolean verified) throws OZRepositoryException {
		rejectGuest(userId, 10605004);
		if (!verified && !String.valueOf(session).equals(userId) && !canManage(session, userId)) {
			throw new OZRepositoryException(10702002, "To change a user GROUPADMIN or ADMIN privileges must");
		}
		return ((Boolean)execute(10605004, "fail to modify user description: ", new Work() {
			public Object run(Statement st) throws Exception {
				int[] ids = userIDs(st, userId);
				int count = db().executeQueryUpdate(st, "UPDATE oz_user SET description = '" + q(desc)
						+ "', update_time = " + db().toDateType(new Date()) + " WHERE id = " + ids[0]);
				return Boolean.valueOf(count > 0);
			}
		})).booleanValue();
	}

	/**
	 * deletes a user with its permissions (administrators or group administrators of the user);
	 * the built-in administrator stays
	 */
	public boolean deleteUser(final Object session, final String userId, final String remark) throws OZRepositoryException {
		rejectGuest(userId, 10605006);
		if (!canManage(session, userId)) {
			throw new OZRepositoryException(10702002, "To delete a user GROUPADMIN or ADMIN privileges must");
		}
		return ((Boolean)execute(10605006, "fail to delete user: ", new Work() {
			public Object run(Statement st) throws Exception {
				int[] ids = userIDs(st, userId);
				if (ids[0] == ADMIN_ID) {
					throw new OZRepositoryException(10605006, "The built-in administrator can not be deleted.");
				}
				String id = String.valueOf(ids[0]);
				db().cleanUpPermByExecuter(st, PERM_TABLES, id);
				db().cleanUpPermByBothObjExe(st, new String[] { "oz_perm_user" }, id, id);
				db().cleanUpAdminCharge(st, new String[] { "oz_item", "oz_category", "oz_group" }, id);
				int count = db().executeQueryUpdate(st, "DELETE FROM oz_user WHERE id = " + id);
				addHistory(st, TASK_DELETE_USER, userId, remark, session);
				return Boolean.valueOf(count > 0);
			}
		})).booleanValue();
	}

	/**
	 * records a login in the user history
	 *
	 * @param session the user name
	 * @param ip the client address
	 */
	public void addUserLoginHistory(final Object session, final String ip) throws OZRepositoryException {
		execute(10605036, "fail to record login: ", new Work() {
			public Object run(Statement st) throws Exception {
				addHistory(st, TASK_LOGIN, "login", ip, session);
				return null;
			}
		});
	}

	public boolean hasTheUser(Object session, final String userId) throws OZRepositoryException {
		if (OZRDBUtil.isAccessGuest(userId)) {
			return true;
		}
		return ((Boolean)execute(10605025, "fail to find user: ", new Work() {
			public Object run(Statement st) throws Exception {
				return Boolean.valueOf(db().hasTheUserID(st, userId)[0] != Integer.MIN_VALUE);
			}
		})).booleanValue();
	}

	// ------------------------------------------------------------------
	// login state

	/**
	 * marks the user logged in from the address with the session, and records it
	 */
	public void loginUser(final String userId, final String sessionID, final String ip) throws OZRepositoryException {
		if (OZRDBUtil.isAccessGuest(userId)) {
			return;
		}
		int session = 0;
		try {
			session = Integer.parseInt(sessionID);
		} catch (Exception e) {
		}
		final int userSession = session;
		execute(10605014, "fail to record login: ", new Work() {
			public Object run(Statement st) throws Exception {
				db().executeQueryUpdate(st, "UPDATE oz_user SET is_logged_in = 1, user_session = " + userSession
						+ ", login_ip = '" + q(ip) + "', last_login_time = " + db().toDateType(new Date())
						+ " WHERE name = '" + q(userId) + "' AND id <> -1");
				addHistory(st, TASK_LOGIN, "login", ip, userId);
				return null;
			}
		});
	}

	/**
	 * marks the user logged out
	 *
	 * @param userKey the user name (the session of the repository)
	 * @param sessionID the client session
	 * @return false when there is no such user
	 */
	public boolean logoutUser(final Object userKey, String sessionID, final String ip) throws OZRepositoryException {
		final String userId = String.valueOf(userKey);
		if (OZRDBUtil.isAccessGuest(userId)) {
			return true;
		}
		return ((Boolean)execute(10605014, "fail to record logout: ", new Work() {
			public Object run(Statement st) throws Exception {
				int count = db().executeQueryUpdate(st, "UPDATE oz_user SET is_logged_in = 0 WHERE name = '" + q(userId) + "' AND id <> -1");
				if (count > 0) addHistory(st, TASK_LOGOUT, "logout", ip, userId);
				return Boolean.valueOf(count > 0);
			}
		})).booleanValue();
	}
}
