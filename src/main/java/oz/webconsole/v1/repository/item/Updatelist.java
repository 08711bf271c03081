/*
 * Answers a GET with the repository items checked in since a given number of days ago. The query
 * runs directly against the tables of an RDB-backed repository. sDate is turned into a cutoff
 * date, and a join of items with check-in history returns full path, check-in time and user,
 * newest first. For repository types below 2 no query runs, and the result is an empty array with
 * status 200. A connection is borrowed from the adapter's db helper and returned in finally.
 */
package oz.webconsole.v1.repository.item;

import com.forcs.log4oz.OZLog;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;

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
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

public class Updatelist extends BaseRestService {
	
  private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + "." + Updatelist.class.getSimpleName());
  
	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse resp) {
		if (req.getMethod().equals("GET")) {
			sendAsJson(resp, getUpdatelist(req));
		}
	}
	/**
	 * DISTINCT covers path, id, time and user together, so an item appears once for each distinct
	 * check-in.
	 */
	static String sqlQuery = "SELECT distinct P1.full_path, P1.id,P2.chkin_time,P2.chkin_user_name"
			+ " FROM oz_item P1, oz_item_history_ex P2" + " WHERE P1.id=P2.id AND P2.chkin_time >= ? "
					+ " ORDER BY P2.chkin_time DESC";


	public String getUpdatelist(OZHttpServletRequest req) {
		String sDateAsString = getParameter(req, "sDate");
		// A missing or non-numeric sDate falls back to 0, which puts the cutoff at the current
		// time.
		int sDate = 0;
		try {
			sDate = Integer.parseInt(sDateAsString);
		} catch (Exception ex) {
			sDate = 0;
		}

		// The value is negated so that a positive sDate reaches back in time: sDate=7 puts the
		// cutoff seven days before now. A negative sDate moves the cutoff into the future.
		java.util.Date dateTime = this.getDate(-sDate);
		long currentDateTime = dateTime.getTime();

		JsonObject jsonObject = new JsonObject();
		OZConnection conn = null;
		PreparedStatement pstmt = null;
		OZRDBUtil db = null;

		ResultSet rs = null;
		JsonArray jsonArray= new JsonArray();
		try {
			OZRepositoryAdapterManager repositoryAdapterManager = OZRepositoryAdapterFactory.getInstance();
			// Type values of 2 and above are treated as RDB repositories and cast to
			// OZRDBRepositoryAdapter. Other types skip the query entirely.
			if (repositoryAdapterManager.getRepositoryTypeAsInt() >= 2) {
				OZRDBRepositoryAdapter ozrdbRepository = (OZRDBRepositoryAdapter) repositoryAdapterManager.getOZRepository();
				db = ozrdbRepository.db;
				conn = db.getConn();
				pstmt = conn.prepareStatement(sqlQuery);
				Date date = new Date(currentDateTime);
				// The cutoff is bound as a java.sql.Date built from the computed milliseconds.
				pstmt.setDate(1, date);
				log.debug(sqlQuery);
				rs = pstmt.executeQuery();
				while (rs.next()) {
					JsonObject updateitem = new JsonObject();
					updateitem.put("id", rs.getString("full_path"));
					updateitem.put("updateTime", rs.getTimestamp("chkin_time"));
					updateitem.put("uID", rs.getString("chkin_user_name"));
					// Each row is appended at the array's current length, keeping the query's
					// descending time order.
					jsonArray.put(jsonArray.length(), updateitem);
				}
			}

			jsonObject.put("result", jsonArray);
			jsonObject.putInt("status", 200);
			jsonObject.put("message", "");
			jsonObject.putInt("errorCode", 0);
		} catch (Exception e) {
		  log.error(e);
			try {
				jsonObject.putInt("status", 500);
				jsonObject.put("message", e.getMessage());
				// Every failure here reports the fixed code 1020218.
				jsonObject.putInt("errorCode", 1020218);
			} catch (JsonException e1) {
			}
		} finally {
			// Resources are closed in the order result set, statement, connection. Each close is
			// guarded so that one failure does not stop the rest, and the connection is freed only
			// if the db helper was obtained.
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception ignored) {
			}
			try {
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
			} catch (Exception ignored1) {
			}
			if (db != null) {
				db.freeConn(conn);
			}
		}

		return jsonObject.toString();
	}

	/**
	 * Shifts the current calendar time by the given whole days, so -3 gives the same time of day
	 * three days earlier.
	 */
	public java.util.Date getDate(int daysFromNow) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, daysFromNow);
		return cal.getTime();
	}
}
