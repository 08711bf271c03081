package oz.webconsole.oauth.common.exception;

/**
 * A request the token end point refuses: the OAuth error name and description
 * (the message) and the console's numeric error code.
 */
public class OAuthRequestException extends Exception {

	private final int errorCode;
	private String redirectUri;

	protected OAuthRequestException(String error, String description, int errorCode) {
		super(description == null ? error : error + ", " + description);
		this.errorCode = errorCode;
	}

	public static OAuthRequestException create(String error, String description, int errorCode) {
		return new OAuthRequestException(error, description, errorCode);
	}

	public int getErrorCode() {
		return errorCode;
	}

	/** the client's redirect_uri, kept with the error */
	public OAuthRequestException setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
		return this;
	}
}
