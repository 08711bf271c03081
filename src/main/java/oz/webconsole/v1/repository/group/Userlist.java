/*
 * Serves GET requests that list the users of a group named by the gID parameter, optionally
 * together with the groups below it. getUserList borrows one database connection from the RDB
 * repository adapter and gets group info from the repository group interface. For each group it
 * calls fillUserList, which resolves the group id to a numeric key with findGroupID and then reads
 * member rows from a join of oz_user and oz_group. All these calls share the one connection, which
 * is returned in the finally block. The reply is a JSON array of group objects, each carrying its
 * users, wrapped with status, message and errorCode.
 */
package oz.webconsole.v1.repository.group;

import com.forcs.log4oz.OZLog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

import oz.framework.db.OZConnection;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.IOZRepositoryGroup;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.OZRepositoryGroup;
import oz.framework.repositoryex.adapter.rdb.OZRDBRepositoryAdapter;
import oz.framework.repositoryex.adapter.rdb.OZRDBUtil;
import oz.framework.repositoryex.adapter.rdb.RdbUserManager;
import oz.framework.repositoryex.info.IOZGroupInfo;
import oz.framework.repositoryex.info.IOZGroupInfoList;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.exception.ApiException;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import oz.webconsole.util.StringUtil2;

public class Userlist extends BaseRestService {
	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Userlist");

	@Override
	public void call(OZHttpServletRequest request, OZHttpServletResponse response) {
		String method = request.getMethod();

		if (method.equals("GET")) {
			String result = getUserList(request);
			sendAsJson(response, result);
		}
	}

	public String getUserList(OZHttpServletRequest request)
	{
		String gIDs = getParameter(request, "gID");
		String isRecursiveStr = getParameter(request, "isRecursive");
		boolean isRecursive = StringUtil2.parseBooleanOrDefault(isRecursiveStr, false);

		JsonObject res = new JsonObject();

		OZConnection tempConn = null;
		OZRDBUtil p_rdb = null;
		try
		{
			if (StringUtil2.isBlank(gIDs)) {
				throw new ApiException(1010317, "empty value not allowed as an variable: gID");
			}

			OZRepositoryAdapterManager mgr = OZRepositoryAdapterFactory.getInstance();

			// The casts expect the RDB adapter; the connection taken here is freed in finally,
			// even when a later step throws.
			p_rdb = ((OZRDBRepositoryAdapter)mgr.getOZRepository()).db;
			tempConn = p_rdb.getConn();

			IOZRepositoryGroup rpg_iozgroup = mgr.getOZRepository().getRepositoryGroup();

			JsonArray result = new JsonArray();

			// Only when isRecursive is true is the group list expanded; otherwise the reply holds
			// exactly one group, at index 0.
			if (isRecursive) {
				// Each returned group gets its own entry, indexed from 0 in iteration order, and a
				// separate user query on the same connection.
				IOZGroupInfoList groupInfoList = ((OZRepositoryGroup)rpg_iozgroup).getGroupInfoListInGroup(sID, gIDs, isRecursive);

				int index = 0;
				for (IOZGroupInfo info : groupInfoList.getGroupInfos()) {
					JsonObject groupObj = new JsonObject();
					groupObj.put("id", info.getGroupID());
					groupObj.put("name", info.getGroupName());

					JsonArray users = new JsonArray();
					fillUserList(tempConn, info.getGroupID(), users);
					groupObj.put("users", users);

					result.put(index++, groupObj);
				}

			} else {
				IOZGroupInfo gInfo = rpg_iozgroup.getGroupInfo(sID, gIDs);

				JsonObject groupObj = new JsonObject();
				groupObj.put("id", gInfo.getGroupID());
				groupObj.put("name", gInfo.getGroupName());

				JsonArray users = new JsonArray();
				fillUserList(tempConn, gInfo.getGroupID(), users);
				groupObj.put("users", users);

				result.put(0, groupObj);
			}

			res.put("result", result);
			res.put("status", 200);
			res.put("message", "");
			res.put("errorCode", 0);

		} catch (Exception e)
		{
			logger.error(e);
			Hashtable msgMap = new Hashtable();

			// 1010101 is the fallback code passed to getErrorCode.
			int errorCode = getErrorCode(e, msgMap, 1010101);
			try {
				res.put("status", 500);
				res.put("message", e.getMessage());
				res.put("errorCode", errorCode);
			} catch (JsonException je) {
			}
		}
		finally {
			// p_rdb is set only once the adapter cast succeeds, so freeConn is skipped when the
			// failure came earlier.
			if (p_rdb != null) {
				p_rdb.freeConn(tempConn);
			}

		}
		return res.toString();
	}

