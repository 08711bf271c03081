package oz.framework.repositoryex.adapter.rdb;

import com.forcs.log4oz.OZLog;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import oz.framework.db.OZConnection;
import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.IOZRepositoryMultiLoginUser;
import oz.framework.repositoryex.OZRepositoryException;

/**
 * This class is to handle the requests for multi-logined users
 *  
 */
public class MultiLoginUserHandler implements IOZRepositoryMultiLoginUser {

	/**
	 * The OZRDBRepositoryAdapter to handle the multi-logined user
	 */
	private OZRDBRepositoryAdapter adapter = null;

	/**
	 * The log for logging trace
	 *  
	 */
	public OZLog log = null;

	/**
	 * This constructor creates an instance of MultiLoginUserHandler
	 * 
	 * @param adapter
	 *            An instance of OZRDBRepositoryAdapter to handle the multi-logined users
	 * @param log
	 *            The log for logging trace
	 *  
	 */
	public MultiLoginUserHandler(OZRDBRepositoryAdapter adapter, OZLog log) {

		this.adapter = adapter;
		this.log = log;
	}

	/**
	 * Gets access type of this implementation of IOZRepositoryMultiLoginUser
	 * 
	 * @return the access flag to indicate visibility
	 */
	public int getAccessTypeMultiLoginUser() {

		return 7;
	}

	/**
	 * Gets the OZRepository object associated with this
	 * IOZRepositoryMultiLoginUser object
	 * 
	 * @return the OZRepository object associated with this
	 *         IOZRepositoryMultiLoginUser object
	 */
	public IOZRepository getOZRepository() throws OZRepositoryException {

		return adapter;
	}

	/**
	 * Disables to login for the specified user
	 * 
	 * @param login_name
	 *            Name of user to disable to login
	 *  
	 */
	public void disableUserLogin(Object login_name) throws OZRepositoryException {

		// Connection
		OZConnection conn = null;
		Statement st = null;
		try {
			conn = adapter.db.getConn();
			st = conn.createStatement();

			int[] iUserInf = adapter.db.getUserID(st, login_name.toString());
			if (iUserInf[0] == 1048577) //guest
				return;
			if (iUserInf[2] == RdbUserManager.ADMIN_ID) { // ADMIN
				return;
			}
			// Build query
			String sql = " update oz_user  set login_enabled = 0  where name = '"
					+ login_name.toString().replace("'", "''") + "' ";

			adapter.db.executeUpdate(st, sql);
		} catch (Exception e) {
			this.log.error(e.getMessage(), e);
			conn.rollback();
			// Repository exceptions are rethrown unchanged. Anything else is wrapped with code
			// 10605035.
			if (e instanceof OZRepositoryException)
				throw (OZRepositoryException) e;
			throw new OZRepositoryException(10605035, "fail to disable user login: " + e.getMessage());
		} finally {
			try {
				if (st != null)
					st.close();
				// Close failures are ignored so that freeConn below still runs.
				st = null;
			} catch (Exception e2) {
			}

			// Runs on every path, including the early guest and admin returns, so the connection
			// is always handed back.
			adapter.db.freeConn(conn);
		}

	}

	/**
	 * Enable to login for the specified user
	 * 
	 * @param login_name
	 *            Name of user to enable to login
	 *  
	 */
	public void enableUserLogin(Object login_name) throws OZRepositoryException {

		if (OZRDBUtil.isAccessGuest(login_name.toString())) {
			//The login_enabled property for guest user is always true.
			//Skipping the method here.
			return;
		}

		// Connection
		OZConnection conn = null;
		Statement st = null;
		try {
			conn = adapter.db.getConn();
			st = conn.createStatement();

			int[] iUserInf = adapter.db.getUserID(st, login_name.toString());
			if (iUserInf[2] == RdbUserManager.ADMIN_ID) { // ADMIN
				//No action if the target is admin.
				return;
			}

			// Build query
			String sql = " update oz_user  set login_enabled = 1  where name = '"
					+ login_name.toString().replace("'", "''") + "' ";

			adapter.db.executeUpdate(st, sql);
		} catch (Exception e) {
			this.log.error(e.getMessage(), e);
			conn.rollback();
			// Failures are logged and swallowed, so callers cannot tell a failed enable from a
			// successful one.
			return;
		} finally {
			try {
				if (st != null)
					st.close();
				st = null;
			} catch (Exception e2) {
			}

			adapter.db.freeConn(conn);
		}
	}

	/**
	 * To check if the specified user can login
	 * 
	 * @param login_name
	 *            Name of user to check
	 * @return boolean value to indicate if the login name is enabled to login
	 */
	public boolean isLoginEnabled(Object login_name) throws OZRepositoryException {

		// Guest names are enabled without any database access.
		if (OZRDBUtil.isAccessGuest(login_name.toString())) {
			return true;
		}

		// Connection
		OZConnection conn = null;
		Statement st = null;
		ResultSet rs = null;
		try {
			conn = adapter.db.getConn();
			st = conn.createStatement();

			// Build query
			String sql = " select login_enabled from oz_user  where name = '"
					+ login_name.toString().replace("'", "''") + "' ";

			rs = adapter.db.executeQuery(st, sql);
			if (rs.next()) {
				String login_enabled = rs.getString(1);
				// Only the exact string "0" disables login. A null or any other value counts as
				// enabled.
				if ("0".equals(login_enabled))
					return false;
				else
					return true;
			} else {
				// An unknown user name is treated as not allowed to log in.
				return false;
			}
		} catch (Exception e) {
			this.log.error(e.getMessage(), e);
			conn.rollback();
			return false;
		} finally {
			try {
				if (rs != null)
					rs.close();
				rs = null;
				if (st != null)
					st.close();
				st = null;
			} catch (Exception e) {
			}

			adapter.db.freeConn(conn);
		}
	}

