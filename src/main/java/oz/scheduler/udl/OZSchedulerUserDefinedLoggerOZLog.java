package oz.scheduler.udl;

import com.forcs.log4oz.OZLog;

/**
 * User-defined logger (OZ_UDL.Class) logging through OZLog; see OZSchedulerUserDefinedLogger.
 */
public interface OZSchedulerUserDefinedLoggerOZLog {
	void init(OZLog log) throws OZSchedulerUDLException;

	void traceLog(OZSchedulerUDLTarget target, OZLog log) throws OZSchedulerUDLException;

	void release(OZLog log) throws OZSchedulerUDLException;
}
