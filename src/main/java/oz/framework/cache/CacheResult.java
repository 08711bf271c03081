package oz.framework.cache;

/**
 * The outcome of looking a request up in the cache: the kept response bytes, if there are any still valid.
 */
public class CacheResult {

	private final String key;
	private final byte[] data;

	public CacheResult(String key, byte[] data) {
		this.key = key;
		this.data = data;
	}

	public String getKey() {
		return key;
	}

	/** True if a response is kept for the key and has not expired. */
	public boolean isValid() {
		return data != null;
	}

	public boolean isCached() {
		return data != null;
	}

	public byte[] getData() {
		return data;
	}
}
