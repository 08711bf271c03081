package oz.framework.cache;

/**
 * A request whose response the cache framework can keep: the key the response is kept under and the
 * response bytes.
 */
public interface Cacheable {

	/** The key of the response, or null if it is not to be cached. */
	public String getCacheKey();

	/** The bytes of the response. */
	public byte[] getCacheObject();
}
