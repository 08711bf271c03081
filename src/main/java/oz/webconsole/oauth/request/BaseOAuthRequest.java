/*
 * Common base for OAuth requests that validates in its constructor. The constructor stores the
 * request, then validate asks the subclass's initValidator for a RequestValidator and runs
 * request, client, redirect-URI and grant-type checks in that order. A failed check's
 * OAuthRequestException gets the request's non-blank redirect_uri attached before it is rethrown.
 * Afterwards the accessors read parameters and credentials straight from the stored request.
 */
package oz.webconsole.oauth.request;

import com.forcs.log4oz.OZLog;

import java.util.HashMap;
import java.util.Map;

import oz.framework.log.OZLogManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.oauth.common.exception.OAuthRequestException;
import oz.webconsole.oauth.common.exception.OAuthServerException;
import oz.webconsole.oauth.common.utils.TokenExpiry;
import oz.webconsole.oauth.common.validators.RequestValidator;

public abstract class BaseOAuthRequest {

	/**
	 * Logger
	 */
	private static final OZLog logger = OZLogManager
			.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OAuthRequest");

	protected OZHttpServletRequest request;

	protected RequestValidator validator;

	/**
	 * Raw map that subclasses fill inside initValidator. Base field initializers run before the
	 * constructor calls validate, so the map exists by then, while subclass fields do not.
	 */
	protected Map validators = new HashMap();

	public BaseOAuthRequest(OZHttpServletRequest request) throws OAuthServerException, OAuthRequestException {
		this.request = request;
		this.validate();
	}

	/**
	 * Init the validator and run its checks on the request
	 */
	protected void validate() throws OAuthServerException, OAuthRequestException {

		try {

			this.validator = initValidator();

			validator.checkRequest(request);
			validator.checkClient(request);
			validator.checkRedirectUri(request);
			validator.checkGrantType(request);

		} catch (OAuthRequestException ex) {
			// A failure while reading redirect_uri is only logged, so the original exception is
			// still thrown.
			try {
				String redirectUri = request
						.getParameter("redirect_uri");
				if (!TokenExpiry.isBlankValue(redirectUri)) {
					ex.setRedirectUri(redirectUri);
				}
			} catch (Exception e) {
				if (logger.isDebugEnabled())
					logger.debug("Cannot read redirect_url from the request: {"
							+ e.getMessage() + "}");
			}

			throw ex;
		}
	}

	protected abstract RequestValidator initValidator() throws OAuthRequestException, OAuthServerException;

	/**
	 * Gets the parameter
	 */
	public String getParameter(String key) {
		return request.getParameter(key);
	}

	/**
	 * Gets the clientId
	 */
	public String getClientId() {

		// is stored in HTTP Basic Auth header!
		String[] credential = TokenExpiry.parseBasicAuth(request
				.getHeader("Authorization"));
		// Client credentials in the Authorization Basic header win over a client_id parameter.
		if (credential != null) {
			return credential[0];
		} else {
			// in parameter
			return getParameter("client_id");
		}
	}

	/**
	 * Gets the redirect URI
	 */
	public String getRedirectUri() {
		return getParameter("redirect_uri");
	}
}
