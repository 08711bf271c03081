/*
 * Answers a GET with a JSON list of the groups under the group named by the gID parameter,
 * optionally recursive, read through the repository group API. For each group it adds the admins
 * as numbered fields and a member count taken by two direct SQL queries on one pooled connection:
 * getGroupList opens it, and addGroupUsers first resolves the group's numeric key through
 * findGroupId. The connection is returned in the finally block, and any failure turns the whole
 * reply into a status 500 object instead of a partial list.
 */
package oz.webconsole.v1.repository.group;

import com.forcs.log4oz.OZLog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import oz.framework.db.OZConnection;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryGroup;
import oz.framework.repositoryex.adapter.rdb.OZRDBRepositoryAdapter;
import oz.framework.repositoryex.adapter.rdb.OZRDBUtil;
import oz.framework.repositoryex.info.IOZGroupInfo;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.exception.ApiException;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import oz.webconsole.util.StringUtil2;

/**
 * <b>그룹 조회 API</b>
 * <p>
 * 그룹의 정보를 조회한다.
 */
public class List extends BaseRestService {

	private final static OZLog listLogger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER
			.getLogVer() + ".List");

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res) {
		if (req.getMethod().equals("GET")) {
			sendAsJson(res, getGroupList(req));
		}
	}

	public String getGroupList(OZHttpServletRequest request) {
		String pgID = null;
		String isRecursive = null;
		String result = null;
		JsonObject jo = null;
		
		OZConnection conn = null;
		OZRDBUtil rdb = null;

		pgID = getParameter(request, "gID");
		isRecursive = getParameter(request, "isRecursive");
		// A missing or unparsable isRecursive value falls back to false, so the non-recursive
		// listing is requested.
		boolean isRecursiveB = StringUtil2.parseBooleanOrDefault(isRecursive, false);

		jo = new JsonObject();

		try {
			if (StringUtil2.isBlank(pgID)) { // null, empty값 체크 (error code 정의되어 있음)
				throw new ApiException(1010317, "empty value not allowed as an variable: gID");
			}

			// 그룹별 사용자 수 조회에 사용할 DB 커넥션
			IOZRepository repo = OZRepositoryAdapterFactory.getInstance().getOZRepository();
			OZRDBRepositoryAdapter dr = (OZRDBRepositoryAdapter) repo;
			rdb = dr.db;
			// The cast to the RDB adapter is needed because user counts read tables directly; a
			// repository of another kind fails here with ClassCastException, reported as a 500.
			conn = rdb.getConn();
			
			IOZGroupInfo[] infos = ((OZRepositoryGroup) repo.getRepositoryGroup())
					.getGroupInfoListInGroup(sID, pgID, isRecursiveB).getGroupInfos();
			JsonArray groups = new JsonArray();

			for (int i = 0; i < infos.length; i++) {
				JsonObject js = new JsonObject();
				IOZGroupInfo info = infos[i];
				
				js.put("id", info.getGroupID());
				js.put("name", info.getGroupName());
				js.put("pID", info.getParentGroupID());
				js.put("desc", info.getDesc());
				js.put("time", info.getUpdateTime());
				// gASize is the admin count, and the loop below writes one gAIDn/gANamen pair per
				// admin, numbered from 1; with two admins the keys are gAID1, gAName1, gAID2,
				// gAName2, in the map's key order.
				js.putInt("gASize", info.getGroupAdminList().size());
				
				HashMap hm = info.getGroupAdminList();
				Iterator iterator = hm.keySet().iterator();
				
				int ii = 1;
				while (iterator.hasNext()) {
					String key = (String) iterator.next();
					String val = (String) hm.get(key);
					js.put("gAID" + ii, key);
					js.put("gAName" + ii, val);
					ii++;
				}
				
				js.putInt("perm", info.getPerm());
				JsonArray userArr = new JsonArray();
				// Only the number of collected rows is sent, as cCount; the user array itself is
				// not put in the reply.
				addGroupUsers(conn, info.getGroupID(), userArr);
				js.putInt("cCount", userArr.length());
				js.put("isContainer", true);
				groups.put(i, js);
			} // for

			jo.put("result", groups);
			jo.putInt("status", 200);
			jo.put("message", "");
			jo.putInt("errorCode", 0);

		} catch (Exception e) {
			listLogger.error(e);

			int status = 500;
			String errMsg = e.getMessage();

			Hashtable codeMap = new Hashtable();
			// The error code is resolved from the exception with an empty code map and 1010101 as
			// fallback; status is always 500 on this path.
			int errorCode = getErrorCode(e, codeMap , 1010101);
			
			try {
				jo.putInt("status", status);
				jo.put("message", errMsg);
				jo.putInt("errorCode", errorCode);
			} catch (JsonException e1) {
			}
		}
		finally {
			if (rdb != null) {
				rdb.freeConn(conn);
			}
		}

		result = jo.toString();

		return result;
	}

	/**
	 * A user is listed only if its p_id matches an existing group id; distinct removes duplicate
	 * rows produced by the join.
	 */
	public static String userinfoQuery = "select distinct oz_user.* from oz_user, oz_group  where oz_user.p_id = ? and oz_group.id = oz_user.p_id";
	
	private void addGroupUsers(OZConnection conn, String groupId ,JsonArray array) throws Exception
	{
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		
		try {
			// The group ID string is looked up as a full_path to get the integer key stored in
			// oz_user.p_id.
			int pID = findGroupId(conn, groupId);
			
			pstmt = conn.prepareStatement(userinfoQuery);
			listLogger.debug(userinfoQuery);
			pstmt.setInt(1, pID);
			rs = pstmt.executeQuery();
			
			while(rs.next())
			{
				 JsonObject obj = new JsonObject();
				 obj.put("id" ,rs.getString("name"));
				 array.put(array.length(), obj);
			}
		}
		catch(Exception e)
		{
			listLogger.error(e.getMessage(),e);
		}
		finally
		{
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) { }
			try {
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
			} catch (Exception e) { }
		}
	}
	
	public static String groupIDQuery = "select id, p_id from oz_group where full_path = ?";
		

	private int findGroupId(OZConnection conn, String fullpath) throws Exception {
		
		String query = groupIDQuery;
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		// Integer.MIN_VALUE is returned when no row matches or the query fails, and is then bound
		// as the p_id in the user query.
		int result = Integer.MIN_VALUE;
		try{
			pstmt = conn.prepareStatement(query);
			listLogger.debug(query);
			pstmt.setString(1, fullpath);
			rs = pstmt.executeQuery();
			if(rs.next())
			{
				result = rs.getInt(1);
			}
		}
		catch(Exception e)
		{
			listLogger.error(e.getMessage(),e);
		}
		finally
		{
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
			}
			try {
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
			} catch (Exception e) {
			}
		}
		return result;
	}
}
