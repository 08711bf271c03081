package oz.dm.meta;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import oz.Helper;
import oz.dm.OZBindException;
import oz.framework.policy.CPExceptionFactory;

/**
 * A stored procedure set of a DB store (OZPROCEDURE): the element text is the call ("{call p(?,?)}") or
 * the procedure name, called with one "?" per PROCEDUREPARAM. IN values are bound as strings, OUT
 * parameters registered with their type. The rows are the first result the call returns, else the first
 * OUT cursor, else one row of the OUT values.
 */
public class OZProcedureDataSet extends OZDBQuerySet {

	private static final int ORACLE_CURSOR = -10;

	private ArrayList parameters = new ArrayList();

	public void addParameter(OZProcedureParameter p) {
		parameters.add(p);
	}

	public ArrayList getParamters() {
		return parameters;
	}

	public String getDatabaseName() {
		String vendor = dataStore.getAttr() == null ? null : dataStore.getAttr().getValue("VENDOR");
		return vendor == null ? "" : vendor;
	}

	private String getCall() {
		String q = query == null ? "" : query.trim();
		if (q.startsWith("{")) return q;
		StringBuffer sb = new StringBuffer("{call ").append(q).append('(');
		for (int i = 0; i < parameters.size(); i++) sb.append(i == 0 ? "?" : ",?");
		return sb.append(")}").toString();
	}

	public ResultSet getResultSet() throws OZBindException {
		OZDBMS dbms = getDBMS();
		String call = getCall();
		close();
		try {
			CallableStatement cs = getConnection().prepareCall(dbms.stringToStore(call));
			stmt = cs;
			if (getQueryTimeout() > 0) cs.setQueryTimeout(getQueryTimeout());
			for (int i = 0; i < parameters.size(); i++) {
				OZProcedureParameter p = (OZProcedureParameter)parameters.get(i);
				if (p.isIn()) cs.setString(i + 1, dbms.stringToStore(p.resolveValue(getDataModule())));
				if (p.isOut()) cs.registerOutParameter(i + 1, p.getFieldType());
			}
			boolean hasResult = cs.execute();
			while (!hasResult && cs.getUpdateCount() != -1) {
				hasResult = cs.getMoreResults();
			}
			getDataModule().addDataInfo(getName(), "true", "", call);
			if (hasResult) return cs.getResultSet();

			OZProcedureParameter[] outs = new OZProcedureParameter[parameters.size()];
			int count = 0;
			for (int i = 0; i < parameters.size(); i++) {
				OZProcedureParameter p = (OZProcedureParameter)parameters.get(i);
				if (!p.isOut()) continue;
				if (p.getFieldType() == ORACLE_CURSOR || p.getFieldType() == Types.REF_CURSOR) {
					return (ResultSet)cs.getObject(i + 1);
				}
				p.setValue(cs.getString(i + 1));
				outs[count++] = p;
			}
			OZProcedureParameter[] values = new OZProcedureParameter[count];
			System.arraycopy(outs, 0, values, 0, count);
			return count == 0 ? getArrResultSet() : new ParameterResultSet(values);
		} catch (SQLException e) {
			String msg = "[Code : " + e.getErrorCode() + "] Call : " + call + "] Fail to call this procedure :" + e.getMessage();
			cat.error(Helper.msg(10102007, getDataModule().getODIFilename(), getName(), msg), e);
			getDataModule().addDataInfo(getName(), "false:" + e.getMessage(), "", call);
			if (!getDataModule().getIsQDExecute() && getIgnoreQueryError()) return getArrResultSet();
			throw CPExceptionFactory.createBindException(10102007, getName(), msg, e);
		}
	}

	public int getODI_ClassID() {
		return 203;
	}
}
