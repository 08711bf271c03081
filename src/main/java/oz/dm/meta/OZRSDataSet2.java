package oz.dm.meta;

import java.sql.ResultSet;

import oz.dm.OZBindException;
import oz.dm.intermediate.IDataModule;

/**
 * A set whose rows are a ResultSet made from what is already bound in the intermediate module
 * (e.g. a pivot of another set).
 */
public abstract class OZRSDataSet2 extends OZAbstractDataSet {

	public abstract ResultSet getResultSet(IDataModule dm) throws OZBindException;

	public abstract void releaseResultSet(ResultSet rs);

	protected ResultSet openResultSet(IDataModule dm) throws OZBindException {
		return getResultSet(dm);
	}

	protected void closeResultSet(ResultSet rs) {
		releaseResultSet(rs);
	}
}
