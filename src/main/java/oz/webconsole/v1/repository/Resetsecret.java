/*
 * Handles a PUT request that replaces the token-signing secret and reports the outcome as a JSON
 * string with status, errorCode and message. For a DB repository it stores a newly encoded UUID in
 * oz_jwt, empties both token tables and updates SecretHolder. For a local repository it passes the
 * new UUID to SecretFileUtil along with values read from the password file. The statement and
 * pooled connection are released in the finally block.
 */
package oz.webconsole.v1.repository;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.util.Hashtable;
import java.util.UUID;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.db.Auth;
import oz.framework.db.OZConnection;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.local.OZLocalRepositoryAdapter;
import oz.framework.repositoryex.adapter.rdb.OZRDBRepositoryAdapter;
import oz.framework.repositoryex.adapter.rdb.OZRDBUtil;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.exception.ApiException;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import oz.webconsole.oauth.SecretFileUtil;
import oz.webconsole.oauth.token.SecretHolder;
import oz.webconsole.util.StringUtil2;

public class Resetsecret extends BaseRestService {

	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+ ".Resetsecret");
	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse resp) {

		// Requests with any other method get no response body from this method.
		if(req.getMethod().equals("PUT")) {
			sendAsJson(resp, SecretKey(req));
		}	
	}
	
	/**
	 * None of these statements has a WHERE clause, so each one touches every row of its table.
	 */
	static String updateKeySql = "UPDATE oz_jwt SET public_key=?";
	static String deleteRefreshTokenSql = "DELETE FROM oz_refresh_token";
	static String deleteAccessTokenSql = "DELETE FROM oz_access_token";
	
	/**
	 * Both a permission failure and a caught exception give status 500; they differ only in
	 * errorCode and message.
	 */
	public String SecretKey(OZHttpServletRequest req) {
		

		JsonObject dataToSend = new JsonObject();
		
		OZConnection conn = null;
		PreparedStatement pstmt = null;
		
		OZRepositoryAdapterManager adapterManager = null;
		OZRDBUtil db = null;
		try {
			adapterManager = OZRepositoryAdapterFactory.getInstance();

			// When this check fails, nothing is changed and the result is errorCode 2000006.
			if(adapterManager.getOZRepository().getRepositoryUser().isCheckAdmin(sID, sID)) {
			
				// 2: DB repository
				if(adapterManager.getRepositoryTypeAsInt() == 2) {
					db = ((OZRDBRepositoryAdapter)adapterManager.getOZRepository()).db;
					conn = db.getConn();
					pstmt = conn.prepareStatement(updateKeySql);
					// The database stores the value from Auth.encode, while the in-memory holder
					// is set from the raw UUID text further down.
					String sb = UUID.randomUUID().toString();
				    pstmt.setString(1, Auth.encode(sb));
					logger.debug(updateKeySql);
					pstmt.execute();
					
					logger.debug(deleteRefreshTokenSql);
					// The earlier statement is closed before the variable is reused, because the
					// finally block closes only the last statement assigned.
					pstmt.close();
					pstmt = conn.prepareStatement(deleteRefreshTokenSql);
					pstmt.execute();
					
					logger.debug(deleteAccessTokenSql);
					pstmt.close();
					pstmt = conn.prepareStatement(deleteAccessTokenSql);
					pstmt.execute();
					
					// This runs only after all three statements succeed, so a failed statement
					// leaves the in-memory secret unchanged.
					SecretHolder.secret = StringUtil2.hexToBytes(sb);
					
				} else {
					OZLocalRepositoryAdapter repo = (OZLocalRepositoryAdapter) adapterManager.getOZRepository();
					String passwordFilePath = OZLocalRepositoryAdapter.PASS_FILE;
					
					File passwordFile = new File(passwordFilePath);
					// If the file is missing, no secret changes and the response still reports
					// status 200.
					if(passwordFile.exists()) {		//password File이 존재하면 새로운 Secret으로 변경해준다.
						String sb = UUID.randomUUID().toString();
						byte[] sb_array = sb.getBytes("UTF-8");        
				        

				        OZDataInputStream in = null;
				        
				        try {
				        	 in = new OZDataInputStream(new FileInputStream(passwordFilePath));
							String passFileStr = in.readString();
					        String[] passFileValues = SecretFileUtil.readSecretParts(passwordFilePath, passFileStr);
						    	
				            // The first two parts read from the file are checked together with the
				            // new secret, and a false result is turned into errorCode 2000007.
				            if(!SecretFileUtil.verifySecret(passwordFilePath, passFileValues[0],passFileValues[1],sb)) {
			 		    		throw new ApiException(2000007 , "An error occurred while saving");
			 		    	}
				            
				            SecretHolder.secret = sb_array;
				            
				        } catch (IOException e) {
				        	logger.warn(e);
				            // Rethrowing hands the error to the outer catch, which builds the
				            // status 500 response.
				            throw e;
				        } finally {
				            try {
				                if (in != null) in.close();
				            } catch (IOException e) {}
				        }
					}
				}
				
				
				dataToSend.putInt("status", 200);
				dataToSend.putInt("errorCode", 0);
				dataToSend.put("message", "");
	
			}else{
				dataToSend.putInt("status", 500);
				dataToSend.putInt("errorCode", 2000006);
				dataToSend.put("message", "you don't have permission to access");
			}
		
		}catch(Exception e) {
			logger.error(e);
			// This default stays unless getErrorCode maps the exception to a different code.
			int errorCode = 1000011;
			try {
				errorCode = getErrorCode(e, new Hashtable(), errorCode);
				dataToSend.putInt("status", 500);
				dataToSend.putInt("errorCode", errorCode);
				dataToSend.put("message", e.getMessage());
			} catch (JsonException e1) {}	
			
		}
		finally {
			if(pstmt != null) {
				try {
					pstmt.close();
					pstmt = null;
				} catch (Exception exc) {}
			}
			// db is only set in the DB branch, so only that path returns a connection to the pool.
			if(db != null) {
				db.freeConn(conn);
			}
		}
		return dataToSend.toString();
	}
}
