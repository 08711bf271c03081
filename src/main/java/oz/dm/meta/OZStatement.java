package oz.dm.meta;

import java.io.InputStream;
import java.sql.ResultSet;

import oz.dm.OZBindException;

/**
 * The source statement of a data set (a file, a URL...): gives its data as a stream or a result set.
 */
public interface OZStatement {

	public OZDataSet getDataSet();

	public InputStream getStream() throws OZBindException;

	public ResultSet getResultSet() throws OZBindException;
}
