package oz.scheduler.udl;

import org.apache.log4j.Category;

/**
 * User-defined logger (OZ_UDL.Class) logging through log4j: told of each request and of each end of a run.
 */
public interface OZSchedulerUserDefinedLogger {
	void init(Category log) throws OZSchedulerUDLException;

	void traceLog(OZSchedulerUDLTarget target, Category log) throws OZSchedulerUDLException;

	void release(Category log) throws OZSchedulerUDLException;
}
