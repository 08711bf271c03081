package oz.dm.meta;

import com.forcs.jdbc.OZResultSet;

import java.io.IOException;
import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;

import org.xml.sax.AttributeList;

import oz.Helper;
import oz.dm.MemoryOutputStream;
import oz.dm.OZBindException;
import oz.dm.intermediate.IByteArrayDataSet;
import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataSet;
import oz.dm.intermediate.IDataSetGrp;
import oz.dm.intermediate.IUTFDataSet;
import oz.dm.meta.param._ParamterHandler;
import oz.dm.stream.DMOutputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.policy.CPExceptionFactory;
import oz.script.js.OZJSResultSet;
import oz.util.StringUtil2;

/**
 * Base of the data sets: fields, master set, state, and the bind of a set's rows.
 * <p>
 * A set reads its rows from the ResultSet its subclass opens (openResultSet, closed by closeResultSet;
 * a set without a source has no rows). Binding writes one intermediate set (IDataSet, a byte-array or
 * UTF set as the client asked) in a group of the intermediate module:
 * <ul>
 * <li>bind / BindBatchApplication: all rows into the module (batch fetch, 17);</li>
 * <li>BindRealTimeReport / BindRealTimeApplication: the group header onto the client stream, then the rows
 * in chunks 18, set id, length, bytes, 19, set id (streaming fetch, 16), copied to the module's
 * real-time cache;</li>
 * <li>dummyBind / dummyBindRealTime: the set without rows (a detail set, fetched later with its master's
 * values).</li>
 * </ul>
 * Each row: for each data field, the column of the field's name (or, failing that, of its position) is
 * written with the field's type and kept as the field's current value (detail queries read it through
 * #set.field#); calculated fields are written only for web service (XML) clients. MAXROW limits the rows;
 * without DATAFIELDs the fields come from the result's columns. Script event 3003 may replace the result,
 * 3007 follows the bind.
 */
public abstract class OZAbstractDataSet extends OZAbstractComponent implements OZDataSet {

	public static final int BIND_REALTIME = 16;
	public static final int BIND_BATCH = 17;

	/** bytes of rows collected before a real-time chunk is written */
	private static final int CHUNK_SIZE = 32 * 1024;

	protected OZDataStore dataStore;
	protected OZDataSet masterSet;
	protected String masterSetName;
	protected String query;
	protected int maxRow = 0;
	protected DataField[] dataFields = new DataField[0];
	protected DataField[] calcFields = new DataField[0];
	protected Vector _dataFlds = new Vector();
	protected Vector _calcFlds = new Vector();
	protected boolean dynamicFieldInfo = false;
	protected boolean dynamicSourceSet = false;
	protected OZAbstractStatement statement;

	private int state = STATE_NONE;
	private int bindType = 0;
	private int grpID = -1;
	private int concurrentFetchSize = 0;
	private int concurrentFirstRow = 0;
	private IDataSet bindSet;
	private long bindStart;
	private Vector detailSets = new Vector();
	private _ParamterHandler queryHandler;

	//////////////////////////////////////////////////////////////////
	// loading

	public void setParent(OZComponent parent) {
		dataStore = (OZDataStore)parent;
		dataStore.getDataModule().addDataSet(this);
	}

	public void setAttr(AttributeList atts) {
		super.setAttr(atts);
		masterSetName = atts.getValue("MASTERSET");
		maxRow = StringUtil2.toInt(atts.getValue("MAXROW"), 0);
		concurrentFetchSize = StringUtil2.toInt(atts.getValue("CONCURRENTFETCHSIZE"), 0);
		concurrentFirstRow = StringUtil2.toInt(atts.getValue("CONCURRENTFIRSTROW"), 0);
	}

	public void endLoading() {
		copyFields();
		if (_dataFlds.isEmpty()) dynamicFieldInfo = true;

		masterSet = StringUtil2.isEmpty(masterSetName) ? null : getDataModule().getDataSet(masterSetName);
		if (masterSet instanceof OZAbstractDataSet) {
			((OZAbstractDataSet)masterSet).addDetailSet(this);
		}
	}

	private void copyFields() {
		dataFields = new DataField[_dataFlds.size()];
		_dataFlds.copyInto(dataFields);
		calcFields = new DataField[_calcFlds.size()];
		_calcFlds.copyInto(calcFields);
	}

	private void addDetailSet(OZDataSet detail) {
		if (!detailSets.contains(detail)) detailSets.add(detail);
	}

	protected OZDataSet[] getDetailSets() {
		OZDataSet[] sets = new OZDataSet[detailSets.size()];
		detailSets.copyInto(sets);
		return sets;
	}

