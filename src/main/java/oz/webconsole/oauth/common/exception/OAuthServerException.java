package oz.webconsole.oauth.common.exception;

/**
 * A fault of the server side of the token end point (not of the request).
 */
public class OAuthServerException extends Exception {

	public OAuthServerException(String message, Throwable cause) {
		super(message, cause);
	}
}
