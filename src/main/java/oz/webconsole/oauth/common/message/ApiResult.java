package oz.webconsole.oauth.common.message;

/**
 * A finished reply of the token end point: HTTP status and body
 * (BaseRestService.sendAsJson writes it).
 */
public class ApiResult {

	private final String body;
	private final int statusCode;

	protected ApiResult(String body, int statusCode) {
		this.body = body;
		this.statusCode = statusCode;
	}

	/** starts an error reply with the given HTTP status */
	public static OAuthResponse ofStatus(int statusCode) {
		return new OAuthResponse(statusCode);
	}

	public String getBody() {
		return body;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
