/*
 * Deletes rows from oz_refresh_token and oz_access_token whose create_date is at or before the
 * cutoff returned by TokenExpiry.cutoffDate(1), run as a Runnable task. It borrows a connection
 * from the repository's RDB utility, runs both DELETEs through one Statement, logs any exception,
 * and then closes the statement and returns the connection.
 */
package webconsole;

import com.forcs.log4oz.OZLog;

import java.sql.Statement;

import oz.framework.db.OZConnection;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.rdb.OZRDBRepositoryAdapter;
import oz.framework.repositoryex.adapter.rdb.OZRDBUtil;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.oauth.common.utils.TokenExpiry;

public class TokenDelete implements Runnable {
	private final static OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".RefreshTokenClean");
	public TokenDelete() {
	}
	
	public void run() {
		OZConnection oc = null;
		Statement pstmt = null;
		OZRDBUtil db = null;
		
		try{

			db = ((OZRDBRepositoryAdapter)OZRepositoryAdapterFactory.getInstance().getOZRepository()).db;
			oc = db.getConn();
			pstmt = oc.createStatement();
			
			db.executeUpdate(pstmt,"DELETE FROM oz_refresh_token WHERE create_date <= "+db.toDateType(TokenExpiry.cutoffDate(1)));
			// If the first DELETE throws, this one is skipped and the error is only logged.
			db.executeUpdate(pstmt,"DELETE FROM oz_access_token WHERE create_date <= "+db.toDateType(TokenExpiry.cutoffDate(1)));
		} catch (Exception e) {
			log.error(e);
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
			} catch (Exception e) {
			}
			// The connection is freed only if the utility was obtained; a failed lookup leaves oc
			// null anyway.
			if (db != null)
				db.freeConn(oc);
		}
	}
	
}
