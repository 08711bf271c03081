package oz.webconsole.oauth.common.message;

import java.util.LinkedHashMap;
import java.util.Map;

import oz.webconsole.json.JsonObject;
import oz.webconsole.oauth.common.exception.OAuthServerException;
import webconsole.WebConstants;

/**
 * Builds a reply of the token end point from named parameters (the error
 * fields here, the token fields in TokenResponseBuilder).
 */
public class OAuthResponse {

	protected final int statusCode;
	protected final Map<String, Object> parameters = new LinkedHashMap<String, Object>();

	public OAuthResponse(int statusCode) {
		this.statusCode = statusCode;
	}

	public OAuthResponse setError(String error) {
		parameters.put("error", error);
		return this;
	}

	public OAuthResponse setErrorDescription(String description) {
		parameters.put("error_description", description);
		return this;
	}

	/** the console's numeric error code, under the name WebConsoleHandler's replies use */
	public OAuthResponse setErrorCode(int errorCode) {
		parameters.put(WebConstants.codeParam, Integer.valueOf(errorCode));
		return this;
	}

	/** the client's redirect_uri, echoed in the reply when given */
	public OAuthResponse setRedirectUri(String redirectUri) {
		if (redirectUri != null && redirectUri.trim().length() > 0) {
			parameters.put("redirect_uri", redirectUri);
		}
		return this;
	}

	/** the parameters as a JSON object body */
	public ApiResult build() throws OAuthServerException {
		JsonObject json = new JsonObject();
		for (Map.Entry<String, Object> e : parameters.entrySet()) {
			json.put(e.getKey(), e.getValue());
		}
		return new ApiResult(json.toString(), statusCode);
	}

	/**
	 * the reply for a client that is sent back to its redirect_uri; the console
	 * answers every reply as JSON (BaseRestService.sendAsJson), so this is build()
	 */
	public ApiResult buildQueryMessage() throws OAuthServerException {
		return build();
	}
}
