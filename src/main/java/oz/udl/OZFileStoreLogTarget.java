package oz.udl;

import java.util.HashMap;

/**
 * The log target of a file read by a file data store's statement.
 */
public interface OZFileStoreLogTarget extends OZUserDefinedLogTarget {

	public String getODIName();

	public String getDataSetName();

	public String getDataStoreName();

	/** The data module's parameters, name to value. */
	public HashMap getOZParam();

	public String getFilePath();

	/** Milliseconds the file took to read. */
	public long getFileAccessTime();

	public String getFileAccessState();
}
