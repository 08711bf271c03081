package oz.scheduler.cleaner;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import oz.framework.log.OZLogManager;
import oz.scheduler.main.PropertiesManager;
import oz.version.OZSCHEDULERVER;

/**
 * Deletes, every hour, the published files (RepositoryFileRootPath) older than RepositoryFileDeleteTime hours.
 */
public class RepositoryFileCleaner {
	private static final OZLog logger = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".RepositoryFileCleaner");
	private static final long HOUR = 3600L * 1000L;

	private final long maxAge;
	private Timer timer;

	/**
	 * @param hours age in hours from which files are deleted
	 */
	public RepositoryFileCleaner(int hours) {
		this(hours * HOUR);
	}

	protected RepositoryFileCleaner(long maxAge) {
		this.maxAge = maxAge;
	}

	protected String getRootDir() {
		return PropertiesManager.getRepositoryRootDir();
	}

	/** Whether emptied folders are deleted too */
	protected boolean deletesFolders() {
		return false;
	}

	public synchronized void startClean() {
		stopClean();
		timer = new Timer("Cleaner " + getRootDir(), true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				clean();
			}
		}, 0L, HOUR);
	}

	public synchronized void stopClean() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	void clean() {
		String root = getRootDir();
		if (root == null) {
			return;
		}
		int n = purge(new File(root), System.currentTimeMillis() - maxAge, deletesFolders());
		if (n > 0) {
			logger.info(n + " file(s) older than " + maxAge / HOUR + " hour(s) are deleted from " + root + ".");
		}
	}

	/**
	 * Deletes the files under the folder last modified before the given time (and the emptied folders
	 * under it when deleteDirs); returns how many files were deleted.
	 */
	public static int purge(File dir, long before, boolean deleteDirs) {
		int count = 0;
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isDirectory()) {
				boolean old = files[i].lastModified() < before; // before its files go, which makes it new
				count += purge(files[i], before, deleteDirs);
				String[] left = files[i].list();
				if (deleteDirs && old && left != null && left.length == 0) {
					files[i].delete();
				}
			} else if (files[i].lastModified() < before && files[i].delete()) {
				count++;
			}
		}
		return count;
	}
}
