/*
 * Issues and renews OAuth bearer tokens for the web console's token endpoint. A POST is checked in
 * this order: client id, grant type, IP, guest, then credentials, before JWT access tokens are
 * minted. Storage mode 2 keeps an opaque random refresh token in the oz_refresh_token and
 * oz_access_token tables and looks it up again on refresh. Any other mode hands out a JWT refresh
 * token and stores nothing. Rejections become 403 error results. An OAuthServerException raised
 * while building a result becomes a 404 result in call.
 */
package oz.webconsole.oauth.endpoints;

import com.forcs.log4oz.OZLog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import oz.framework.cp.io.Environment;
import oz.framework.db.OZConnection;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.IOZRepositoryUser;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.OZRepositoryUser;
import oz.framework.repositoryex.adapter.impl.OZLoginInfoImpl;
import oz.framework.repositoryex.adapter.rdb.OZRDBRepositoryAdapter;
import oz.framework.repositoryex.adapter.rdb.OZRDBUtil;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.exception.ApiException;
import oz.webconsole.json.JsonObject;
import oz.webconsole.oauth.OAuthConfig;
import oz.webconsole.oauth.common.exception.OAuthRequestException;
import oz.webconsole.oauth.common.exception.OAuthServerException;
import oz.webconsole.oauth.common.message.ApiResult;
import oz.webconsole.oauth.common.message.types.GrantType;
import oz.webconsole.oauth.common.request.TokenRequestBase;
import oz.webconsole.oauth.common.utils.TokenExpiry;
import oz.webconsole.oauth.issuer.DefaultTokenIssuer;
import oz.webconsole.oauth.issuer.RandomTokenGenerator;
import oz.webconsole.oauth.issuer.TokenIssuer;
import oz.webconsole.oauth.jwt.JwtToken;
import oz.webconsole.oauth.request.TokenRequest;
import oz.webconsole.oauth.response.TokenResponseFactory;
import oz.webconsole.util.StringUtil2;

public class Token extends BaseRestService {

	/**
	 * Logger name is the framework log-version prefix followed by ".Token".
	 */
	private static final OZLog logger = OZLogManager
			.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Token");
	/**
	 * Used only by call, when an OAuthServerException escapes authorize.
	 */
	final int notFoundStatus = 404;
	public static final String INVALID_CLIENT_DESCRIPTION = "Client authentication failed (e.g., unknown client, no client authentication included, or unsupported authentication method).";

	@Override
	public void call(OZHttpServletRequest request,
			OZHttpServletResponse response) {

		// Only POST is handled; any other method returns without writing a response.
		if (request.getMethod().equals("POST")) {

			ApiResult oAuthResponse = null;
			try {
				// authorize turns its own request errors into 403 results, so this catch only sees
				// failures thrown while building a response.
				oAuthResponse = authorize(request);
			} catch (OAuthServerException e) {
				try {
					oAuthResponse = TokenResponseFactory
							.ofStatus(notFoundStatus)
							.setError(e.getMessage())
							.setErrorDescription(e.getLocalizedMessage())
							.setRedirectUri(
									request
											.getParameter("redirect_uri"))
							.buildQueryMessage();
				} catch (OAuthServerException e1) {
					// the response stays null
				}
			}

			sendAsJson(response, oAuthResponse);
		}
	}

