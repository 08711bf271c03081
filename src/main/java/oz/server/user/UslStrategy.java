package oz.server.user;

/**
 * How USLManager finds the USL (User Security Logic) classes of a request.
 */
public interface UslStrategy {

	/**
	 * @param userId USL name
	 * @param path the report path or category to look up from
	 * @return the client USL class name, or null
	 */
	public String getClientUSL(String userId, String path);

	/**
	 * @param userId USL name
	 * @param path the report path or category to look up from
	 * @return the server USL class name, or null
	 */
	public String getServerUSL(String userId, String path);
}
