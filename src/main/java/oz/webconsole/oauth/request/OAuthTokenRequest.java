package oz.webconsole.oauth.request;

import oz.server.servlet.OZHttpServletRequest;
import oz.webconsole.oauth.common.exception.OAuthRequestException;
import oz.webconsole.oauth.common.exception.OAuthServerException;
import oz.webconsole.oauth.common.request.TokenRequestBase;
import oz.webconsole.oauth.common.utils.TokenExpiry;
import oz.webconsole.oauth.common.validators.RequestValidator;

/**
 * A request to the token end point: picks the validator its grant_type names
 * (subclasses fill <code>validators</code>) and reads the grant's parameters.
 */
public abstract class OAuthTokenRequest extends BaseOAuthRequest {

	public OAuthTokenRequest(OZHttpServletRequest request) throws OAuthServerException, OAuthRequestException {
		super(request);
	}

	@Override
	protected RequestValidator initValidator() throws OAuthRequestException, OAuthServerException {
		String grantType = getParameter("grant_type");
		if (TokenExpiry.isBlankValue(grantType)) {
			throw OAuthRequestException.create("invalid_request", "Missing grant_type parameter value",
					TokenRequestBase.MISSING_PARAMETER_CODE);
		}
		Class<?> validatorClass = (Class<?>) validators.get(grantType);
		if (validatorClass == null) {
			throw OAuthRequestException.create("unsupported_grant_type", "Invalid grant_type parameter value",
					TokenRequestBase.INVALID_REQUEST_CODE);
		}
		try {
			return (RequestValidator) validatorClass.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new OAuthServerException("Cannot make the validator " + validatorClass.getName(), e);
		}
	}

	public String getUsername() {
		return getParameter("username");
	}

	public String getPassword() {
		return getParameter("password");
	}

	public String getRefreshToken() {
		return getParameter("refresh_token");
	}
}
