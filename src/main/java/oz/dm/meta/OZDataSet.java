package oz.dm.meta;

import oz.dm.OZBindException;
import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataSet;
import oz.framework.cp.io.OZDataOutputStream;

/**
 * A data set of a data module: its fields, its master set, and the ways it binds its rows into the
 * intermediate data module (batch) or onto the client stream (real time).
 */
public interface OZDataSet extends OZComponent {

	/** state: not bound yet */
	public static final int STATE_NONE = 0;
	/** state: binding now */
	public static final int STATE_BINDING = 1;
	/** state: bound (or its field values given) */
	public static final int STATE_BOUND = 2;

	public OZDataModule getDataModule();

	public OZDataStore getDataStore();

	public void init() throws OZBindException;

	public void close();

	/** Binds all rows into the given module (batch). */
	public void bind(IDataModule dm) throws OZBindException;

	/** Adds the set without rows to the given module (a detail set the client asks for later). */
	public void dummyBind(IDataModule dm) throws OZBindException;

	public void dummyBindRealTime(IDataModule dm, OZDataOutputStream stream) throws OZBindException;

	public void BindRealTimeReport(IDataModule dm, OZDataOutputStream stream) throws OZBindException;

	public void BindBatchApplication(IDataModule dm) throws OZBindException;

	public void BindRealTimeApplication(IDataModule dm, OZDataOutputStream stream) throws OZBindException;

	/** Marks this set invalid when its master set is. */
	public void MakeInvalidSetRelation();

	public boolean isMaster();

	public String getMasterSetName();

	public int getState();

	public void SetState(int state);

	public int getBindType();

	/** The intermediate set the last bind produced. */
	public IDataSet getBindSet();

	public OZField getField(String fieldName);

	public void addField(OZField field);

	public OZField[] getDataFields();

	public OZField[] getCalcFields();

	/** Replaces and adds the fields of the same set of an included data module. */
	public void updateFields(OZDataSet set, String include) throws OZBindException;

	public void setMaxRow(int maxRow);

	public int getConcurrentFetchSize();

	public void setDynamicFieldLoading(boolean dynamic);

	public void setDynamicSourceSet(boolean source);

	public void setStatement(OZAbstractStatement statement);
}
