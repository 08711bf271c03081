package oz.dm.meta;

/**
 * Hands out an ODI loader; the owner (the session or user the request runs for) is the one included
 * ODI files are read for.
 */
public final class DataModuleLoaderFactory {

	private DataModuleLoaderFactory() {
	}

	public static DataModuleLoader getLoader(Object owner) {
		return new DataModuleLoaderImpl2(owner);
	}
}
