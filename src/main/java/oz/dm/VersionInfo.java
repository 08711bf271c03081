package oz.dm;

/**
 * Versions of the data module formats.
 */
public final class VersionInfo {

	/**
	 * Version of the data module streaming protocol: the version word of a bound module's address
	 * (Address.DEFAULT_VERSION), checked by the readers of stored modules (SDM files).
	 */
	public static final int STREAMING = 3;

	private VersionInfo() {
	}
}
