package oz.scheduler.json;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import oz.scheduler.main.PropertiesManager;

/**
 * Deletes, every minute, the HTML5 viewer jobs (folders of the HTML5 repository) not touched for DeleteFileTime minutes.
 */
public class SVGViewerRepositoryCleaner {
	private static Timer timer = null;
	private OZLog log;

	public void init(OZLog log) {
		this.log = log;
		synchronized (SVGViewerRepositoryCleaner.class) {
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer("HTML5 repository cleaner", true);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					clean();
				}
			}, 60000L, 60000L);
		}
	}

	void clean() {
		int minutes = PropertiesManager.getSVGViewerRepositoryCleanTime();
		File[] jobs = new File(PropertiesManager.getSVGViewerRepositoryPath()).listFiles();
		if (minutes <= 0 || jobs == null) {
			return;
		}
		long before = System.currentTimeMillis() - minutes * 60000L;
		for (int i = 0; i < jobs.length; i++) {
			if (jobs[i].isDirectory() && lastModified(jobs[i]) < before) {
				delete(jobs[i]);
				log.debug("HTML5 viewer job " + jobs[i].getName() + " is deleted.");
			}
		}
	}

	private static long lastModified(File file) {
		long last = file.lastModified();
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			last = Math.max(last, lastModified(children[i]));
		}
		return last;
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}
}
