package oz.scheduler.cp;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts a log file and its rolled backups (names that start with the log file's name)
 * that were modified at or after the given time.
 */
class LogFileNameFilter implements FilenameFilter {
	final OutterProcAPI owner;
	private final String logFileName;
	private final long modifiedTime;

	LogFileNameFilter(OutterProcAPI owner, String logFileName, long modifiedTime) {
		this.owner = owner;
		this.logFileName = logFileName;
		this.modifiedTime = modifiedTime;
	}

	public boolean accept(File dir, String name) {
		if (!name.startsWith(logFileName)) {
			return false;
		}
		File file = new File(dir, name);
		return file.isFile() && file.lastModified() >= modifiedTime;
	}
}
