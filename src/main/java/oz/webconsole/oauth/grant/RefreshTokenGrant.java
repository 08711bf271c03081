/*
 * Configures a refresh-token request that requires grant_type and refresh_token, with the
 * inherited client-authentication flag set.
 */
package oz.webconsole.oauth.grant;

import oz.webconsole.oauth.common.request.TokenRequestBase;

public class RefreshTokenGrant extends TokenRequestBase {
	public RefreshTokenGrant() {
		this.requiredParams.add("grant_type");
		this.requiredParams.add("refresh_token");
		this.enforceClientAuthentication = true;
	}
}
