package oz.scheduler.idletime;

import com.forcs.log4oz.OZLog;

import org.apache.log4j.Category;

import oz.scheduler.main.PropertiesManager;

/**
 * Runs the idle-time plug-in once; while it runs, IdleTimeActive holds new viewers back.
 */
public class OZSchedulerIdleTimeHandler implements Runnable {
	private Category category;
	private OZLog log;

	public OZSchedulerIdleTimeHandler(Category category) {
		this.category = category;
	}

	public OZSchedulerIdleTimeHandler(OZLog log) {
		this.log = log;
	}

	public void run() {
		Object plugin = PropertiesManager.getOZSchedulerIdleTime();
		if (plugin == null) {
			return;
		}
		PropertiesManager.setIdleTimeActive(true);
		try {
			if (plugin instanceof OZSchedulerIdleTime) {
				((OZSchedulerIdleTime) plugin).execute(category);
			} else {
				((OZSchedulerIdleTimeOZLog) plugin).execute(log);
			}
		} catch (Throwable t) {
			if (log != null) {
				log.error("Error in the idle-time plug-in. " + t.getMessage(), t);
			} else if (category != null) {
				category.error("Error in the idle-time plug-in. " + t.getMessage(), t);
			}
		} finally {
			PropertiesManager.setIdleTimeActive(false);
			PropertiesManager.setIdleTime(System.currentTimeMillis());
		}
	}
}