	public OZDataModule getDataModule() {
		return dataStore.getDataModule();
	}

	public OZDataStore getDataStore() {
		return dataStore;
	}

	public void setStatement(OZAbstractStatement statement) {
		this.statement = statement;
	}

	//////////////////////////////////////////////////////////////////
	// fields

	public void addField(OZField field) {
		Vector list = field instanceof OZCalculatedField ? _calcFlds : _dataFlds;
		if (list.contains(field)) return;
		list.add(field);
		if (field instanceof OZAbstractField) ((OZAbstractField)field).set = this;
		copyFields();
	}

	public OZField getField(String fieldName) {
		for (int i = 0; i < _dataFlds.size(); i++) {
			OZField f = (OZField)_dataFlds.elementAt(i);
			if (f.getFieldName().equals(fieldName)) return f;
		}
		for (int i = 0; i < _calcFlds.size(); i++) {
			OZField f = (OZField)_calcFlds.elementAt(i);
			if (f.getFieldName().equals(fieldName)) return f;
		}
		return null;
	}

	public OZField[] getDataFields() {
		return dataFields;
	}

	public OZField[] getCalcFields() {
		return calcFields;
	}

	public void updateFields(OZDataSet set, String include) throws OZBindException {
		OZField[][] lists = { set.getDataFields(), set.getCalcFields() };
		for (int l = 0; l < lists.length; l++) {
			for (int i = 0; lists[l] != null && i < lists[l].length; i++) {
				OZField field = lists[l][i];
				OZField mine = getField(field.getFieldName());
				if (mine == null) {
					field.setInclude(include);
					addField(field);
				} else if (mine.getInclude().equals(include)) {
					mine.setAttr(field.getAttr());
				} else {
					throw CPExceptionFactory.createBindException("Same Field Exist : " + getName() + "." + field.getFieldName());
				}
			}
		}
	}

	/** Makes the data fields from the columns of the result. */
	protected void makeDataFieldsFromResultSet(OZResultSet rs) throws SQLException {
		makeDataFieldsFromResultSet(rs, null);
	}