	public ApiResult authorize(OZHttpServletRequest request) throws OAuthServerException {

		try {

			// make sure the request is valid
			TokenRequest oauthRequest = new TokenRequest(request);
			// The issuer is only used in storage mode 2, to create the opaque refresh token.
			TokenIssuer oauthIssuerImpl = new DefaultTokenIssuer(
					new RandomTokenGenerator());

			// check if clientid is valid
			ApiResult response = null;
			// isKnownClient requires an exact, case-sensitive match, so a missing client id is
			// rejected here before the grant type is read.
			if (!isKnownClient(oauthRequest.getClientId())) {
				return invalidClientResponse();
			}

			String userName = oauthRequest.getUsername();

			if (oauthRequest.getParameter("grant_type")
					.equals(GrantType.PASSWORD.toString())) {

				// check if the ip address is allowed

				if (!isIpAllowed(request, oauthRequest.getUsername(),
						oauthRequest.getPassword())) {
					return ipDeniedResponse();
				}

				// The guest account is refused case-insensitively with code 1000003, after the IP
				// check but before its password is tested.
				if (oauthRequest.getUsername().equalsIgnoreCase("guest")) {
					return guestDeniedResponse();
				}
				// check username/password
				if (!authenticate(request, oauthRequest.getUsername(),
						oauthRequest.getPassword())) {
					return invalidGrantResponse();
				}

				// Mode 2 selects the database-backed opaque refresh token; every other value
				// selects a stateless JWT refresh token.
				int storageMode = OAuthConfig.getStorageMode();

				Date accessExp = null;
				Date refreshExp = null;
				long largeTimeStamp = 0L;
				String refreshToken = "";

				JwtToken jwt = null;
				accessExp = null;

				JsonObject claims = new JsonObject();
				claims.put("sub", "ozwebconsole");
				claims.put("userid", userName);

				accessExp = TokenExpiry.accessExpiry(1);
				refreshExp = TokenExpiry.refreshExpiry(1);
				// Integer division truncates to whole seconds, e.g. a refresh expiry of
				// 1,700,000,000,750 ms gives 1,700,000,000.
				largeTimeStamp = refreshExp.getTime() / 1000;
				if (storageMode == 2) {
					refreshToken = oauthIssuerImpl.issue();
				} else {
					// In stateless mode the refresh JWT is built first with the access expiry as
					// its exp claim. The shared claims map then has exp overwritten at the next
					// step for the access token.
					claims.put("exp", accessExp.getTime() / 1000);
					jwt = new JwtToken(claims, request);
					refreshToken = jwt.toString();
					jwt = null;
				}
				// The access token JWT carries the refresh expiry in seconds as exp, and the same
				// absolute epoch value is returned as expires_in.
				claims.put("exp", largeTimeStamp);
				jwt = new JwtToken(claims, request);
				String accessToken = jwt.toString();
				jwt = null;
				response = TokenResponseFactory.create(200)
						.setAccessToken(accessToken).setRefreshToken(
								refreshToken).setTokenType("Bearer")
						.setExpiresIn(largeTimeStamp).build();

				// Persisting happens after the response is built. If saveTokens throws, that
				// response is dropped and the outer catch returns a 403 with code 1000007.
				if (storageMode == 2) {
					saveTokens(accessToken, refreshToken, userName, oauthRequest
							.getClientId(), oauthRequest.getRedirectUri(),
							refreshExp, accessExp);
				}

				return response;

			} else if (oauthRequest.getParameter("grant_type")
					.equals(GrantType.REFRESH_TOKEN.toString())) {

				int storageMode = OAuthConfig.getStorageMode();
				// Only refresh_token is required here; client id was already checked, and no
				// username or password checks apply to this grant.
				String refreshToken = oauthRequest.getRefreshToken();
				if (StringUtil2.isBlank(refreshToken)) {
					// This exception is caught at the end of authorize and returned as a 403
					// carrying the missing-parameter code.
					throw OAuthRequestException.create("invalid_request",
							"Missing required parameter: refresh_token", TokenRequestBase.MISSING_PARAMETER_CODE);
				}
				if (storageMode == 2) {
					// check if refreshtoken exists in oz_refresh_token table
					JsonObject tokenData = loadRefreshToken(refreshToken);
					// loadRefreshToken returns an empty object both when no row matches and when
					// the query fails, so both cases land in this 403.
					if (!tokenData.has("user_id")) {
						return TokenResponseFactory.ofStatus(403).setError(
								"invalid_token").setErrorCode(1000008)
								.setErrorDescription(
										"Request token used when not allowed.")
								.build();
					} else {
						if (!userExists(request, tokenData.getString("user_id"))) {
							return invalidGrantResponse();
						}
						// The IP check uses the stored user id together with whatever password the
						// refresh request carries.
						if (!isIpAllowed(request, tokenData.getString("user_id"),
								oauthRequest.getPassword())) {
							return ipDeniedResponse();
						}
						// date stored in millis
						long origTime = tokenData.getLong("expires");
						Date tmp = new Date(origTime);
						long currentTime = TokenExpiry.now();
						// Stored expiry is in milliseconds and is cut to seconds before comparing
						// with TokenExpiry.now(). For example, 1,700,000,000,500 ms becomes
						// 1,700,000,000, which is expired when now() returns 1,700,000,001.
						long refreshTokenExpireTime = tmp.getTime() / 1000;
						if (refreshTokenExpireTime < currentTime) {// expired
							return TokenResponseFactory.ofStatus(403).setError(
									"invalid_token").setErrorCode(1000008)
									.setErrorDescription(
											"The refresh token provided has expired.")
									.build();
						}
						Date tmpExpiryTime = TokenExpiry.refreshExpiry(1);
						long largeTimeStamp = tmpExpiryTime.getTime() / 1000;

						JsonObject claims = new JsonObject();
						claims.put("sub", "ozwebconsole");
						claims.put("userid", tokenData.getString("user_id"));
						claims.put("exp", largeTimeStamp);
						JwtToken jwt = new JwtToken(claims, request);
						String accessToken = jwt.toString();

						// Only a new access token is returned; the existing refresh token stays
						// valid until its stored expiry.
						return TokenResponseFactory.create(
								200).setAccessToken(
								accessToken).setTokenType("Bearer").setExpiresIn(
								largeTimeStamp).build();
					}
				} else {
					Date tmpExpiryTime = TokenExpiry.refreshExpiry(1);
					long largeTimeStamp = tmpExpiryTime.getTime() / 1000;

					try {
						// Parsing or validation failures, and the ApiException thrown below for an
						// invalid token, all end in the catch, which returns a 403 with the
						// exception message.
						JwtToken jwt_refreshToken = new JwtToken(refreshToken);
						if (jwt_refreshToken.isValid()) {
							JsonObject claims = new JsonObject();
							claims.put("sub", "ozwebconsole");
							// The new access token keeps the user id taken from the old refresh
							// JWT and gets a fresh refresh-length expiry.
							claims.put("userid", jwt_refreshToken.getUserId());
							claims.put("exp", largeTimeStamp);
							jwt_refreshToken = new JwtToken(claims, request);
							String accessToken = jwt_refreshToken.toString();

							return TokenResponseFactory.create(
									200).setAccessToken(
									accessToken).setTokenType("Bearer")
									.setExpiresIn(largeTimeStamp).build();
						} else {
							throw new ApiException(
									"The refresh token provided has expired.");
						}
					} catch (Exception ex) {
						return TokenResponseFactory.ofStatus(403).setError(
								"invalid_token").setErrorCode(1000008)
								.setErrorDescription(ex.getMessage()).build();
					}
				}

			} else {
				// Grant types other than password and refresh_token are refused without an error
				// code.
				return TokenResponseFactory.ofStatus(403).setError(
						"invalid_request").setErrorDescription(
						"Invalid OAuth Request to the protected resource")
						.build();
			}
		} catch (OAuthRequestException ae) {
			// Covers request parsing in the TokenRequest constructor, the missing refresh_token
			// check and database failures in saveTokens, keeping each one's error code.
			return TokenResponseFactory.ofStatus(403).setError(
					"invalid_request").setErrorCode(ae.getErrorCode())
					.setErrorDescription(
							"Invalid OAuth Request to the protected resource")
					.build();

		}
	}

