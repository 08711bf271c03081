package oz.scheduler.idletime;

import com.forcs.log4oz.OZLog;

/**
 * Idle-time plug-in (IdleTime.Classname) logging through OZLog; see OZSchedulerIdleTime.
 */
public interface OZSchedulerIdleTimeOZLog {
	void init(OZLog log) throws OZSchedulerIdleTimeException;

	void execute(OZLog log) throws OZSchedulerIdleTimeException;

	void release(OZLog log) throws OZSchedulerIdleTimeException;
}
