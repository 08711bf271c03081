package oz.scheduler.idletime;

import org.apache.log4j.Category;

/**
 * Idle-time plug-in (IdleTime.Classname) logging through log4j: the scheduler calls execute when no
 * task has run for IdleTime.Overtime seconds; no new viewer starts while it runs.
 */
public interface OZSchedulerIdleTime {
	void init(Category log) throws OZSchedulerIdleTimeException;

	void execute(Category log) throws OZSchedulerIdleTimeException;

	void release(Category log) throws OZSchedulerIdleTimeException;
}