	private ApiResult invalidClientResponse() throws OAuthServerException {
		return TokenResponseFactory.ofStatus(403).setError("invalid_client")
				.setErrorDescription(INVALID_CLIENT_DESCRIPTION).setErrorCode(
						TokenRequestBase.INVALID_CLIENT_CODE).build();
	}

	private ApiResult invalidGrantResponse() throws OAuthServerException {
		return TokenResponseFactory.ofStatus(403).setError("invalid_grant")
				.setErrorDescription("Invalid username or password").setErrorCode(
						1000001).build();
	}

	private ApiResult ipDeniedResponse() throws OAuthServerException {
		return TokenResponseFactory.ofStatus(403).setError("invalid_grant")
				.setErrorDescription("Deny access to ip address").setErrorCode(
						1000004).build();
	}

	private ApiResult guestDeniedResponse() throws OAuthServerException {
		return TokenResponseFactory.ofStatus(403).setError("invalid_grant")
				.setErrorDescription("Deny access to ip address").setErrorCode(
						1000003).build();
	}

	/**
	 * Is it a known client ?
	 */
	private boolean isKnownClient(String clientId) {

		// Comparing from the configured id means a null client id yields false rather than an
		// exception.
		if (OAuthConfig.clientId.equals(clientId)) {

			return true;
		}

		return false;
	}

