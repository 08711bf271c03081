/*
 * Configures an OAuth 2.0 password-grant token request that requires grant_type, username and
 * password, with the inherited client-authentication flag set.
 */
package oz.webconsole.oauth.grant;

import oz.webconsole.oauth.common.request.TokenRequestBase;

public class PasswordGrant extends TokenRequestBase {
	public PasswordGrant() {
		this.requiredParams.add("grant_type");
		this.requiredParams.add("username");
		this.requiredParams.add("password");
		this.enforceClientAuthentication = true;
	}
}
