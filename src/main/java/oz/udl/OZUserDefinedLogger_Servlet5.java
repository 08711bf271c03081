package oz.udl;

import com.forcs.log4oz.OZLog;

import oz.framework.db.OZConnection;

/**
 * OZUserDefinedLogger for loggers built on Servlet 5 (jakarta.servlet).
 */
public interface OZUserDefinedLogger_Servlet5 {

	/** The alias of the connection pool the logger writes to, or null. */
	public String getOZDBAlias();

	/** Called once; conn is null if the logger names no pool. */
	public void init(OZConnection conn, OZLog log) throws Exception;

	public void traceLog(OZUserDefinedLogTarget_Servlet5 target, OZConnection conn, OZLog log) throws Exception;
}
