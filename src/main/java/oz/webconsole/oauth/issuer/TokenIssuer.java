package oz.webconsole.oauth.issuer;

/**
 * Issues opaque tokens (the stored refresh tokens).
 */
public interface TokenIssuer {

	String issue();
}
