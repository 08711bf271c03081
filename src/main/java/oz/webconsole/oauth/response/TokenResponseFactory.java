package oz.webconsole.oauth.response;

import oz.webconsole.oauth.common.message.ApiResult;

/**
 * Build an <code>TokenResponseBuilder</code> for <code>OAuth</code> based response.
 */
public class TokenResponseFactory extends ApiResult {
    /**
     * Build the <code>OAuth</code> authorization response.
     *
     * @param responseCode The response code for this response
     * @param statusCode The HTTP status code associated with this response
     */
    protected TokenResponseFactory(String responseCode, int statusCode) {
       super(responseCode, statusCode);
    }

    public static TokenResponseBuilder create(int responseStatusCode) {
        return new TokenResponseBuilder(responseStatusCode);
    }
}
