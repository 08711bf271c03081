package oz.scheduler.export;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import oz.scheduler.FileSystemHelper;
import oz.scheduler.SchedulerException;
import oz.util.SortProperties;

/**
 * Takes old task files (*.ozs, in the task file form) found under a folder into another folder
 * (both relative to the scheduler home, normally a group folder of the task folder), keeping their
 * sub-folders and dropping the .ozs extension. They are loaded at the next start of the scheduler.
 */
public class MigrationUtil {
	public static void migrate(String oldPath, String newPath) throws SchedulerException {
		String[] files = FileSystemHelper.listSchedulerFiles(oldPath);
		String from = FileSystemHelper.resolveSchedulerPath(oldPath);
		String to = FileSystemHelper.resolveSchedulerPath(newPath);
		String home = FileSystemHelper.resolveSchedulerPath("/");
		ServerInfoUtil util = ServerInfoUtil.getInstance();
		for (int i = 0; i < files.length; i++) {
			String source = FileSystemHelper.resolveSchedulerPath(files[i]);
			SortProperties request = new SortProperties();
			SortProperties export = new SortProperties();
			util.loadTaskInfo(request, export, source);
			String relative = source.startsWith(from) ? source.substring(from.length()) : source.substring(home.length());
			File target = new File(to, relative.substring(0, relative.length() - ".ozs".length()));
			target.getParentFile().mkdirs();
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(target);
				out.write(util.serialize(request, export));
			} catch (IOException e) {
				throw new SchedulerException(20101006, "[" + files[i] + "] Can't migrate the task file. " + e.getMessage());
			} finally {
				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
				}
			}
		}
	}
}