	/**
	 * This method is to check if the specified user is group admin.
	 * 
	 * @param user_name
	 *            The user to check if it is group admin
	 * @param group_name
	 *            The group name for checking
	 * @return If the user_name is admin of group_name, return true, otherwise false
	 * @throws OZRepositoryException
	 *             The generic repository exception
	 */
	public boolean isGroupAdmin(Object user_name, String group_name) throws OZRepositoryException {

		// Connection
		OZConnection conn = null;
		Statement st = null;
		ResultSet rs = null;
		try {
			conn = adapter.db.getConn();
			st = conn.createStatement();
			int[] user_key_pgroupid = adapter.db.getUserID(st, user_name.toString());

			// user id
			int puseridused = user_key_pgroupid[0];

			// user's level
			int userflag = user_key_pgroupid[2];

			int[] group_key = adapter.db.getUserID(st, group_name);
			int pattemplateid = group_key[0];

			if (userflag == RdbUserManager.ADMIN_ID) { // ADMIN
				return true;
			}
			// Id 1048577 is refused here, after the admin check, so an admin flag still wins.
			if (puseridused == 1048577) {
				return false;
			}
			// Build query
			String getCheckoutString = "SELECT * FROM oz_user, oz_group WHERE  oz_user.id  = " + puseridused
					+ " and oz_group.u_id = " + puseridused;
			rs = adapter.db.executeQuery(st, getCheckoutString);

			if (rs.next()) {
				int user_group_id = rs.getInt(2);
				// The group id from column 2 must be read before this call, because running
				// another query on the same Statement closes the ResultSet it returned earlier.
				int userpgroupidused = adapter.db.getUserID(st, user_name.toString())[1];

				return checkGroupAdmin(st, puseridused, user_group_id, userpgroupidused, pattemplateid);
			} else {

				return false;
			}

		} catch (Exception e) {
			conn.rollback();

			String msg = "fail to check if the user is group admin: ";
			this.log.error(msg + e.getMessage(), e);
			throw new OZRepositoryException(10605035, msg + e.getMessage());
		} finally {
			try {
				if (rs != null)
					rs.close();
				rs = null;
				if (st != null)
					st.close();
				st = null;
			} catch (Exception e) {
			}
			adapter.db.freeConn(conn);
		}

	}

	/**
	 * This method is to check if the user is group admin
	 * 
	 * @param st
	 *            The statement
	 * @param target_uid
	 *            The user id to check if it is admin
	 * @param group_id
	 *            The group id of the user
	 * @param user_group_id
	 *            The parent group id of the user
	 * @param target_group_id
	 *            The id of the target group
	 * @return true if the target is found among the users of the child groups, otherwise false
	 * @throws OZRepositoryException
	 */
	private boolean checkGroupAdmin(Statement st, int target_uid, int group_id, int user_group_id, int target_group_id)
			throws OZRepositoryException {

		ResultSet rs = null;
		try {
			Vector groupID = new Vector();
			groupID.addElement(new Integer(group_id));
			// Collects group_id and its descendant groups. The user's parent group must be among
			// them, or the user is not admin over this subtree.
			Vector group_ids = adapter.dbtree.getDescendantIds(st, "oz_group", groupID);
			String groups = "";
			boolean isCan = false;
			for (int j = 0; j < group_ids.size(); j++) {
				int group_idss = ((Integer) (group_ids.elementAt(j))).intValue();
				groups += group_idss + ",";
				if (group_idss == user_group_id) {
					isCan = true;
				}
			}
			if (!isCan) {
				return false;
			}
			// Build query
			groups = groups.substring(0, groups.length() - 1);
			String getCheckoutString = "SELECT * FROM oz_user WHERE  oz_user.p_id in (" + groups + ")";
			rs = adapter.db.executeQuery(st, getCheckoutString);

			while (rs.next()) {
				int user_id = rs.getInt(1);
				// Returns true only when the first column of a user row in those groups equals
				// target_group_id, which is element 0 of getUserID for the group name.
				if (user_id == target_group_id)
					return true;
			}
			return false;

		} catch (Exception e) {
			String msg = "fail to check if the user is group admin: ";
			// Repository exceptions are not logged again here, but they are still rewrapped with
			// code 10605035.
			if (!(e instanceof OZRepositoryException)) {
				this.log.error(msg, e);
			}
			throw new OZRepositoryException(10605035, msg + e.getMessage());
		} finally {

			try {
				if (rs != null)
					rs.close();
				// Only the ResultSet is closed here. The Statement belongs to the caller, which
				// closes it with the connection.
				rs = null;
			} catch (Exception e) {
			}

		}

	}
}
