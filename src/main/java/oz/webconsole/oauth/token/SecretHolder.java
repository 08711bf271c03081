package oz.webconsole.oauth.token;

/**
 * The web console's JWT signing secret. OAuthConfig.init() loads it once and hands
 * it to JwtToken; Resetsecret replaces it.
 */
public class SecretHolder {

	public static byte[] secret = null;

	private SecretHolder() {
	}
}
