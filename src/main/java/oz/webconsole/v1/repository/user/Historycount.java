/*
 * Answers GET requests with the number of user history rows in oz_user_history that match optional
 * filters on user id, task category, IP and a date range. call sends JSON only for GET.
 * getHistoryCount builds the count query clause by clause, runs it on a pooled repository
 * connection and returns a JSON string with count, status, message and errorCode. Its finally
 * block releases the result set, the statement and the connection.
 */
package oz.webconsole.v1.repository.user;

import com.forcs.log4oz.OZLog;

import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

import oz.framework.db.OZConnection;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.rdb.OZRDBRepositoryAdapter;
import oz.framework.repositoryex.adapter.rdb.OZRDBUtil;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import webconsole.BaseRestService;

public class Historycount extends BaseRestService {

	private final static OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Historycount");

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res) {

		// Only GET produces a response; any other method returns without writing anything from
		// this class.
		if (req.getMethod().equals("GET")) {
			String jsonRes = getHistoryCount(req);
			sendAsJson(res, jsonRes);
		}
	}

	/**
	 * Parses sDate and eDate in yyyy-MM-dd form; a value in another form throws ParseException,
	 * which the catch below turns into a 500 reply.
	 */
	static SimpleDateFormat dateFo = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Desc : 이력 정보의 토탈 카운트를 조회한다.
	 */
	public String getHistoryCount(OZHttpServletRequest req) {
		// parameters
		/**
		 uID         사용자 아이디
		 sDate       시작 날자
		 eDate       종료 날자
		 type      task category
		 ip          ip
		 */

		String uID = getParameter(req, "uID");
		String sDate = getParameter(req, "sDate");
		String eDate = getParameter(req, "eDate");
		// The category comes from the taskCategory request parameter, not from a parameter named
		// type.
		String type = getParameter(req, "taskCategory");
		String ip = getParameter(req, "ip");

		OZConnection con = null;
		Statement stmt = null;
		OZRDBUtil db = null;

		ResultSet rs = null;

		JsonObject jsonObject = new JsonObject();
		try{
			// Casts the configured repository to the RDB adapter to reach its helper; a repository
			// of another adapter type throws ClassCastException and ends in the catch below.
			db = ((OZRDBRepositoryAdapter)OZRepositoryAdapterFactory.getInstance().getOZRepository()).db;
			con = db.getConn();
			stmt = con.createStatement();

			StringBuffer sql = new StringBuffer();
			sql.append("select count(*) from oz_user_history ");
			// addWhere stays true until the first filter is appended, so the first clause gets "
			// where " and later ones " and ". Example: with only type and ip given, the query ends
			// "where task_category ='x' and ip ='y'".
			boolean addWhere = true;

			// Blank parameters add no clause, so with no filters every row is counted.
			if(!StringUtil2.isBlank(uID)){
				addWhere = false;
				sql.append(" where user_id ='" + db.makeQueryString(uID) +"'");
			}

			if(!StringUtil2.isBlank(type)){
				sql.append( (addWhere)? " where " : " and ");
				addWhere = false;
				sql.append( " task_category ='" + db.makeQueryString(type) +"'" );
			}
			if(!StringUtil2.isBlank(ip)){
				sql.append( (addWhere)? " where " : " and ");
				addWhere = false;
				sql.append( " ip ='" + db.makeQueryString(ip)+"'" );
			}

			// The date filter applies only when both ends are given; a single end is ignored. The
			// end bound is set to 23:59:59 so rows from the whole last day are counted.
			if(!StringUtil2.isBlank(sDate) && !StringUtil2.isBlank(eDate)){
				sql.append( (addWhere)? " where " : " and ");
				addWhere = false;
				sql.append("( create_date >=" + db.toDateType(dateFo.parse(sDate)));
				sql.append(" and create_date <=" + db.toDateType(dateFo.parse(eDate), "23", "59", "59"));
				sql.append(" )");
			}
			logger.debug(sql);
			rs = stmt.executeQuery(sql.toString());
			int count = 0;
			// count(*) returns one row; the zero default stays only if no row comes back.
			if( rs.next() ){
				count = rs.getInt(1);
			}
			jsonObject.putInt("count", count);
			jsonObject.putInt("status", 200);
			jsonObject.put("message", "");
			jsonObject.putInt("errorCode", 0);
		}catch(Exception e){
			logger.error(e);
			// On any failure the reply has no count field, status 500, the exception message, and
			// an error code from getErrorCode with 1090006 passed in.
			int status = 500;
			int errorCode = 0;
			String message = "";
			try {
				Hashtable ht = new Hashtable();
				errorCode = getErrorCode(e, ht, 1090006);
				status = 500;
				message = e.getMessage();
				jsonObject.putInt("status", status);
				jsonObject.put("message", message);
				jsonObject.putInt("errorCode", errorCode);
			} catch (JsonException ignored) {
			}
		}finally{
			// Each close is guarded on its own so one failure does not skip the next; the
			// connection is handed back through db.freeConn only if the helper was obtained.
			if( rs != null){
				try { rs.close(); rs=null; } catch(Exception ignored){}
			}
			if( stmt != null){
				try { stmt.close(); stmt=null; } catch(Exception ignored){}
			}
			if( db != null){
				db.freeConn(con);
			}

		}
		return jsonObject.toString();

	}

}
