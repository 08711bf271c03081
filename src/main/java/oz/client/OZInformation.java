package oz.client;

/**
 * Facts of the running program that the data-module engine shares with the client side.
 */
public class OZInformation {

	/**
	 * @return the directory for the temporary files of file-based data modules
	 */
	public static String getWorkingDir() {
		return System.getProperty("java.io.tmpdir");
	}
}
