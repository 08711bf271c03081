package oz.webconsole.oauth.response;

import oz.webconsole.oauth.common.message.OAuthResponse;

public class TokenResponseBuilder extends OAuthResponse {

	  /**
     * Create a new <code>TokenResponseBuilder</code> based on
     * the responseStatusCode
     * 
     * @param responseStatusCode
     */
    public TokenResponseBuilder(int responseStatusCode) {
        super(responseStatusCode);
    }

    /**
     * Set the access token.
     *
     * @param accessToken The access token to return
     * @return The same builder after adding the access token
     */
    public TokenResponseBuilder setAccessToken(String accessToken) {
        parameters.put("access_token", accessToken);
        return this;
    }

    /**
     * Set the expires_in parameter to the specified value.
     *
     * @param ttl The expiry value
     * @return The same builder after adding the expires_in parameter
     */
    public TokenResponseBuilder setExpiresIn(long ttl) {
        parameters.put("expires_in", ttl);
        return this;
    }

    /**
     * Set the refresh token parameter to the specified value.
     *
     * @param refreshToken The new refresh token
     * @return The same builder after adding the refresh token parameter
     */
    public TokenResponseBuilder setRefreshToken(String refreshToken) {
        parameters.put("refresh_token", refreshToken);
        return this;
    }

    public TokenResponseBuilder setTokenType(String type) {
        parameters.put("token_type", type);
        return this;
    }
}
