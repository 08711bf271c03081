package oz.server;

import oz.util.SortProperties;

/**
 * The built-in settings of the bare modes (-DoBareStandAlone, -DoBareHttpServer), which read no
 * repository.properties: a local (NONE) repository under %OZ_HOME%/repository_files/.
 * OZServer.setBareRepositoryRoot changes REPOSITORY_FILE_PATH here and reloads the repository,
 * which reads these same properties again.
 */
public class BareServerConfig {

	/** the settings of the bare server; the repository reads them as its properties */
	public static final SortProperties properties = new SortProperties();

	/** what OZRepositoryAdapterFactory loads in bare mode instead of repository.properties */
	public static final SortProperties repositoryProperties = properties;

	static {
		properties.setProperty("REPOSITORY_TYPE", "NONE");
		properties.setProperty("REPOSITORY_FILE_PATH", "%OZ_HOME%/repository_files/");
	}
}
