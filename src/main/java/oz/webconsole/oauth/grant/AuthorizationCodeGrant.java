/*
 * Configures an OAuth 2.0 authorization-code token request by naming its required parameters and
 * setting the inherited client-authentication flag.
 */
package oz.webconsole.oauth.grant;

import oz.webconsole.oauth.common.request.TokenRequestBase;

public class AuthorizationCodeGrant extends TokenRequestBase {
	public AuthorizationCodeGrant() {
		this.requiredParams.add("grant_type");
		this.requiredParams.add("code");
		this.requiredParams.add("redirect_uri");
		this.enforceClientAuthentication = true;
	}
}
