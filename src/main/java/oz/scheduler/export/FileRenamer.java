package oz.scheduler.export;

import java.io.File;
import java.io.IOException;

import oz.scheduler.FileSystemHelper;

/**
 * Renames a file or folder under the scheduler home (paths relative to it), making the new parent folders.
 */
public class FileRenamer {
	public static void rename(String oldPath, String newPath) throws IOException {
		File from = new File(FileSystemHelper.resolveSchedulerPath(oldPath));
		File to = new File(FileSystemHelper.resolveSchedulerPath(newPath));
		if (!from.exists()) {
			throw new IOException("[" + oldPath + "] File does not exist.");
		}
		if (to.exists()) {
			throw new IOException("[" + newPath + "] File already exists.");
		}
		if (to.getParentFile() != null) {
			to.getParentFile().mkdirs();
		}
		if (!from.renameTo(to)) {
			throw new IOException("Can't rename " + oldPath + " to " + newPath + ".");
		}
	}
}
