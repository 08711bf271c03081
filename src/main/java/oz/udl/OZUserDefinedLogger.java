package oz.udl;

import com.forcs.log4oz.OZLog;

import oz.framework.db.OZConnection;

/**
 * A user defined logger (the class named by OZ_USER_DEFINED_LOG.Class or OZ_UDL_MONITOR.Class of
 * ozudl.properties): writes log targets, given a connection of its pool if it names one.
 */
public interface OZUserDefinedLogger {

	/** The alias of the connection pool the logger writes to; one no pool has (e.g. "") for none. */
	public String getOZDBAlias();

	/** Called once; conn is null if the logger names no pool. */
	public void init(OZConnection conn, OZLog log) throws Exception;

	public void traceLog(OZUserDefinedLogTarget target, OZConnection conn, OZLog log) throws Exception;
}
