/*
 * Handles a POST logout by deleting the caller's token rows from the repository database, but only
 * when the repository type number is 2; any other type just gets status 200. The access token from
 * the Authorization header is used to find its refresh token in oz_access_token, and then both
 * rows are deleted. Failures give status 500 and code 1000010. The finally block closes any result
 * set or statement still open and returns the connection through freeConn.
 */
package oz.webconsole.v1.repository.login;

import com.forcs.log4oz.OZLog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oz.framework.db.OZConnection;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.rdb.OZRDBRepositoryAdapter;
import oz.framework.repositoryex.adapter.rdb.OZRDBUtil;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import oz.webconsole.util.StringUtil2;

public class Logout extends BaseRestService{
	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Logout");
	
	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse resp){
		if (req.getMethod().equals("POST")) {			
			sendAsJson(resp , logOut(req));
		}
	}
	
	public String logOut(OZHttpServletRequest req) {
		OZConnection db_conn = null;
		PreparedStatement db_stmt = null;
		OZRDBUtil db = null;
		ResultSet rs = null;
		
		JsonObject result = new JsonObject();
		try{
			OZRepositoryAdapterManager instance = OZRepositoryAdapterFactory.getInstance();
			int currentRepositoryType = instance.getRepositoryTypeAsInt();
			if(currentRepositoryType == 2){
				// substring(7) drops the first seven characters, the length of a "Bearer " prefix;
				// a missing or shorter header throws and ends in the 1000010 reply.
				String access_token = req.getHeader("Authorization").substring(7);
				if(!StringUtil2.isBlank(access_token)) {
					db =  ((OZRDBRepositoryAdapter)instance.getOZRepository()).db;
					db_conn = db.getConn();	
					db_stmt = db_conn.prepareStatement("select * from oz_access_token where token_id=?");		
					db_stmt.setString(1, access_token);
					logger.debug("select * from oz_access_token where token_id=?");
					rs = db_stmt.executeQuery();
					String refreshToken = "";
					// Only the first matching row is read; with no row refreshToken stays empty,
					// nothing is deleted, and the reply is still 200.
					if (rs.next()){
						refreshToken = rs.getString("refresh_token");
					}
					rs.close();
					db_stmt.close();
					// Nulling each closed statement keeps the finally block from closing it a
					// second time.
					db_stmt = null;
					
					if(!StringUtil2.isBlank(refreshToken)) {
						// The refresh row is deleted before the access row, each with its own
						// statement on the same connection.
						db_stmt = db_conn.prepareStatement("DELETE FROM oz_refresh_token where token_id=?");
						db_stmt.setString(1, refreshToken);					
						logger.debug("DELETE FROM oz_refresh_token where token_id=?");
						db_stmt.execute();
						db_stmt.close();
						db_stmt = null;
						db_stmt = db_conn.prepareStatement("DELETE FROM oz_access_token where token_id=?");
						db_stmt.setString(1, access_token);				
						logger.debug("DELETE FROM oz_access_token where token_id=?");
						db_stmt.execute();
						db_stmt.close();
						db_stmt = null;
					}
				}
			}
			
			result.putInt("status", 200);
			result.put("message", "");
			result.putInt("errorCode", 0);

		} catch (Exception e) {
			logger.error(e);
			int errorCode = 1000010;
			try {
				result.putInt("status", 500);
				result.put("message", e.getMessage());
				result.putInt("errorCode", errorCode);
			} catch (JsonException te) {
			}
		}finally{
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (Exception ignore) {
				}
			}
			if (db_stmt != null) {
				try {
					db_stmt.close();
					db_stmt = null;
				} catch (Exception ignore) {
				}
			}
			// db is set only on the type-2 path with a non-blank token, so freeConn runs only when
			// a connection may have been taken.
			if(db!=null) {
				db.freeConn(db_conn);
			}
		}
		return result.toString();
	}
	
}
