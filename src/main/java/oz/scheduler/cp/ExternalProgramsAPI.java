package oz.scheduler.cp;

import oz.scheduler.main.PropertiesManager;

/**
 * The external programs tasks may run, under ExternalProgramFilePath.
 */
class ExternalProgramsAPI extends PublishedFilesAPI {
	@Override
	protected String getRootDir() {
		return PropertiesManager.getExternalProgramDir();
	}
}
