package oz.webconsole.oauth.common.message.types;

/**
 * The grant_type values of the token end point; toString() gives the wire value.
 */
public enum GrantType {
	AUTHORIZATION_CODE("authorization_code"),
	PASSWORD("password"),
	REFRESH_TOKEN("refresh_token"),
	CLIENT_CREDENTIALS("client_credentials");

	private final String value;

	GrantType(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
