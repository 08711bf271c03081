/*
 * Token endpoint request that registers the four supported grant types, each mapped to its grant
 * class, in the inherited validators map. It then lets OAuthTokenRequest's initValidator build the
 * validator. This runs during the base constructor's validate call, so the map is filled just
 * before validation needs it.
 */
package oz.webconsole.oauth.request;

import oz.server.servlet.OZHttpServletRequest;
import oz.webconsole.oauth.common.exception.OAuthRequestException;
import oz.webconsole.oauth.common.exception.OAuthServerException;
import oz.webconsole.oauth.common.message.types.GrantType;
import oz.webconsole.oauth.common.validators.RequestValidator;
import oz.webconsole.oauth.grant.AuthorizationCodeGrant;
import oz.webconsole.oauth.grant.ClientCredentialsGrant;
import oz.webconsole.oauth.grant.PasswordGrant;
import oz.webconsole.oauth.grant.RefreshTokenGrant;

public class TokenRequest extends OAuthTokenRequest {

	public TokenRequest(OZHttpServletRequest request) throws OAuthServerException, OAuthRequestException {
		super(request);
	}

	@Override
	protected RequestValidator initValidator() throws OAuthRequestException, OAuthServerException {

		validators.put(GrantType.PASSWORD.toString(), PasswordGrant.class);
		validators.put(GrantType.CLIENT_CREDENTIALS.toString(),
				ClientCredentialsGrant.class);
		validators.put(GrantType.AUTHORIZATION_CODE.toString(),
				AuthorizationCodeGrant.class);

		validators.put(GrantType.REFRESH_TOKEN.toString(),
				RefreshTokenGrant.class);
		// The four entries are in place before the inherited initValidator runs.
		return super.initValidator();
	}
}
