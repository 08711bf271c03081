package oz.webconsole.oauth.common.message.types;

/**
 * Where a request carries its access token.
 */
public enum TokenLocation {
	/** Authorization: Bearer &lt;token&gt; */
	HEADER
}
