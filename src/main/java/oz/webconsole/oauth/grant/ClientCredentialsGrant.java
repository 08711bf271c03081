/*
 * Configures a client-credentials token request, listing only grant_type as required and setting
 * the inherited client-authentication flag.
 */
package oz.webconsole.oauth.grant;

import oz.webconsole.oauth.common.request.TokenRequestBase;

public class ClientCredentialsGrant extends TokenRequestBase {
	public ClientCredentialsGrant() {
		this.requiredParams.add("grant_type");
		this.enforceClientAuthentication = true;
	}
}
