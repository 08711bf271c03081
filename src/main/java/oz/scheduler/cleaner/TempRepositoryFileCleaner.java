package oz.scheduler.cleaner;

import oz.scheduler.main.PropertiesManager;

/**
 * Deletes, every hour, the work files of the viewers (TempRepositoryFilePath) older than TempRepositoryFileDeleteDay days.
 */
public class TempRepositoryFileCleaner extends RepositoryFileCleaner {
	/**
	 * @param days age in days from which files are deleted
	 */
	public TempRepositoryFileCleaner(int days) {
		super(days * 24L * 3600L * 1000L);
	}

	@Override
	protected String getRootDir() {
		return PropertiesManager.getTempRepositoryDir();
	}

	@Override
	protected boolean deletesFolders() {
		return true;
	}
}