	/**
	 * Makes the data fields from the columns of the result; a column without a label takes the name of
	 * the next OUT parameter of the procedure (Informix procedures return unnamed columns).
	 */
	protected void makeDataFieldsFromResultSet(OZResultSet rs, ArrayList procedureParams) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		int count = md.getColumnCount();
		int out = 0;
		_dataFlds = new Vector();
		for (int i = 1; i <= count; i++) {
			String label = md.getColumnLabel(i);
			if (StringUtil2.isEmpty(label) && procedureParams != null) {
				while (out < procedureParams.size() && !((OZProcedureParameter)procedureParams.get(out)).isOut()) out++;
				if (out < procedureParams.size()) label = ((OZProcedureParameter)procedureParams.get(out++)).getName();
			}
			if (StringUtil2.isEmpty(label)) label = "COLUMN" + i;
			OZBasicDataField field = new OZBasicDataField();
			field.setFieldName(label);
			field.setFieldType(md.getColumnType(i));
			field.set = this;
			_dataFlds.add(field);
		}
		copyFields();
	}

	public void setDynamicFieldLoading(boolean dynamic) {
		this.dynamicFieldInfo = dynamic;
	}

	public void setDynamicSourceSet(boolean source) {
		this.dynamicSourceSet = source;
	}

	//////////////////////////////////////////////////////////////////
	// state

	public int getState() {
		return state;
	}

	public void SetState(int state) {
		this.state = state;
	}

	public int getBindType() {
		return bindType;
	}

	protected void setBindType(int bindType) {
		this.bindType = bindType;
	}

	public IDataSet getBindSet() {
		return bindSet;
	}

	public boolean isMaster() {
		return StringUtil2.isEmpty(masterSetName);
	}

	public String getMasterSetName() {
		return masterSetName;
	}

	public void MakeInvalidSetRelation() {
		if (!isMaster() && getDataModule().IsInvalidSet(masterSetName)) {
			getDataModule().SetInvalidSet(getName());
		}
	}

	public void setMaxRow(int maxRow) {
		this.maxRow = maxRow;
	}

	public int getConcurrentFetchSize() {
		return concurrentFetchSize;
	}

	protected int getConcurrentFirstRow() {
		return concurrentFirstRow;
	}

	public void SetGrpID(int grpID) {
		this.grpID = grpID;
	}

	public void init() throws OZBindException {
	}

	public void close() {
	}

	//////////////////////////////////////////////////////////////////
	// query

	/** The query text with its parameter references replaced by their current values. */
	protected String getExecuteQuery() throws OZBindException {
		return getQueryHandler().getParsedString();
	}

	protected _ParamterHandler getQueryHandler() throws OZBindException {
		if (queryHandler == null) {
			queryHandler = new _ParamterHandler(getName());
			queryHandler.setup(getDataModule(), query);
		}
		return queryHandler;
	}

	/** The empty result (the set's fields, no row) of a query whose error is ignored. */
	protected ResultSet getArrResultSet() {
		try {
			return new ParameterResultSet(dataFields, false);
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	//////////////////////////////////////////////////////////////////
	// bind

	/** The rows of the set; null if it has none. */
	protected ResultSet openResultSet(IDataModule dm) throws OZBindException {
		return null;
	}

	protected void closeResultSet(ResultSet rs) {
	}

	protected void startBind() {
		SetState(STATE_BINDING);
		bindStart = System.currentTimeMillis();
	}

	protected void endBind(IDataSet data) {
		bindSet = data;
		SetState(STATE_BOUND);
	}

	protected String getExecuteTime(long start) {
		return " rows, " + (System.currentTimeMillis() - start) + "msec";
	}

	public void bind(IDataModule dm) throws OZBindException {
		setBindType(BIND_BATCH);
		if (getDataModule().IsInvalidSet(getName())) return;

		startBind();
		ResultSet rs = null;
		OZResultSet rset = null;
		try {
			rs = openResultSet(dm);
			rset = toOZResultSet(rs);
			if (dynamicFieldInfo && rset != null) makeDataFieldsFromResultSet(rset);

			IDataSetGrp group = GetIDataSetGrp(dm);
			IDataSet data = GetIDataSet();
			setRequest((OZDataModuleImpl)getDataModule(), data);
			data.SetOutputStream(dm.GetOutputStream(group.GetHidden(), name));
			data.setNumericDeciamlDisplayZero(getDataModule().getNumericDecimalDisplayZero());

			int rn = 0;
			if (rset != null) {
				String[] columns = getColumnNames(rset);
				while ((maxRow == 0 || rn < maxRow) && rset.next()) {
					rn++;
					data.SetStartPosition();
					fillRow(data, null, rset, columns);
					data.next();
				}
			}
			data.endup();
			endBind(data);
			group.AddDataSet(data);
			cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName() + ", " + rn
					+ getExecuteTime(bindStart) + "> data-binding complete.");
			((OZDataModuleImpl)getDataModule()).fireScriptEvent(3007, this);
		} catch (SQLException e) {
			throw readError(e);
		} catch (IOException e) {
			throw writeError(e);
		} finally {
			closeAll(rset, rs);
		}
	}

	public void BindBatchApplication(IDataModule dm) throws OZBindException {
		bind(dm);
	}

	public void BindRealTimeReport(IDataModule dm, OZDataOutputStream stream) throws OZBindException {
		bindRealTime(dm, stream, false);
	}

	public void BindRealTimeApplication(IDataModule dm, OZDataOutputStream stream) throws OZBindException {
		bindRealTime(dm, stream, true);
	}

	private void bindRealTime(IDataModule dm, OZDataOutputStream stream, boolean application) throws OZBindException {
		setBindType(BIND_REALTIME);
		if (getDataModule().IsInvalidSet(getName())) return;

		startBind();
		ResultSet rs = null;
		OZResultSet rset = null;
		try {
			rs = openResultSet(dm);
			rset = toOZResultSet(rs);
			if (dynamicFieldInfo && rset != null) makeDataFieldsFromResultSet(rset);

			IDataSetGrp group = GetIDataSetGrp(dm, stream);
			IDataSet data = GetIDataSet();
			data.SetSetID(group.GetSetIDIndex());
			setRequest((OZDataModuleImpl)getDataModule(), data);
			data.setNumericDeciamlDisplayZero(getDataModule().getNumericDecimalDisplayZero());

			int rn = 0;
			int chunks = 0;
			MemoryOutputStream mem = new MemoryOutputStream();
			OZDataOutputStream out = new OZDataOutputStream(mem);
			if (rset != null) {
				String[] columns = getColumnNames(rset);
				while ((maxRow == 0 || rn < maxRow) && rset.next()) {
					rn++;
					fillRow(data, out, rset, columns);
					out.flush();
					if (mem.size() >= CHUNK_SIZE) {
						writeChunk(dm, stream, data.GetSetID(), mem);
						chunks++;
						if (application && chunks == 1 && getConcurrentFirstRow() > 0) stream.flush();
						mem = new MemoryOutputStream();
						out = new OZDataOutputStream(mem);
					}
				}
			}
			if (mem.size() > 0 || chunks == 0) writeChunk(dm, stream, data.GetSetID(), mem);

			data.endup();
			endBind(data);
			cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName() + ", " + rn
					+ getExecuteTime(bindStart) + "> data-binding complete.");
			if (application && getConcurrentFirstRow() > 0) stream.flush();
			((OZDataModuleImpl)getDataModule()).fireScriptEvent(3007, this);
		} catch (SQLException e) {
			throw readError(e);
		} catch (IOException e) {
			throw writeError(e);
		} finally {
			closeAll(rset, rs);
		}
	}

	/** Writes one chunk of rows (18, set id, length, bytes, 19, set id) to the client and the real-time cache. */
	private void writeChunk(IDataModule dm, OZDataOutputStream stream, int setID, MemoryOutputStream mem) throws IOException {
		int size = mem.size();
		byte[] bytes = mem.getBuffer();
		stream.writeByte(18);
		stream.writeInt(setID);
		stream.writeInt(size);
		if (size > 0) stream.write(bytes, 0, size);
		stream.writeByte(19);
		stream.writeInt(setID);
		dm.WriteRTCacheByte((byte)18);
		dm.WriteRTCacheInt(setID);
		dm.WriteRTCacheInt(size);
		if (size > 0) dm.WriteRTCache(bytes, 0, size);
		dm.WriteRTCacheByte((byte)19);
		dm.WriteRTCacheInt(setID);
		mem.close();
	}

	public void dummyBind(IDataModule dm) throws OZBindException {
		if (getDataModule().IsInvalidSet(getName())) return;
		try {
			IDataSetGrp group = GetIDataSetGrp(dm);
			IDataSet data = GetIDataSet();
			setRequest((OZDataModuleImpl)getDataModule(), data);
			data.SetOutputStream(dm.GetOutputStream(group.GetHidden(), name));
			data.endup();
			bindSet = data;
			group.AddDataSet(data);
		} catch (IOException e) {
			throw writeError(e);
		}
	}

	public void dummyBindRealTime(IDataModule dm, OZDataOutputStream stream) throws OZBindException {
		if (getDataModule().IsInvalidSet(getName())) return;
		try {
			IDataSetGrp group = GetIDataSetGrp(dm, stream);
			IDataSet data = GetIDataSet();
			data.SetSetID(group.GetSetIDIndex());
			data.endup();
			bindSet = data;
		} catch (IOException e) {
			throw writeError(e);
		}
	}

	/** Wraps the result, or takes the one script event 3003 gives. */
	private OZResultSet toOZResultSet(ResultSet rs) throws OZBindException {
		OZDataModuleImpl dm = (OZDataModuleImpl)getDataModule();
		if (dm.fireScriptEvent(3003, this)) {
			try {
				OZJSResultSet jsRS = (OZJSResultSet)dm.getScriptModule().getEventResult();
				return new OZResultSet(jsRS.getResultSet());
			} catch (Throwable e) {
				cat.error("<" + getName() + "> Java Script Data Set JSResultSet error :" + e.getMessage());
				if (!dm.isIgnoreJavaScriptError()) {
					throw CPExceptionFactory.createBindException(25001000, getName(), e.getMessage());
				}
			}
		}
		return rs == null ? null : new OZResultSet(rs);
	}

	/** For each data field, the column it reads: its name, else the column at its position, else none. */
	private String[] getColumnNames(OZResultSet rset) throws SQLException {
		ResultSetMetaData md = rset.getMetaData();
		int count = md.getColumnCount();
		String[] labels = new String[count];
		for (int i = 0; i < count; i++) labels[i] = md.getColumnLabel(i + 1);

		String[] columns = new String[dataFields.length];
		for (int i = 0; i < dataFields.length; i++) {
			String fieldName = dataFields[i].getFieldName();
			for (int c = 0; c < count && columns[i] == null; c++) {
				if (labels[c].equals(fieldName)) columns[i] = labels[c];
			}
			for (int c = 0; c < count && columns[i] == null; c++) {
				if (labels[c].equalsIgnoreCase(fieldName)) columns[i] = labels[c];
			}
			if (columns[i] == null && i < count) columns[i] = labels[i];
		}
		return columns;
	}

	/** Writes one row: to the set's own stream (out null) or to out. */
	private void fillRow(IDataSet data, DMOutputStream out, OZResultSet rset, String[] columns) throws SQLException, IOException {
		for (int i = 0; i < dataFields.length; i++) {
			DataField f = dataFields[i];
			Object value;
			if (columns[i] == null) {
				value = out == null ? data.fillData((Object)null, f.getFieldName(), f.getFieldType(), false)
						: data.fillDataRealTime(out, (Object)null, f.getFieldName(), f.getFieldType(), false);
			} else {
				value = out == null ? data.fillData(rset, columns[i], f.getFieldType(), f.isDecrypt)
						: data.fillDataRealTime(out, rset, columns[i], f.getFieldType(), f.isDecrypt);
			}
			f.setValue(value);
		}
		if ("XML".equals(getDataModule().getServiceType())) {
			for (int i = 0; i < calcFields.length; i++) {
				DataField f = calcFields[i];
				if (out == null) data.fillData(f.getWebServiceValue(), f.getFieldName(), f.getFieldType(), f.isDecrypt);
				else data.fillDataRealTime(out, f.getWebServiceValue(), f.getFieldName(), f.getFieldType(), f.isDecrypt);
			}
		}
	}

	private void closeAll(OZResultSet rset, ResultSet rs) {
		try {
			if (rset != null) rset.close();
		} catch (SQLException e) {
			cat.warn("<" + getName() + "> Error in closing ResultSet", e);
		}
		if (rs != null) closeResultSet(rs);
	}

	private OZBindException readError(SQLException e) {
		String message = "Fail to read data from java.sql.ResultSet of UDS or DBMS:" + e.getMessage();
		cat.error(Helper.msg(10101006, getDataModule().getODIFilename(), getName(), message), e);
		return CPExceptionFactory.createBindException(10101006, getName(), message, e);
	}

	private OZBindException writeError(IOException e) {
		String message = "Occured I/O error for writing data to a buffer.";
		cat.error(Helper.msg(10101007, getDataModule().getODIFilename(), getName(), message), e);
		return CPExceptionFactory.createBindException(10101007, getName(), message, e);
	}

	//////////////////////////////////////////////////////////////////
	// intermediate module

	/** The intermediate set of the kind the client reads, describing this set. */
	protected IDataSet GetIDataSet() {
		IDataSet data = getDataModule().getClientDMType() == 2 ? (IDataSet)new IUTFDataSet() : new IByteArrayDataSet();
		describe(data);
		return data;
	}

	/** The group of this set in the module (batch). */
	protected IDataSetGrp GetIDataSetGrp(IDataModule dm) {
		return dm.AddDataSetGrp(grpID, false);
	}

	/** The group of this set in the module, its header written to the client stream and the real-time cache. */
	protected IDataSetGrp GetIDataSetGrp(IDataModule dm, OZDataOutputStream stream) throws IOException {
		IDataSetGrp group = dm.AddDataSetGrp(grpID, false);
		if (group.GetFieldCount() == 0) {
			group.SetName(getName());
			for (int i = 0; i < dataFields.length; i++) {
				group.AddField(dataFields[i].getFieldName(), dataFields[i].getFieldType(), false);
			}
			for (int i = 0; i < calcFields.length; i++) {
				group.AddField(calcFields[i].getFieldName(), calcFields[i].getFieldType(), true);
			}
		}
		dm.WriteRTHeader(group, stream);
		return group;
	}

	private void describe(IDataSet data) {
		data.SetName(getName());
		for (int i = 0; i < dataFields.length; i++) {
			data.AddField(dataFields[i].getFieldName(), dataFields[i].getFieldType(), false);
		}
		for (int i = 0; i < calcFields.length; i++) {
			data.AddField(calcFields[i].getFieldName(), calcFields[i].getFieldType(), true);
		}
	}

	/**
	 * Gives the intermediate set the request and the connection (for the user security data field) and
	 * the charset the DB's text is decoded with.
	 */
	protected void setRequest(OZDataModuleImpl dm, IDataSet data) {
		data.ozHttpServletRequest = dm.ozHttpServletRequest;
		if (dataStore instanceof OZDBMS) {
			data.ozconn = ((OZDBMS)dataStore).getOZConnection();
			data.SetEncodeCharSet(((OZDBMS)dataStore).getDecodeCharSet());
		}
	}

	public void _write(PrintStream out) {
		out.println("  <" + getClass().getName() + "> [NAME:" + getName() + "] [MasterSet:"
				+ (masterSetName == null ? "" : masterSetName) + "]");
		for (int i = 0; i < dataFields.length; i++) dataFields[i]._write(out);
		for (int i = 0; i < calcFields.length; i++) calcFields[i]._write(out);
	}

	public void PrintInfo(PrintStream out) {
		out.println("<<OZAbstractDataSet Info>>");
		out.println("name : " + getName() + ", master : " + masterSetName + ", state : " + state);
		out.println("<</OZAbstractDataSet Info>>");
	}
}