	/**
	 * Column order follows the literal inserts in saveTokens: token, user, client, expiry, created
	 * time for the refresh table. The access table adds redirect URI and refresh token.
	 */
	static String insertRefreshTokenSql = "INSERT INTO oz_refresh_token VALUES(?,?,?,?,?)";
	static String insertAccessTokenSql = "INSERT INTO oz_access_token VALUES(?,?,?,?,?,?,?)";

	// doubles single quotes so a value can be embedded in an SQL string literal
	private static String escapeSql(String value) {
		// String.valueOf turns null into the text "null", and a quote is doubled, so O'Brien
		// becomes O''Brien.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * persist the tokens to db tables
	 */
	private void saveTokens(String accessToken, String refreshToken,
			String username, String clientId, String redirectUri,
			Date refreshTokenExpiryDate, Date accessTokenExpiryDate)
			throws OAuthRequestException {

		OZConnection connection = null;

		Statement stmt = null;
		OZRDBUtil db = null;
		try {

			// The repository must be the RDB adapter; any other adapter throws ClassCastException,
			// which the catch reports as a db error.
			db = ((OZRDBRepositoryAdapter) OZRepositoryAdapterFactory
					.getInstance().getOZRepository()).db;
			connection = db.getConn();
			stmt = connection.createStatement();

			// Dates are rendered by db.toDateType so the literal matches the database dialect; the
			// creation time is the moment of insert.
			String inserRefreshTokenConn = " INSERT INTO oz_refresh_token VALUES('"
					+ escapeSql(refreshToken)
					+ "','"
					+ escapeSql(username)
					+ "','"
					+ escapeSql(clientId)
					+ "',"
					+ db.toDateType(refreshTokenExpiryDate)
					+ ","
					+ db.toDateType(new Date())
					+ " ) ";
			logger.debug(insertRefreshTokenSql);
			// The refresh row is written before the access row, and both use the same Statement on
			// one connection.
			db.executeQueryUpdate(stmt, inserRefreshTokenConn);

			String insertTokenSql = " INSERT INTO oz_access_token VALUES('"
					+ escapeSql(accessToken) + "','" + escapeSql(username) + "','" + escapeSql(clientId) + "','"
					+ escapeSql(redirectUri) + "'," + db.toDateType(accessTokenExpiryDate)
					+ ",'" + escapeSql(refreshToken) + "',"
					+ db.toDateType(new Date()) + " ) ";
			logger.debug(selectRefreshTokenSql);
			db.executeQueryUpdate(stmt, insertTokenSql);

		} catch (Exception e) {
			// Any failure in either insert rolls back the connection, logs the cause and surfaces
			// as code 1000007.
			connection.rollback();
			logger.error(e.getMessage(), e);
			throw OAuthRequestException.create("db error", "fail to execute query",
					1000007);
		} finally {
			// Close failures are ignored so the connection is still returned to the pool through
			// freeConn.
			if (stmt != null) {
				try {
					stmt.close();
					stmt = null;
				} catch (Exception e) {
				}
			}
			if (db != null) {
				db.freeConn(connection);
			}
		}
	}

	static String selectRefreshTokenSql = "SELECT user_id,client_id,expires from oz_refresh_token where token_id=?";

	// find the refreshtoken object
	private JsonObject loadRefreshToken(String refreshToken)
			throws OAuthRequestException {

		OZConnection connection = null;

		PreparedStatement pstmt = null;
		OZRDBUtil db = null;
		ResultSet rs = null;

		JsonObject tokenData = new JsonObject();
		try {

			db = ((OZRDBRepositoryAdapter) OZRepositoryAdapterFactory
					.getInstance().getOZRepository()).db;
			connection = db.getConn();
			pstmt = connection.prepareStatement(selectRefreshTokenSql);
			pstmt.setString(1, refreshToken);
			logger.debug(selectRefreshTokenSql);
			// token_id is bound as a parameter; only the first matching row is read.
			rs = pstmt.executeQuery();

			if (rs.next()) {

				tokenData.put("user_id", rs.getString("user_id"));
				tokenData.put("client_id", rs.getString("client_id"));
				// The expiry timestamp is stored as epoch milliseconds, which the refresh flow
				// later divides to seconds.
				tokenData.put("expires", rs.getTimestamp("expires").getTime());
			}

		} catch (Exception e) {
			// Query errors are logged and swallowed, so callers receive an empty object instead of
			// an exception.
			connection.rollback();
			logger.error(e.getMessage(), e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (Exception e) {
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
					pstmt = null;
				} catch (Exception e) {
				}
			}
			if (db != null) {
				db.freeConn(connection);
			}
		}

		return tokenData;
	}

	static String selectUserSql = "SELECT * FROM oz_user WHERE name =?";

	private boolean userExists(OZHttpServletRequest request, String username)
			throws OAuthRequestException {

		OZConnection connection = null;

		PreparedStatement pstmt = null;
		OZRDBUtil db = null;
		ResultSet rs = null;

		boolean ret = false;
		try {

			db = ((OZRDBRepositoryAdapter) OZRepositoryAdapterFactory
					.getInstance().getOZRepository()).db;
			connection = db.getConn();
			pstmt = connection.prepareStatement(selectUserSql);
			pstmt.setString(1, username);
			logger.debug(selectUserSql);
			rs = pstmt.executeQuery();

			// Any row with a matching name counts as existing; query errors leave the result
			// false.
			if (rs.next()) {

				ret = true;
			}

		} catch (Exception e) {
			connection.rollback();
			logger.error(e.getMessage(), e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (Exception e) {
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
					pstmt = null;
				} catch (Exception e) {
				}
			}
			if (db != null) {
				db.freeConn(connection);
			}
		}

		return ret;

	}

	/**
	 * Checks if a user is allowed
	 */
	private boolean authenticate(OZHttpServletRequest request, String username,
			String password) {

		try {

			OZRepositoryAdapterManager manager = OZRepositoryAdapterFactory
					.getInstance();

			IOZRepository repository = manager.getOZRepository();
			Environment env = new Environment();
			env.setUser(username);
			env.setPasswd(password);
			// The client IP recorded in the environment and passed to the IP check is the
			// request's remote address.
			env.setClientIP(request.getRemoteAddr());
			// The IP check runs before the login check, so a denied address fails before the
			// password is examined.
			manager.getOZRepository().checkRepositoryAllowip(env,
					request.getRemoteAddr());
			OZLoginInfoImpl loginInfo = new OZLoginInfoImpl(env);
			repository.checkRepositoryLogin(env.getUser(), env.getPasswd(),
					loginInfo, request, null);

			IOZRepositoryUser userRepository = manager
					.getOZRepositoryUser();
			// Login history is recorded only when the user repository is an OZRepositoryUser and
			// both checks passed.
			if (userRepository instanceof OZRepositoryUser) {

				((OZRepositoryUser) userRepository).addUserLoginHistory(
						username, request.getRemoteAddr());
			}

		} catch (Exception ex) {
			return false;
		}

		return true;
	}

	/**
	 * check if the client is allowed to access or not
	 */
	private boolean isIpAllowed(OZHttpServletRequest req, String username,
			String password) {

		try {

			OZRepositoryAdapterManager manager = OZRepositoryAdapterFactory
					.getInstance();

			Environment env = new Environment();
			env.setUser(username);
			env.setPasswd(password);
			env.setClientIP(req.getRemoteAddr());
			
			// Success means checkRepositoryAllowip returned without throwing; any exception means
			// denied.
			manager.getOZRepository().checkRepositoryAllowip(env,
					req.getRemoteAddr());
		} catch (Exception ex) {
			return false;
		}

		return true;
	}

}
