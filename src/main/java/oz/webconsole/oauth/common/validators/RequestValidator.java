package oz.webconsole.oauth.common.validators;

import oz.server.servlet.OZHttpServletRequest;
import oz.webconsole.oauth.common.exception.OAuthRequestException;

/**
 * The checks a token request passes before its grant is handled
 * (BaseOAuthRequest runs them in this order).
 */
public interface RequestValidator {

	/** the HTTP method and the parameters the grant needs */
	void checkRequest(OZHttpServletRequest request) throws OAuthRequestException;

	/** the client identification */
	void checkClient(OZHttpServletRequest request) throws OAuthRequestException;

	/** the redirect_uri, when one is given */
	void checkRedirectUri(OZHttpServletRequest request) throws OAuthRequestException;

	/** the grant_type */
	void checkGrantType(OZHttpServletRequest request) throws OAuthRequestException;
}
