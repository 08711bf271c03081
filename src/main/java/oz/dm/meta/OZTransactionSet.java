package oz.dm.meta;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.xml.sax.AttributeList;

import oz.Helper;
import oz.dm.OZBindException;
import oz.framework.policy.CPExceptionFactory;
import oz.util.StringUtil2;

/**
 * A statement of a transaction (OZTRANSACTIONSET in a DB store): the element text is the SQL (parameter
 * references replaced), its "?" bound in order to the TRANSACTIONPARAM values. It runs when executed (from
 * the transaction's scripts) or bound; a failure marks the set for rollback. TRANSACTIONTYPE tells the kind
 * of statement.
 */
public class OZTransactionSet extends OZDBQuerySet {

	public static final int ROW_UPDATE = 2;

	private ArrayList parameters = new ArrayList();
	private int transactionType = 0;
	private boolean rollback = false;
	private int updateCount = -1;

	public void setParent(OZComponent parent) {
		dataStore = (OZDataStore)parent;
		dataStore.getDataModule().addTransactionSet(this);
	}

	public void setAttr(AttributeList atts) {
		super.setAttr(atts);
		transactionType = StringUtil2.toInt(atts.getValue("TRANSACTIONTYPE"), 0);
	}

	public void addParameter(OZTransactionParameter p) {
		parameters.add(p);
	}

	public ArrayList getParamters() {
		return parameters;
	}

	public int getTransactionType() {
		return transactionType;
	}

	public boolean getRollback() {
		return rollback;
	}

	public void setRollback(boolean rollback) {
		this.rollback = rollback;
	}

	/** Runs the statement; @return its update count (-1 if it returned rows) */
	public int execute() throws OZBindException {
		releaseResultSet(getResultSet());
		return updateCount;
	}

	public ResultSet getResultSet() throws OZBindException {
		OZDBMS dbms = getDBMS();
		if (dbms.getOZConnection() == null) dbms.init();
		String sql = null;
		close();
		try {
			sql = getExecuteQuery();
			PreparedStatement ps = getConnection().prepareStatement(dbms.stringToStore(sql));
			stmt = ps;
			if (getQueryTimeout() > 0) ps.setQueryTimeout(getQueryTimeout());
			for (int i = 0; i < parameters.size(); i++) {
				Object v = ((OZTransactionParameter)parameters.get(i)).getValue();
				if (v == null) ps.setNull(i + 1, ((OZTransactionParameter)parameters.get(i)).getFieldType());
				else ps.setString(i + 1, dbms.stringToStore(v.toString()));
			}
			boolean hasResult = ps.execute();
			updateCount = hasResult ? -1 : ps.getUpdateCount();
			cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName() + "> Executed :" + sql);
			return hasResult ? ps.getResultSet() : getArrResultSet();
		} catch (SQLException e) {
			rollback = true;
			String msg = "[Code : " + e.getErrorCode() + "] SQL : " + sql + "] Fail to execute this statement :" + e.getMessage();
			cat.error(Helper.msg(10102007, getDataModule().getODIFilename(), getName(), msg), e);
			throw CPExceptionFactory.createBindException(10102007, getName(), msg, e);
		}
	}
}
