package oz.webconsole.oauth.token.extractor;

import oz.server.servlet.OZHttpServletRequest;
import oz.webconsole.oauth.common.message.types.TokenLocation;

/**
 * Reads the access token a request carries.
 */
public class TokenExtractor {

	private final OZHttpServletRequest request;
	private final TokenLocation location;

	public TokenExtractor(OZHttpServletRequest request, TokenLocation location) {
		this.request = request;
		this.location = location;
	}

	/** the token of an "Authorization: Bearer &lt;token&gt;" header, or null */
	public String extract() {
		if (location != TokenLocation.HEADER) {
			return null;
		}
		String header = request.getHeader("Authorization");
		if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) {
			return null;
		}
		String token = header.substring(7).trim();
		return token.length() == 0 ? null : token;
	}
}
