package oz.dm.meta.policy;

/**
 * Chooses the kind of intermediate data module for a cache type: the memory module (1) for cache type 32
 * (no server cache file), the file module (3) otherwise.
 */
public final class DataModuleCoordinator {

	public static final int MEMORY_MODULE = 1;
	public static final int FILE_MODULE = 3;

	private DataModuleCoordinator() {
	}

	public static int GetDataModuleType(int cacheType) {
		return cacheType == 32 ? MEMORY_MODULE : FILE_MODULE;
	}
}