	/**
	 * Selects all user columns plus the owning group's full_path, name and u_id; the parameter is
	 * the numeric group key, and u_id is later compared with each user's id.
	 */
	public static String userinfoQuery = "select distinct oz_user.*, " + "oz_group.full_path as gpath, " + "oz_group.name as gname, " + "oz_group.u_id as gu_id " + "from oz_user, oz_group " + " where oz_user.p_id = ? " + "and oz_group.id = oz_user.p_id";

	private void fillUserList(OZConnection tempConn, String gID, JsonArray users)
			throws Exception
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			// gID is matched against full_path to get the numeric key; when no group matches,
			// Integer.MIN_VALUE is bound as the parameter.
			int iID = findGroupID(tempConn, gID);
			ps = tempConn.prepareStatement(userinfoQuery);

			logger.debug(userinfoQuery);
			ps.setInt(1, iID);

			for (rs = ps.executeQuery(); rs.next(); ) {
				JsonObject userInfo = new JsonObject();

				int userID = rs.getInt("id");
				int g_uID = rs.getInt("gu_id");

				// id and name both take the user's name column, pwd and sessionID are always
				// empty, and gID carries the group's full path.
				userInfo.put("id", rs.getString("name"));
				userInfo.put("pwd", "");
				userInfo.put("name", rs.getString("name"));
				userInfo.put("desc", rs.getString("description"));
				userInfo.put("gID", rs.getString("gpath"));
				userInfo.put("gName", rs.getString("gname"));
				// Timestamps are sent as epoch milliseconds.
				userInfo.put("lastLoginTime", rs.getTimestamp("last_login_time").getTime());
				userInfo.put("loginEnabled", rs.getInt("login_enabled") == 1);
				userInfo.put("loginIP", rs.getString("login_ip"));
				userInfo.put("sessionID", "");
				userInfo.put("updateUserTime", rs.getTimestamp("update_time").getTime());
				// A null allow_ip is sent as an empty string.
				userInfo.put("allowip", rs.getString("allow_ip") == null ? "" : rs.getString("allow_ip"));
				userInfo.put("perm", 0);
				userInfo.put("isUserAdmin", rs.getInt("admin_id") == RdbUserManager.ADMIN_ID);
				userInfo.put("isItem", true);

				// The user is flagged as group admin when its row id equals the group's u_id, for
				// example user id 7 in a group whose u_id is 7.
				if (userID == g_uID)
					userInfo.put("isUserGroupAdmin", true);
				else {
					userInfo.put("isUserGroupAdmin", false);
				}

				// Appends at the next free index, keeping the result set's row order.
				users.put(users.length(), userInfo);
			}

		}
		catch (Exception e) {
			// Logs and rethrows, so getUserList reports status 500; the finally block still closes
			// rs and ps.
			logger.error(e.getMessage(), e);
			throw e;
		}
		finally {
			// Close failures are ignored so they cannot replace the original exception or result.
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				}
				catch (Exception ignored) {
				}
			}
			if (ps != null) {
				try {
					ps.close();
					ps = null;	
				}
				catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * Matches on full_path, which is how gID values become numeric group keys.
	 */
	public static String groupIDQuery = "select id, p_id from oz_group where full_path = ?";

	private int findGroupID(OZConnection tempConn, String gID)
			throws Exception
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		// Integer.MIN_VALUE marks not found; only the id from the first matching row is used.
		int iID = (-2147483648);

		try
		{
			ps = tempConn.prepareStatement(groupIDQuery);

			logger.debug(groupIDQuery);
			ps.setString(1, gID);

			rs = ps.executeQuery();
			if (rs.next()) {
				iID = rs.getInt(1);
			}
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
		finally {
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				}
				catch (Exception ignored) {
				}
			}
			if (ps != null) {
				try {
					ps.close();
					ps = null;
				}
				catch (Exception ignored) {
				}
			}
		}
		return iID;
	}

	public static String userIDQuery = "select id, p_id,admin_id from oz_user where name = ? ";

	/**
	 * Unlike findGroupID, this method logs and swallows query failures, so callers get
	 * Integer.MIN_VALUE both for an unknown name and for a query error.
	 */
	public int getUserID(OZConnection tempConn, String userName)
			throws Exception
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		int iID = (-2147483648);
		try
		{
			ps = tempConn.prepareStatement(userIDQuery);

			logger.debug(userIDQuery);
			ps.setString(1, userName);

			rs = ps.executeQuery();
			if (rs.next()) {
				iID = rs.getInt(1);
			}
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		finally {
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				}
				catch (Exception ignored) {
				}
			}
			if (ps != null) {
				try {
					ps.close();
					ps = null;
				}
				catch (Exception ignored) {
				}
			}
		}
		return iID;
	}
}
