/*
 * Builds and checks HMAC-SHA256 signed JWTs whose payload holds sub, userid, exp and an iss taken
 * from the request's base URL. The issuing constructors sign the text "header.payload" with the
 * static signingKey. The parsing constructor splits a token string, decodes its payload and keeps
 * the signature. isValid later re-encodes that payload and recomputes the signature, so signingKey
 * must be set before any token is built or checked.
 */
package oz.webconsole.oauth.jwt;

import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import oz.server.servlet.OZHttpServletRequest;
import oz.util.OZBase64;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import oz.webconsole.oauth.common.utils.TokenExpiry;
import oz.webconsole.util.NetworkUtil;

/**
 * JwtToken represents a signed JWT object encoded in base64. This class also
 * takes care of encoding the payload as well as signing the token.
 */
public class JwtToken {

	public static byte[] signingKey = null;
	private JsonObject payload = new JsonObject();
	private String signature;
	/**
	 * Each instance starts with this fixed encoded header, and the parsing constructor rejects any
	 * token whose first segment differs from it.
	 */
	private String header = encodeClaims(new JsonObject(
			"{\"alg\":\"HS256\",\"typ\":\"JWT\"}"));

	private JwtToken() {
	}

	public JwtToken(JsonObject claims, OZHttpServletRequest req) {
		this(claims.getString("sub"), claims.getLong("exp"), claims
				.getString("userid"), req);
	}

	public JwtToken(String subject, long expires, String userid,
			OZHttpServletRequest request) {
		this();
		payload.put("sub", subject);
		payload.put("userid", userid);
		payload.put("exp", expires);
		payload.put("iss", NetworkUtil.getBaseUrl(request));
		// The signature is the Base64 MAC over the encoded header, a dot and the encoded payload,
		// exactly as toString joins them.
		signature = hmacSign(header + "." + encodeClaims(payload), signingKey);
	}

	public JwtToken(String jwtString) throws NoSuchAlgorithmException {
		this();
		// String.split drops trailing empty strings, so "a.b." yields 2 parts and fails the count
		// check below.
		String[] parts = jwtString.split("\\.");
		// chk for valid no of segments
		if (parts.length != 3) {
			throw new IllegalArgumentException("Invalid Token format");
		}
		if (!this.header.equals(parts[0])) {

			throw new NoSuchAlgorithmException("JWT Header is Incorrect: "
					+ parts[0]);
		}
		this.header = parts[0];
		this.payload = new JsonObject(base64Decode(parts[1]));
		if (payload.isEmpty()) {
			throw new JsonException("Payload is Empty: ");
		}
		if (!payload.has("exp")) {
			throw new JsonException("Payload doesn't contain expiry " + payload);
		}
		this.signature = parts[2];
	}

	@Override
	public String toString() {

		return header + "." + encodeClaims(payload) + "." + signature;
	}

	public boolean isValid() {

		// The signature is recomputed only for unexpired tokens. It covers the re-encoded payload,
		// so a parsed token passes only if JsonObject.toString reproduces the signed text.
		if (payload.getLong("exp") > TokenExpiry.now()) {
			String sig = hmacSign(header + "." + encodeClaims(payload),
					signingKey);
			return signature.equals(sig);
		}
		return false;
	}

	public String getUserId() {
		return payload.getString("userid");
	}

	// Utilities

	private static String encodeClaims(JsonObject claims) {
		try {
			// The JSON text is turned to bytes in the platform default charset, while hmacSign
			// signs in UTF-8.
			return base64Encode(claims.toString().getBytes());
		} catch (Exception e) {
			return base64Encode(claims.toString().getBytes());
		}
	}

	private static String base64Encode(byte[] text) {

		return OZBase64.encode(text);
	}

	private static String base64Decode(String text) {

		return new String(OZBase64.decode(text));
	}

	/**
	 * Any failure is logged and yields null, which isValid's equals treats as a mismatch.
	 */
	private String hmacSign(String msg, byte[] keyBytes) {
		try {
			// HMAC-SHA256 signature over the message
			Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
			SecretKeySpec secret_key = new SecretKeySpec(keyBytes, "HmacSHA256");
			sha256_HMAC.init(secret_key);
			return base64Encode(sha256_HMAC.doFinal((msg).getBytes("UTF-8")));
		} catch (Exception e) {
			Logger.getLogger(JwtToken.class.getName()).log(Level.SEVERE,
					e.getMessage(), e);
		}

		return null;
	}

}
