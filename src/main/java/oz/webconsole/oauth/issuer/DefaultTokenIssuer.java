package oz.webconsole.oauth.issuer;

/**
 * Issues the values of a RandomTokenGenerator.
 */
public class DefaultTokenIssuer implements TokenIssuer {

	private final RandomTokenGenerator generator;

	public DefaultTokenIssuer(RandomTokenGenerator generator) {
		this.generator = generator;
	}

	public String issue() {
		return generator.generateValue();
	}
}
