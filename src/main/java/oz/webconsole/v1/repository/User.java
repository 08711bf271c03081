/*
 * Exposes a REST endpoint that reads, creates, updates and deletes repository users, sending each
 * result to the client as a JSON string. call picks a handler by HTTP method, and each handler
 * parses its input, checks it, acts through the repository adapter from OZRepositoryAdapterFactory
 * and builds a JsonObject. That object carries status, errorCode and message, with 200 on success
 * and 500 on failure. Permission checks compare sID against full admin rights or group-admin
 * rights on the target user's group. checkAllowIps filters allowed-IP lists before they are
 * stored, and deleteTokens clears a deleted user's token rows.
 */
package oz.webconsole.v1.repository;

import com.forcs.log4oz.OZLog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

import oz.framework.db.OZConnection;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.IOZRepositoryGroup;
import oz.framework.repositoryex.IOZRepositoryUser;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.OZRepositoryGroup;
import oz.framework.repositoryex.adapter.OZRepositoryUser;
import oz.framework.repositoryex.adapter.rdb.OZRDBRepositoryAdapter;
import oz.framework.repositoryex.adapter.rdb.OZRDBUtil;
import oz.framework.repositoryex.adapter.rdb.RdbUserManager;
import oz.framework.repositoryex.info.IOZGroupInfo;
import oz.framework.repositoryex.info.IOZUserInfo;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.util.StringTokens;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.exception.ApiException;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import oz.webconsole.util.IpAddressValidator;
import oz.webconsole.util.StringUtil2;

