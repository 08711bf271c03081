/*
 * Binds one of several result sets that a single query statement returns, where each set in a
 * shared group is told apart by its index. The set at index 0 is the host: it runs the statement
 * itself. Every other member delegates init and close to the host and reads its own result by
 * advancing the host's statement. The group's activation flag keeps the shared statement from
 * being opened or closed more than once. QDBindBatchApplication then copies the rows into the
 * output data set and releases the pooled connection.
 */
package oz.dm.meta;

import com.forcs.jdbc.OZResultSet;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;

import org.xml.sax.AttributeList;

import oz.Helper;
import oz.dm.OZBindException;
import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataSet;
import oz.dm.intermediate.IDataSetGrp;
import oz.framework.policy.CPExceptionFactory;
import oz.script.js.OZJSResultSet;

/**
 * Multi Data Set
 *
 */
public class OZRDBMultiDataSet extends OZDBQuerySet implements IMultiDataSet {
	private String groupName = null;
	/**
	 * Position within the group: 0 marks the host, and -1 is what setAttr stores when MULTIINDEX
	 * does not parse.
	 */
	private int index = -1;
	private OZMultiDataSetGroup group;

	public int getIndex() {
		return this.index;
	}

	public void setIndex(int in) {
		this.index = in;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public OZMultiDataSetGroup getGroup() {
		return group;
	}

	public void setGroup(OZMultiDataSetGroup group) {
		this.group = group;
	}

	public void init() throws OZBindException {

		// The flag is shared by the whole group, so only the first member initialized in an open
		// cycle does any work.
		if (group.IsActivated()) {
			return;
		}

		// Any non-zero index, including -1, delegates to the host, so the statement is only ever
		// run through the host's own super.init.
		try {
			if (0 == index) {
				cat.debug("Initializing multi data set's host data set");
				super.init();
			} else {
				group.getHostDataSet().init();
			}
		} finally {
			// This is set in finally, so a failed init still marks the group active and later
			// members skip the retry.
			group.setActivated(true);
		}

	}

	public int getJavaScriptEventID() {
		return 3009;
	}

	public void setAttr(AttributeList al) {
		super.setAttr(al);
		String indexStr = al.getValue("MULTIINDEX");
		try {
			// A missing or non-numeric attribute makes parseInt throw, and the index then falls
			// back to -1.
			setIndex(Integer.parseInt(indexStr));
		} catch (Exception e) {
			cat.error("Invalid multi data set index - " + indexStr);
			setIndex(-1);
		}
		setGroupName(al.getValue("MULTISETNAME"));
	}

	public void close() {

		// This mirrors init: only the first close after activation releases the shared statement,
		// and finally resets the flag even if closing fails.
		if (!group.IsActivated()) {
			return;
		}

		try {
			if (0 == index) {
				super.close();
			} else {
				group.getHostDataSet().close();
			}
		} finally {
			group.setActivated(false);
		}

	}

	public java.sql.ResultSet getResultSet() throws OZBindException {
		try {
			long st = System.currentTimeMillis();
			if (0 == index) {
				return super.getResultSet();
			} else {
				OZRDBMultiDataSet host = (OZRDBMultiDataSet) group.getHostDataSet();
				// With fetch unit 383 the host's result is fetched again and walked forward. For
				// example, index 2 closes the first and second sets, advances twice and returns
				// the third.
				if (getDataModule().getFetchUnit() == 383) {

					java.sql.ResultSet rs = host.getResultSet();

					// skip the host's result sets up to this set's index
					for (int i = 0; i < index; i++) {
						if (null != rs) {
							// Each result set is closed before the statement moves on, and only
							// the last one reached is returned open.
							rs.close();
							rs = null;
						}
						if (!host.stmt.getMoreResults()) {
							throw new SQLException("There is no more result sets");
						}
						rs = host.stmt.getResultSet();
					}

					return rs;
				} else {
					// This advances the host statement by exactly one result, so this path depends
					// on the members reading their sets in index order.
					if (!host.stmt.getMoreResults()) {
						throw new SQLException("There is no more result sets");
					}

					long ft = System.currentTimeMillis();
					cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName() + ", " + (ft - st)
							+ "msec> Success to get next result set. ");
					return host.stmt.getResultSet();
				}
			}
		} catch (SQLException e) {
			// An error is swallowed into getArrResultSet only when this is not a QD execution and
			// query errors are set to be ignored. Otherwise it is wrapped and thrown.
			if (!getDataModule().getIsQDExecute() && getIgnoreQueryError()) {
				return getArrResultSet();
			}
			String message = "Fail to get MultiResultSet :" + e.getMessage();
			throw CPExceptionFactory.createException(10102007, getName(), message, e);
		}
	}

	public int getODI_ClassID() {
		return 217;
	}
	
	
	
