package oz.dm.meta;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import org.xml.sax.AttributeList;

import oz.Helper;
import oz.dm.OZBindException;
import oz.framework.db.ConnectionPool;
import oz.framework.db.OZConnection;
import oz.framework.policy.CPExceptionFactory;
import oz.util.StringUtil2;

/**
 * A query set of a DB store (OZQUERY): the element text is the SQL, its parameter references replaced by
 * their values; with PREPARED="true" they become "?" bound as strings. QUERYTIMEOUT and IGNOREQUERYERROR
 * override the store's; an ignored error gives an empty result. The statement stays open until close()
 * (multi data sets read its further results).
 */
public class OZDBQuerySet extends OZRSDataSet {

	protected Statement stmt;
	/** a connection the set took itself (not the store's), given back to connpool on close */
	protected OZConnection ozconn;
	protected ConnectionPool connpool;

	private boolean prepared = false;
	private int queryTimeout = -1;
	private Boolean ignoreQueryError;
	private Vector preparedValues;

	public void setAttr(AttributeList atts) {
		super.setAttr(atts);
		prepared = StringUtil2.toBoolean(atts.getValue("PREPARED"));
		String v = atts.getValue("QUERYTIMEOUT");
		queryTimeout = StringUtil2.isEmpty(v) ? -1 : StringUtil2.toInt(v, 0);
		v = atts.getValue("IGNOREQUERYERROR");
		ignoreQueryError = StringUtil2.isEmpty(v) ? null : Boolean.valueOf(StringUtil2.toBoolean(v));
	}

	public boolean isPrepared() {
		return prepared;
	}

	public String getQuery() {
		return query;
	}

	/** The values bound to the last prepared query. */
	public Vector getPreparedQueryValue() {
		return preparedValues;
	}

	public void setQueryTimeout(int queryTimeout) {
		this.queryTimeout = queryTimeout;
	}

	public int getQueryTimeout() {
		if (queryTimeout > 0) return queryTimeout;
		return dataStore instanceof OZDBMS ? ((OZDBMS)dataStore).getQueryTimeout() : 0;
	}

	public boolean getIgnoreQueryError() {
		if (ignoreQueryError != null) return ignoreQueryError.booleanValue();
		return dataStore instanceof OZDBMS && ((OZDBMS)dataStore).getIgnoreQueryError();
	}

	protected OZDBMS getDBMS() throws OZBindException {
		if (!(dataStore instanceof OZDBMS)) {
			throw CPExceptionFactory.createBindException(10102001, getName(), "The store of a query set must be a DB store");
		}
		return (OZDBMS)dataStore;
	}

	protected Connection getConnection() throws OZBindException {
		Connection conn = ozconn != null ? ozconn.getConnection() : getDBMS().getDBConnection();
		if (conn == null) {
			throw CPExceptionFactory.createBindException(10102001, getName(), "The DB store '" + dataStore.getName() + "' is not connected");
		}
		return conn;
	}

	public ResultSet getResultSet() throws OZBindException {
		OZDBMS dbms = getDBMS();
		String sql = null;
		long start = System.currentTimeMillis();
		closeStatement();
		try {
			Connection conn = getConnection();
			boolean hasResult;
			if (prepared) {
				preparedValues = new Vector();
				sql = getQueryHandler().getPreparedString(preparedValues);
				PreparedStatement ps = conn.prepareStatement(dbms.stringToStore(sql));
				stmt = ps;
				prepare(stmt);
				for (int i = 0; i < preparedValues.size(); i++) {
					ps.setString(i + 1, dbms.stringToStore((String)preparedValues.elementAt(i)));
				}
				hasResult = ps.execute();
			} else {
				sql = getExecuteQuery();
				stmt = conn.createStatement();
				prepare(stmt);
				hasResult = stmt.execute(dbms.stringToStore(sql));
			}
			while (!hasResult && stmt.getUpdateCount() != -1) {
				hasResult = stmt.getMoreResults();
			}
			ResultSet rs = hasResult ? stmt.getResultSet() : getArrResultSet();
			cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName() + ", "
					+ (System.currentTimeMillis() - start) + "msec> Success to execute query :" + sql);
			getDataModule().addDataInfo(getName(), "true", valuesText(), sql);
			return rs;
		} catch (SQLException e) {
			String msg = "[Code : " + e.getErrorCode() + "] SQL : " + sql + "] Fail to execute this query :" + e.getMessage();
			cat.error(Helper.msg(10102007, getDataModule().getODIFilename(), getName(), msg), e);
			getDataModule().addDataInfo(getName(), "false:" + e.getMessage(), valuesText(), sql);
			if (!getDataModule().getIsQDExecute() && getIgnoreQueryError()) return getArrResultSet();
			throw CPExceptionFactory.createBindException(10102007, getName(), msg, e);
		}
	}

	private void prepare(Statement s) throws SQLException {
		if (getQueryTimeout() > 0) s.setQueryTimeout(getQueryTimeout());
		if (maxRow > 0) s.setMaxRows(maxRow);
	}

	private String valuesText() {
		if (!prepared || preparedValues == null) return "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < preparedValues.size(); i++) sb.append(preparedValues.elementAt(i)).append(',');
		return sb.toString();
	}

	private void closeStatement() {
		if (stmt == null) return;
		try {
			stmt.close();
		} catch (SQLException e) {
			cat.warn("<" + getName() + "> Error in closing statement", e);
		}
		stmt = null;
	}

	public void close() {
		closeStatement();
		if (ozconn != null && connpool != null) {
			connpool.release(ozconn);
		}
		ozconn = null;
		connpool = null;
	}

	public int getODI_ClassID() {
		return 201;
	}

	public int getJavaScriptEventID() {
		return 3001;
	}
}
