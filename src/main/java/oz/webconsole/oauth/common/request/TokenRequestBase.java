package oz.webconsole.oauth.common.request;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import oz.server.servlet.OZHttpServletRequest;
import oz.webconsole.oauth.common.exception.OAuthRequestException;
import oz.webconsole.oauth.common.message.types.GrantType;
import oz.webconsole.oauth.common.utils.TokenExpiry;
import oz.webconsole.oauth.common.validators.RequestValidator;

/**
 * The checks of a token request; each grant (oauth.grant.*) names the parameters
 * it needs and whether the client must identify itself.
 */
public abstract class TokenRequestBase implements RequestValidator {

	/** error code of a malformed request */
	public static final int INVALID_REQUEST_CODE = 1000005;
	/** error code of a missing parameter */
	public static final int MISSING_PARAMETER_CODE = 1000006;
	/** error code of a missing or unknown client */
	public static final int INVALID_CLIENT_CODE = 1000001;

	protected List<String> requiredParams = new ArrayList<String>();

	protected boolean enforceClientAuthentication = false;

	public void checkRequest(OZHttpServletRequest request) throws OAuthRequestException {
		if (!"POST".equals(request.getMethod())) {
			throw OAuthRequestException.create("invalid_request", "Method not correct.", INVALID_REQUEST_CODE);
		}
		StringBuilder missing = new StringBuilder();
		for (String name : requiredParams) {
			if (TokenExpiry.isBlankValue(request.getParameter(name))) {
				missing.append(' ').append(name);
			}
		}
		if (missing.length() > 0) {
			throw OAuthRequestException.create("invalid_request", "Missing parameters:" + missing, MISSING_PARAMETER_CODE);
		}
	}

	public void checkClient(OZHttpServletRequest request) throws OAuthRequestException {
		if (!enforceClientAuthentication) {
			return;
		}
		String[] credential = TokenExpiry.parseBasicAuth(request.getHeader("Authorization"));
		String clientId = credential != null ? credential[0] : request.getParameter("client_id");
		if (TokenExpiry.isBlankValue(clientId)) {
			throw OAuthRequestException.create("invalid_client", "Missing client authentication", INVALID_CLIENT_CODE);
		}
	}

	public void checkRedirectUri(OZHttpServletRequest request) throws OAuthRequestException {
		String redirectUri = request.getParameter("redirect_uri");
		if (TokenExpiry.isBlankValue(redirectUri)) {
			return;
		}
		try {
			if (new URI(redirectUri).isAbsolute()) {
				return;
			}
		} catch (Exception e) {
			// falls through
		}
		throw OAuthRequestException.create("invalid_request", "Invalid redirect_uri: " + redirectUri, INVALID_REQUEST_CODE);
	}

	public void checkGrantType(OZHttpServletRequest request) throws OAuthRequestException {
		String grantType = request.getParameter("grant_type");
		for (GrantType g : GrantType.values()) {
			if (g.toString().equals(grantType)) {
				return;
			}
		}
		throw OAuthRequestException.create("unsupported_grant_type", "Invalid grant_type parameter value", INVALID_REQUEST_CODE);
	}
}