	public void QDBindBatchApplication(OZDataSet ds, IDataModule dm, Object[] rsArray) throws OZBindException {
		startBind();
		OZResultSet rset = null;
		boolean isJSResultSet = false;
		try {
			// When the script event reports a result, that script result set replaces the caller's
			// one, and rsArray[0] is overwritten so the caller sees the swap.
			if (((OZDataModuleImpl) getDataModule()).fireScriptEvent(3003, this)) {
				try {// the script supplies a replacement result set
					OZJSResultSet jsRS = (OZJSResultSet) getDataModule().getScriptModule().getEventResult();
					rset = new OZResultSet(jsRS.getResultSet());
					isJSResultSet = true;
					rsArray[0] = rset;
				} catch (Throwable e) {
					cat.error("<" + getName() + "> Java Script Data Set JSResultSet error :" + e.getMessage());
					if (!getDataModule().isIgnoreJavaScriptError()) {
						throw CPExceptionFactory.createException(25001000, getName(), e.getMessage());
					}
				}
			}
			if (!isJSResultSet) {
				rset = new OZResultSet((ResultSet) rsArray[0]);
			}
			long st = System.currentTimeMillis();
			if (dynamicFieldInfo) {
				if (ds instanceof OZProcedureDataSet
						&& ((OZProcedureDataSet) ds).getDatabaseName().toUpperCase().startsWith("INFORMIX")) {
					makeDataFieldsFromResultSet(rset, ((OZProcedureDataSet) ds).getParamters());
				} else {
					makeDataFieldsFromResultSet(rset);
				}
			}
			int rn = 0;
			IDataSetGrp dsGroup = this.GetIDataSetGrp(dm);
			IDataSet data = this.GetIDataSet();
			setRequest((OZDataModuleImpl) getDataModule(), data);
			data.SetOutputStream(dm.GetOutputStream(dsGroup.GetHidden(), name));
			data.setNumericDeciamlDisplayZero(getDataModule().getNumericDecimalDisplayZero());

			DataField calc = null;
			int size = 0;

			int fieldCount = 0;
			ResultSetMetaData rsm = rset.getMetaData();
			fieldCount = rsm.getColumnCount();
			// Only the keys are used: a membership test on the column labels, whose values stay
			// null.
			HashMap map = new HashMap();
			Object obj = null;
			for (int i = 0; i < fieldCount; i++) {
				obj = null;
				map.put(rsm.getColumnLabel(i + 1), obj);
			}

			Object value=null;
			boolean isWebService = "XML".equals(getDataModule().getServiceType());
			// A maxRow of 0 means no row limit.
			while (rset.next() && (0 == maxRow || rn < maxRow)) {
				++rn;
				data.SetStartPosition();
				for (int i = 0; i < dataFields.length; i++) {
					if (map.containsKey(dataFields[i].getFieldName())) {
						value = data.fillData(rset, dataFields[i].getFieldName(), dataFields[i].getFieldType(),
								dataFields[i].isDecrypt);
					} else {
						// A field name missing from the result falls back to the column at the
						// same position, so dataFields must line up with the columns.
						value = data.fillData(rset, rsm.getColumnLabel(i + 1), dataFields[i].getFieldType(),
								dataFields[i].isDecrypt);
					}
					dataFields[i].setValue(value);
				}

				if (isWebService) {
					size = calcFields.length;
					for (int j = 0; j < size; j++) {
						calc = calcFields[j];
						data.fillData(calc.getWebServiceValue(), calc.getFieldName(), calc.getFieldType(),
								calc.isDecrypt);
					}
				}

				data.next();
			}
			data.endup();
			endBind(data);

			dsGroup.AddDataSet(data);
			cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName() + ", " + rn
					+ getExecuteTime(st) + "> data-binding complete.");

		} catch (SQLException se) {
			String message = "Fail to read data from java.sql.ResultSet of UDS or DBMS:" + se.getMessage();

			cat.error(Helper.msg(10101006, getDataModule().getODIFilename(), getName(), message), se);

			throw CPExceptionFactory.createException(10101006, getName(), message, se);

		} catch (IOException ie) {

			String message = "Occured I/O error for writing data to a buffer.";

			cat.error(Helper.msg(10101007, getDataModule().getODIFilename(), getName(), message), ie);

			throw CPExceptionFactory.createException(10101007, getName(), message, ie);

		} finally {
			// The closing script event and the connection release both run even when binding
			// fails. The pool and connection are nulled so they cannot be released twice.
			try {
				((OZDataModuleImpl) getDataModule()).fireScriptEvent(3007, this);
			} catch (Throwable e) {
				throw e;
			}
			if (ozconn != null) {
				connpool.release(ozconn);
				connpool = null;
				ozconn = null;
			}
		}
	}
}
