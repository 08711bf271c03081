package oz.dm.meta;

/**
 * Hands out the reader of default parameters.
 */
public final class UserParameterLoaderFactory {

	private UserParameterLoaderFactory() {
	}

	public static UserParameterLoader getLoader() {
		return new UserParameterLoader();
	}
}