public class User extends BaseRestService {
	/**
	 * The logger name is the framework log version prefix followed by ".User".
	 */
	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".User");

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse resp) {
		// Only GET, POST, PUT and DELETE are handled; any other method returns without writing a
		// response.
		if (req.getMethod().equals("GET")) {
			sendAsJson(resp, getUserInfo(req));
		} else if (req.getMethod().equals("POST")) {
			sendAsJson(resp, createUser(req));
		} else if (req.getMethod().equals("PUT")) {
			sendAsJson(resp, modifyUser(req));
		} else if (req.getMethod().equals("DELETE")) {
			sendAsJson(resp, deleteUser(req));
		}
	}

	/**
	 * Joins each user row to its parent group through p_id, adding the group's full path, name and
	 * u_id under aliases. Only the first row, in update_time order, is read.
	 */
	static String selectUserSql = "select " + 
			"oz_user.*, oz_group.full_path as gpath, oz_group.name as gname, oz_group.u_id as gu_id " + 
			"from oz_user, oz_group where oz_user.name = ? and oz_group.id = oz_user.p_id order by oz_user.update_time";

	/**
	 * Request parameter uID is the user name to look up. Every failure is caught and returned as a
	 * 500 JSON body, so this method does not throw.
	 */
	public String getUserInfo(OZHttpServletRequest req) {
		OZRDBUtil db = null;
		OZConnection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		JsonObject ret = new JsonObject();
		
		String uID = getParameter(req, "uID");
		try {
			if (StringUtil2.isBlank(uID)) {
				throw new ApiException("empty value not allowed as an variable: uID");
			}
			OZRepositoryAdapterManager adapter = OZRepositoryAdapterFactory.getInstance();
			// Adapter types below 2 are read through the repository user API. Other types are cast
			// to the RDB adapter and queried with SQL directly, which is the only branch that
			// fills gID and gName.
			if (adapter.getRepositoryTypeAsInt() < 2) {
				IOZRepositoryUser ru = adapter.getOZRepository().getRepositoryUser();
				IOZUserInfo u = ru.getUserInfo(sID, uID);
				ret.put("id", u.getUserID());
				ret.put("pwd", "QET3EZOii66gk6awNJC=");
				ret.put("name", u.getUserName());
				ret.put("desc", u.getDesc());
				ret.put("gID", "");
				ret.put("gName", "");
				ret.put("lastLoginTime", u.getLastLoginTime());
				ret.put("loginEnabled", u.isLoginEnabled());
				ret.put("loginIP", u.getLoginIP());
				ret.put("sessionID", "");
				ret.put("updateUserTime", u.getUpdateUserTime());
				ret.put("allowip", u.getAllowip());
				ret.putInt("perm", 0);
				// Admin status comes from the repository API, and isUserGroupAdmin is always false
				// in this branch.
				ret.put("isUserAdmin", ru.isCheckAdmin(sID, uID));
				ret.put("isUserGroupAdmin", false);
			} else {// oz_user, oz_group
				db = ((OZRDBRepositoryAdapter) adapter.getOZRepository()).db;
				con = db.getConn();
				ps = con.prepareStatement(selectUserSql);
				ps.setString(1, uID);
				log.debug(selectUserSql);
				rs = ps.executeQuery();
				// No row means no user by that name (or no matching group), which is reported as
				// error 1010415.
				if (!rs.next()) {
					throw new ApiException(1010415, uID + " is not exist");
				}
				int id = rs.getInt("id");
				int guid = rs.getInt("gu_id");
				ret.put("id", rs.getString("name"));
				ret.put("pwd", "QET3EZOii66gk6awNJC=");
				ret.put("name", rs.getString("name"));
				ret.put("desc", rs.getString("description"));
				ret.put("gID", rs.getString("gpath"));
				ret.put("gName", rs.getString("gname"));
				ret.put("lastLoginTime", rs.getTimestamp("last_login_time").getTime());
				ret.put("loginEnabled", rs.getInt("login_enabled") == 1 ? true : false);
				ret.put("loginIP", rs.getString("login_ip"));
				ret.put("sessionID", "");
				ret.put("updateUserTime", rs.getTimestamp("update_time").getTime());
				ret.put("allowip", rs.getString("allow_ip") == null ? "" : rs.getString("allow_ip"));
				ret.putInt("perm", 0);
				// A user is marked admin when its admin_id column equals RdbUserManager.ADMIN_ID.
				ret.put("isUserAdmin", (rs.getInt("admin_id") == RdbUserManager.ADMIN_ID));
				// The user is its group's admin when the user's own id matches the group's u_id
				// column.
				if (id == guid) {
					ret.put("isUserGroupAdmin", true);
				} else {
					ret.put("isUserGroupAdmin", false);
				}
			}
		} catch (Exception e) {
			// The connection is only non-null in the SQL branch, so rollback applies only there.
			if (con != null) {
				con.rollback();
			}
			log.error(e);
			// No message fragments are mapped here, so the code passed to getErrorCode is 1010102
			// or whatever getErrorCode derives from e itself.
			int errCode = getErrorCode(e, new Hashtable<String, Integer>(), 1010102);
			try {
				ret.putInt("status", 500);
				ret.putInt("errorCode", errCode);
				ret.put("message", e.getMessage());
			} catch (JsonException be) {
			}
		} finally {
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (Exception ie) {
				}
			}
			if (ps != null) {
				try {
					ps.close();
					ps = null;
				} catch (Exception ie) {
				}
			}
			// The connection goes back through db.freeConn after the result set and statement
			// close. db is only set in the SQL branch, so the repository-API branch frees nothing.
			if (db != null) {
				db.freeConn(con);
			}
		}
		return ret.toString();
	}

	/**
	 * The body must be a JSON object with uName, pwd, gID, desc and allowip. Name, password and
	 * group must be non-blank, while desc and allowip may be empty.
	 */
	public String createUser(OZHttpServletRequest req) {
		String sIP = req.getRemoteAddr();
		JsonObject ret = new JsonObject();
		String body = getBody(req);
		try {
			JsonObject bodyJson = new JsonObject(body);
			validParameter(bodyJson, new String[] { "uName", "pwd", "gID", "desc", "allowip" });
			String userId = bodyJson.getString("uName");
			String uPwd = bodyJson.getString("pwd");
			String groupId = bodyJson.getString("gID");
			String uDesc = bodyJson.getString("desc");
			String allowip = bodyJson.getString("allowip");
			
			if (StringUtil2.isBlank(userId)) {
				throw new ApiException(1010408,
						"empty value not allowed as an variable: uName");
			}
			if (StringUtil2.isBlank(uPwd)) {
				throw new ApiException(1010411,
						"empty value not allowed as an variable: pwd");
			}
			if (StringUtil2.isBlank(groupId)) {
				throw new ApiException(1010317,
						"empty value not allowed as an variable: gID");
			}
			// Lengths are measured in bytes of the platform default charset, not characters. A
			// 63-byte limit applies to the ID; a longer description is cut to 255 bytes rather
			// than rejected.
			if (userId.getBytes().length > 63) {
				throw new ApiException(1010412, "User ID is too long."); 
			}
			if (uDesc.getBytes().length > 255) {
				uDesc = StringUtil2.substringByEucKrBytes(uDesc, 0, 255);	
			}
			if (allowip.getBytes().length > 255) {
				throw new ApiException(1010410, "Allow IP is too long."); 
			}
			StringUtil2.validateName(userId, "can't create user", "user", 
					1010407,
					1010408,
					1010409);
			OZRepositoryAdapterManager adapter = OZRepositoryAdapterFactory.getInstance();
			IOZRepositoryGroup rg = adapter.getOZRepository().getRepositoryGroup();
			IOZRepositoryUser ru = adapter.getOZRepository().getRepositoryUser();
			IOZGroupInfo gp = rg.getGroupInfo(sID, groupId);
			// The stored path is the group's parent name, a slash and the new ID. For example, an
			// 80-byte group name with a 10-byte ID gives 91 bytes, well under the 255 limit.
			String path = gp.getParentGroupName() +"/"+ userId;
			if(path.getBytes().length > 255) {
				throw new ApiException(1010405, "Full path(Group Name + User ID) is too long.");
			}
			// Full admins may create in any group. Otherwise sID must be an admin of the target
			// group, and that check is skipped when full admin already holds.
			boolean hasAdminAuth = (ru.isCheckAdmin(sID, sID));
			boolean hasUserGroupAdminPerm = false;
			if (hasAdminAuth == false) {
				hasUserGroupAdminPerm = ((OZRepositoryGroup) rg).isUserGroupAdmin(sID, sID, groupId, true);
			}
			if (hasAdminAuth || hasUserGroupAdminPerm) {
				// The user is created first, and the allowed IPs are then set on the ID returned
				// by createUserInGroup. An invalid IP list is stored as an empty string rather
				// than failing the request.
				String ui = ((OZRepositoryGroup) rg).createUserInGroup(sID, userId, uPwd, groupId, uDesc, sIP);				
				String allow = checkAllowIps(allowip);	
				((OZRepositoryUser) ru).modifyAllowip(sID, ui, allow, sIP);
				ret.put("id", ui);
			} else {
				throw new ApiException(1010314, "permission to group");
			}
			ret.putInt("status", 200);
			ret.putInt("errorCode", 0);
			ret.put("message", "");
		} catch (Exception e) {
			log.error(e);
			// Keys are fragments of exception messages, paired with the error code for each case.
			// 1010401 is the fallback passed to getErrorCode.
			Hashtable<String, Integer> h = new Hashtable<String, Integer>();
			h.put("password must be", 1010411);
			h.put("Guest user can not added", 1010413);
			h.put("permission to group", 1010314);
			h.put("already exists.", 1010406);
			h.put("Can not find", 1010316);
			h.put("change allowed IP", 1010414);
			int errCode = getErrorCode(e, h, 1010401);
			try {
				ret.putInt("status", 500);
				ret.putInt("errorCode", errCode);
				ret.put("message", e.getMessage());
			} catch (JsonException be) {
			}
		}
		return ret.toString();
	}

	/**
	 * The body carries uID (the current name) and uName (the wanted name), plus desc, allowip, gID
	 * and new_gID. pwd is optional, and a blank pwd leaves the password unchanged.
	 */
	public String modifyUser(OZHttpServletRequest req) {
		String sIP = req.getRemoteAddr();
		JsonObject ret = new JsonObject();
		String body = getBody(req);
		try {
			JsonObject bodyJson = new JsonObject(body);
			validParameter(bodyJson, new String[] { "uID", "uName", "desc", "allowip", "gID", "new_gID" });
			String userId = bodyJson.getString("uID");
			String uName = bodyJson.getString("uName");
			String uDesc = bodyJson.getString("desc");
			String allowip = bodyJson.getString("allowip");
			String gID = bodyJson.getString("gID");
			String new_gID = bodyJson.getString("new_gID");

			if (StringUtil2.isBlank(userId)) {
				throw new ApiException(1010407, "empty value not allowed as an variable: uID");
			}
			if (StringUtil2.isBlank(uName)) {
				throw new ApiException(1010408, "empty value not allowed as an variable: uName");
			}
			String uPwd = "";
			if (bodyJson.has("pwd")) {
				uPwd = bodyJson.getString("pwd");
			}
			if (uDesc.getBytes().length > 255) {
				uDesc = StringUtil2.substringByEucKrBytes(uDesc, 0, 255);	
			}
			if (allowip.getBytes().length > 255) {
				throw new ApiException(1010410, "Allow IP is too long."); 
			}
			OZRepositoryAdapterManager adapter = OZRepositoryAdapterFactory.getInstance();
			IOZRepositoryUser ru = adapter.getOZRepository().getRepositoryUser();
			IOZRepositoryGroup gr = adapter.getOZRepository().getRepositoryGroup();
			// The path length is checked only for a real group move, meaning both IDs are
			// non-blank and differ. It uses the new group and the new name before anything is
			// written.
			if (!StringUtil2.isBlank(gID) && !StringUtil2.isBlank(new_gID) && !gID.equals(new_gID)) {
				IOZGroupInfo gp = gr.getGroupInfo(sID, new_gID);
				String path = gp.getParentGroupName() +"/"+ uName;
				if(path.getBytes().length > 255) {
					throw new ApiException(1010405, "Full path(Group Name + User ID) is too long.");
				}
			}
			
			String uID = "";
			// The rename runs before the permission checks below, and those checks look the user
			// up by the resulting uID.
			if (!userId.equals(uName)) {// rename the user
				StringUtil2.validateName(uName, "can't update username", "user", 
						1010407,
						1010408,
						1010409);
				uID = ((OZRepositoryUser) ru).modifyUserName(sID, userId, uName, sIP);
			} else {
				uID = userId;
			}
			boolean isMe = true;
			boolean hasUserGroupAdminPerm = false;
			boolean hasAdminAuth = (ru.isCheckAdmin(sID, sID));
			if (hasAdminAuth == false) {
				// Group-admin rights are checked against the group the user currently belongs to,
				// not new_gID.
				hasUserGroupAdminPerm = ((OZRepositoryGroup) gr).isUserGroupAdmin(sID, sID, ru.getUserInfo(adapter, uID).getGroupID(), true);
			}
			// A caller passes the check by being full admin, admin of the user's group, or the
			// user itself (name compared case-insensitively against uID). Anyone else gets error
			// 1010413.
			if (!hasAdminAuth && !hasUserGroupAdminPerm && !sID.equalsIgnoreCase(userId)) {
				isMe = false;
			}
			if (!isMe) {
				throw new ApiException(1010413, "Check your user permission.");
			}
			// The password can be changed by the user or an admin. An empty string is passed as
			// the old password.
			if (isMe) {// change password
				if (!StringUtil2.isBlank(uPwd)) {
					((OZRepositoryUser) ru).modifyUserPwd(sID, uID, "", uPwd, sIP, isMe);	
				}
			}
			// Description, allowed IPs and group membership change only for admins. When a user
			// edits itself without admin rights, only the password and the name change.
			if (hasAdminAuth || hasUserGroupAdminPerm) {// change desc, allowed IPs and group
				((OZRepositoryUser) ru).modifyUserDesc(sID, uID, uDesc, isMe);				
				String allow = checkAllowIps(allowip);	
				((OZRepositoryUser) ru).modifyAllowip(sID, uID, allow, sIP);
				if (!StringUtil2.isBlank(gID) && !StringUtil2.isBlank(new_gID) && !gID.equals(new_gID)) {// move to another group
					// After a successful move, any group-admin role the user held in the old group
					// gID is removed.
					if (((OZRepositoryGroup) gr).transferUser(sID, uID, new_gID, sIP)) {
						if (((OZRepositoryGroup) gr).isUserGroupAdmin(sID, uID, gID)) {
							((OZRepositoryGroup) gr).removeGroupAdmin(sID, uID, gID, sIP);
						}
					}
				}
			}
			ret.put("id", uID);
			ret.putInt("status", 200);
			ret.putInt("errorCode", 1010102);
			ret.put("message", "");
		} catch (Exception e) {
			log.error(e);
			// 1010403 is the fallback code. The fragments below map repository and permission
			// messages to specific codes.
			Hashtable<String, Integer> h = new Hashtable<String, Integer>();
			h.put("User must have WRITE permission", 1010419);
			h.put("already exists", 1010406);
			h.put("Guest name cannot be changed", 1010418);
			h.put("user has id", 1010415);
			h.put("permission to group", 1010314);
			h.put("Reserved character is used", 1010409);
			h.put("Check your user permission", 1010413);
			int errCode = getErrorCode(e, h, 1010403);
			try {
				ret.putInt("status", 500);
				ret.putInt("errorCode", errCode);
				ret.put("message", e.getMessage());
			} catch (JsonException be) {
			}
		}
		return ret.toString();
	}

	/**
	 * The body is {"req": [names...]}. Each name is deleted separately, and its outcome is listed
	 * in the result array.
	 */
	public String deleteUser(OZHttpServletRequest req) {
		String body = getBody(req);
		JsonObject ret = new JsonObject();
		String sIP = req.getRemoteAddr();
		try {
			JsonObject bodyJson = new JsonObject(body);
			JsonArray ja = bodyJson.getJsonArray("req");
			String[] uIDs = new String[ja.length()];
			// All names are checked before any deletion, so one blank entry aborts the whole
			// request with nothing deleted.
			for (int i = 0; i < ja.length(); i++) {
				uIDs[i] = ja.getString(i);
				if (StringUtil2.isBlank(uIDs[i])) {
					throw new ApiException(1010408, "empty value not allowed as an variable: uID");
				}
			}
			OZRepositoryAdapterManager adapter = OZRepositoryAdapterFactory.getInstance();
			IOZRepositoryUser ru = adapter.getOZRepository().getRepositoryUser();
			OZRepositoryGroup ro = (OZRepositoryGroup) adapter.getOZRepository().getRepositoryGroup();
			// Full admin rights are looked up once for the batch. Group-admin rights are checked
			// per user against that user's own group.
			boolean hasAdminAuth = ru.isCheckAdmin(sID, sID); 
			
			JsonArray result = new JsonArray();
			for (String uID : uIDs) {
				JsonObject u = new JsonObject();
				boolean isResult = false;
				// Failures for a single user are caught here and recorded in errorMsg, so the loop
				// goes on with the remaining names and the overall status stays 200.
				try {
					IOZUserInfo ui = ru.getUserInfo(adapter, uID);
					boolean hasUserGroupAdminPerm = false;
					if (!hasAdminAuth) {
						hasUserGroupAdminPerm = ro.isUserGroupAdmin(sID, sID, ui.getGroupID(), true);
					}
					if (hasAdminAuth || hasUserGroupAdminPerm) {
						isResult = ((OZRepositoryUser) ru).deleteUser(sID, uID, sIP);
						// Token removal runs whenever deleteUser returns, whatever its boolean
						// result.
						deleteTokens(uID);//delete refresh&access token
						u.put("errorMsg", "");
					} else {
						throw new ApiException(1010413, "Check your user permission.");
					}
				} catch (Exception e) {
					u.put("errorMsg", StringUtil2.stripAfterDoubleSlash(e.getMessage()));
				}
				u.put("id", uID);
				u.put("isResult", isResult);
				// Appending at index length() adds each entry to the end, so results keep request
				// order.
				result.put(result.length(), u);
			}
			ret.put("result", result);
			ret.putInt("status", 200);
			ret.putInt("errorCode", 0);
			ret.put("message", "");
		} catch (Exception e) {
			log.error(e);
			Hashtable<String, Integer> h = new Hashtable<String, Integer>();
			h.put("deleting 'admin'", 1010203);
			h.put("deleting self account", 1010417);
			h.put("ADMIN permission to group", 1010314);
			h.put("Can not find", 1010415);
			h.put("Check your user permission", 1010413);
			int errCode = getErrorCode(e, h, 1010402);
			try {
				ret.putInt("status", 500);
				ret.putInt("errorCode", errCode);
				ret.put("message", e.getMessage());
			} catch (JsonException be) {
			}
		}
		return ret.toString();
	}

	/**
	 * Both token tables are keyed by user_id, and the value bound to it is the user name passed
	 * in.
	 */
	static String deleteRefreshTokenSql = "DELETE FROM oz_refresh_token WHERE user_id=?";
	static String deleteAccessTokenSql = "DELETE FROM oz_access_token WHERE user_id=?";
	/**
	 * Removes refresh tokens, then access tokens, for one user. Errors are logged and not
	 * rethrown, so a failure here never changes the caller's result. A repository that is not the
	 * RDB adapter makes the cast throw, and that exception is caught the same way.
	 */
	private void deleteTokens(String userID) {
		OZRDBUtil db = null;
		OZConnection con = null;
		PreparedStatement refresh = null;
		PreparedStatement access = null;
		try {
			OZRepositoryAdapterManager adapter = OZRepositoryAdapterFactory.getInstance();
			db = ((OZRDBRepositoryAdapter) adapter.getOZRepository()).db;
			con = db.getConn();
			refresh = con.prepareStatement(deleteRefreshTokenSql);
			refresh.setString(1, userID);
			log.debug(deleteRefreshTokenSql);
			refresh.executeUpdate();
			access = con.prepareStatement(deleteAccessTokenSql);
			access.setString(1, userID);
			log.debug(deleteAccessTokenSql);
			access.executeUpdate();
		} catch (Exception e) {
			// Rollback runs only if a connection was obtained before the failure.
			if (con != null) {
				con.rollback();
			}
			log.error(e);
		} finally {
			if (refresh != null) {
				try {
					refresh.close();
					refresh = null;
				} catch (Exception ie) {
				}
			}
			if (access != null) {
				try {
					access.close();
					access = null;
				} catch (Exception ie) {
				}
			}
			// Statements are closed before the connection is handed back to the pool.
			if (db != null) {
				db.freeConn(con);
			}
		}
	}	
	// returns allowip if every IP or IP range in it is valid, otherwise an empty string
	private String checkAllowIps(String allowip) {
		boolean original_value_return = false;
		// A blank list is returned unchanged, so an empty allowip clears the stored list.
		if (!StringUtil2.isBlank(allowip)) {
			if (allowip.indexOf(";") >= 0) {// several entries
				String[] ips = StringTokens.split(allowip, ";");
				boolean result = true;
				for (int i = 0; i < ips.length; i++) {
					try {
						int idx = ips[i].indexOf("-");
						// A dash at position 0 does not start a range; such an entry is validated
						// whole as a single address.
						if (idx > 0) {// range
							boolean r1 = IpAddressValidator.isValid(ips[i].substring(0, idx));
							boolean r2 = IpAddressValidator.isValid(ips[i].substring(idx + 1));
							if (!(r1 && r2)) {
								result = false;
								log.debug("Invalid IP Address : " + ips[i]);
							}
						} else {
							if (!IpAddressValidator.isValid(ips[i])) {
								result = false;
								log.debug("Invalid IP Address : " + ips[i]);
							}
						}
					} catch (Exception e) {
						log.debug("Invalid IP Address : " + ips[i]);
					}
				}
				if (result) { // all pass
					original_value_return = true;
				}
			} else {// single entry
				// The single-entry path applies the same range and address rules to the whole
				// string, without splitting.
				int idx = allowip.indexOf("-");
				if (idx > 0) {// range
					boolean r1 = IpAddressValidator.isValid(allowip.substring(0, idx));
					boolean r2 = IpAddressValidator.isValid(allowip.substring(idx + 1));
					if (r1 && r2) {
						original_value_return = true;
					} else {
						log.debug("Invalid IP Address : " + allowip);
					}
				} else {
					original_value_return = IpAddressValidator.isValid(allowip);
					if (!original_value_return) {
						log.debug("Invalid IP Address : " + allowip);
					}
				}
			}
		} else {
			original_value_return = true;
		}
		
		if (original_value_return) {
			return allowip;
		}
		return "";
	}
}
