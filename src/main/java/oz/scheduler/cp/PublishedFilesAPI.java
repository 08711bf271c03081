package oz.scheduler.cp;

import java.io.IOException;

import oz.scheduler.FileInfo;
import oz.scheduler.FileSystemHelper;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.main.PropertiesManager;

/**
 * The published files: the task outputs under RepositoryFileRootPath.
 */
class PublishedFilesAPI {
	private final FileSystemHelper helper = new FileSystemHelper();

	protected String getRootDir() {
		return PropertiesManager.getRepositoryRootDir();
	}

	public FileInfo[] getFileList(ServerInfo info, String path) throws SchedulerException {
		try {
			return helper.listDirectory(getRootDir(), path);
		} catch (IOException e) {
			throw new SchedulerException(20601003, e.getMessage());
		}
	}

	public void removeDirectory(ServerInfo info, String path, boolean recursive) throws SchedulerException {
		try {
			helper.deleteDirectory(getRootDir(), path, recursive);
		} catch (IOException e) {
			throw new SchedulerException(20601004, e.getMessage());
		}
	}

	public void createDirectory(ServerInfo info, String path) throws SchedulerException {
		try {
			helper.createDirectory(getRootDir(), path);
		} catch (IOException e) {
			throw new SchedulerException(20601001, e.getMessage());
		}
	}

	public byte[] getFile(ServerInfo info, String path) throws SchedulerException {
		try {
			return helper.readFileBytes(getRootDir(), path);
		} catch (IOException e) {
			throw new SchedulerException(20601005, e.getMessage());
		}
	}

	public void removeFiles(ServerInfo info, String path, String[] names) throws SchedulerException {
		try {
			helper.deleteFiles(getRootDir(), path, names);
		} catch (IOException e) {
			throw new SchedulerException(20601004, e.getMessage());
		}
	}

	public void putFile(ServerInfo info, String path, byte[] contents) throws SchedulerException {
		try {
			helper.writeFileBytes(getRootDir(), path, contents);
		} catch (IOException e) {
			throw new SchedulerException(20601006, e.getMessage());
		}
	}
}
