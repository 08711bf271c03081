package oz.framework.repositoryex.adapter.rdb;

import com.forcs.log4oz.OZLog;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import oz.external.login.OZRepositoryExternalLogin;
import oz.framework.cp.message.repository.OZCompatiblizer;
import oz.framework.db.OZConnection;
import oz.framework.repositoryex.ExternalLogin;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryGroup;

/**
 * RDB 저장소의 외부 로그인: OZ_EXTERNAL_LOGIN.Class 로 지정한 plug-in 이 암호를 확인한다.
 * 사용자 행은 저장소 테이블에 있어야 하며 (권한과 그룹), 거기 저장된 암호는 쓰지 않는다.
 */
public class RDBAccountManager implements ExternalLogin {

	private OZRDBRepositoryAdapter adapter = null;
	public OZLog log = null;
	private OZRepositoryExternalLogin externalLogin = null;

	/**
	 * @param externalLogin the plug-in; null when external login is off
	 */
	public RDBAccountManager(OZRDBRepositoryAdapter adapter, OZLog log, OZRepositoryExternalLogin externalLogin) {
		this.adapter = adapter;
		this.log = log;
		this.externalLogin = externalLogin;
	}

	public boolean isEnabled() {
		return externalLogin != null;
	}

	/**
	 * asks the plug-in
	 *
	 * @return "" when it accepts the password, otherwise the reason
	 */
	public String loginUser(String session, String userId, String password) {
		if (externalLogin == null) {
			return "External login is not configured.";
		}
		try {
			String reason = externalLogin.login(userId, password);
			return (reason == null) ? "" : reason;
		} catch (Throwable t) {
			log.error("External login failed: " + t.getMessage(), t);
			String message = t.getMessage();
			return (message == null || message.length() == 0) ? "External login failed." : message;
		}
	}

	public String checkLogin(Object session, String userId, String password) throws OZRepositoryException {
		return loginUser(String.valueOf(session), userId, password);
	}

	public String login(Object session, String userId, String password) throws OZRepositoryException {
		return (loginUser(String.valueOf(session), userId, password).length() == 0) ? userId : "";
	}

	/**
	 * adds the row of a user whose password the plug-in checks (administrators, or group administrators of the group)
	 */
	public String createGroupUser(final Object session, final String userId, final String password, final String groupId,
			final String desc, final String remark) throws OZRepositoryException {
		String executer = String.valueOf(session);
		RdbUserManager users = (RdbUserManager)adapter.getRepositoryUser();
		if (!users.isCheckAdmin(session, executer)
				&& !((OZRepositoryGroup)adapter.getRepositoryGroup()).isUserGroupAdmin(session, executer, groupId, true)) {
			throw new OZRepositoryException(10702002, "To create group user must have GROUPADMIN or ADMIN permission to group");
		}
		OZConnection conn = null;
		Statement st = null;
		try {
			conn = adapter.db.getConn();
			st = conn.createStatement();
			return users.insertUser(st, userId, password, groupId, desc, remark, session);
		} catch (OZRepositoryException e) {
			if (conn != null) conn.rollback();
			throw e;
		} catch (Exception e) {
			if (conn != null) conn.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(10605001, e.getMessage());
		} finally {
			if (st != null) try { st.close(); } catch (SQLException e) {}
			adapter.db.freeConn(conn);
		}
	}

	/**
	 * makes the first administrator (id 1048576) once the plug-in accepts the account
	 */
	public boolean createAdministrator(String userName, String password) throws OZRepositoryException {
		if (!adapter.getAccountInitialize()) {
			throw new OZRepositoryException(10605001, "The administrator account already exists.");
		}
		String name = adapter.trimAndSanityCheck(userName, "create user", "user");
		String reason = loginUser(name, name, password);
		if (reason.length() > 0) {
			throw new OZRepositoryException(10605001, reason);
		}
		OZRDBUtil db = adapter.db;
		OZConnection conn = null;
		Statement st = null;
		try {
			conn = db.getConn();
			st = conn.createStatement();
			String safeName = db.makeQueryString(name);
			db.executeUpdate(st, "INSERT INTO oz_user VALUES(" + RdbUserManager.ADMIN_ID + ", 0, "
					+ "'" + safeName + "', '/" + safeName + "', 'the administrator of OZServer', "
					+ db.toDateType(new Date()) + ", 1, "
					+ "'" + adapter.getCryptography().encrypt(password) + "', 0, 0, '', 1, "
					+ db.toDateType(new Date(0)) + ", '', " + RdbUserManager.ADMIN_ID + ")");
		} catch (Exception e) {
			if (conn != null) conn.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(10605001, e.getMessage());
		} finally {
			if (st != null) try { st.close(); } catch (SQLException e) {}
			db.freeConn(conn);
		}
		OZCompatiblizer.updateUserID("admin", name);
		adapter.setAccountInitialize(false);
		return true;
	}
}
