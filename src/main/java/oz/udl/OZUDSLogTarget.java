package oz.udl;

import java.util.HashMap;

/**
 * The log target of a command run by a user data store's data set.
 */
public interface OZUDSLogTarget extends OZUserDefinedLogTarget {

	public String getODIName();

	public String getDataSetName();

	public String getDataStoreName();

	/** The data module's parameters, name to value. */
	public HashMap getOZParam();

	public String getExecuteCommand();

	/** select, insert, update or delete */
	public String getCRUDFlagName();

	/** Milliseconds the command took. */
	public long getCommandExecuteTime();

	public String getCommandState();
}
