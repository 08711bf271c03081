package webconsole;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URLEncoder;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.server.TestHome;
import oz.util.OZBase64;
import oz.webconsole.json.JsonObject;
import oz.webconsole.oauth.SecretFileUtil;

/** The web console on the bare HTTP server with the local (NONE) repository: tokens, the token check, the session jobs. */
public class WebConsoleTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	static TestHome home;
	static ConsoleClient console;
	static boolean adminBefore;

	@BeforeClass
	public static void start() throws Exception {
		home = new TestHome(folder.getRoot());
		console = ConsoleClient.start(home, null);
		adminBefore = console.call("GET", "/v1/repository/user/createadmin", null).getBoolean("isResult");
		console.admin("admin", "secret");
	}

	@AfterClass
	public static void stop() {
		home.stop();
	}

	static final String PASSWORD_GRANT = "grant_type=password&client_id=ozwebconsole&username=admin&password=";

	@Test
	public void tokenEndpointGrantsAndRefuses() throws Exception {
		JsonObject tokens = console.tokenRequest(PASSWORD_GRANT + "secret");
		assertEquals(200, console.status);
		assertEquals("Bearer", tokens.getString("token_type"));
		assertTrue(tokens.getLong("expires_in") > System.currentTimeMillis() / 1000);

		JsonObject refreshed = console.tokenRequest("grant_type=refresh_token&client_id=ozwebconsole&refresh_token=" + URLEncoder.encode(tokens.getString("refresh_token"), "UTF-8"));
		assertEquals(200, console.status);
		ConsoleClient other = new ConsoleClient(console.base);
		other.token = refreshed.getString("access_token");
		assertEquals(0, other.call("GET", "/v1/repository/type", null).getInt("repositoryType"));

		assertRefused(console.tokenRequest(PASSWORD_GRANT + "wrong"), "invalid_grant", 1000001);
		assertRefused(console.tokenRequest("grant_type=password&client_id=someone&username=admin&password=secret"), "invalid_client", 1000001);
		assertRefused(console.tokenRequest("grant_type=password&client_id=ozwebconsole&username=guest&password=guest"), "invalid_grant", 1000003);
		assertRefused(console.tokenRequest("grant_type=refresh_token&client_id=ozwebconsole&refresh_token=a.b.c"), "invalid_token", 1000008);
		assertEquals("invalid_request", console.tokenRequest("grant_type=client_credentials&client_id=ozwebconsole").getString("error"));
		assertEquals(403, console.status);
		assertEquals("invalid_request", console.tokenRequest("grant_type=password&client_id=ozwebconsole&username=admin").getString("error"));
		assertEquals(403, console.status);
	}

	static void assertRefused(JsonObject reply, String error, int code) {
		assertEquals(reply.toString(), 403, console.status);
		assertEquals(error, reply.getString("error"));
		assertEquals(code, reply.getInt("code"));
	}

	@Test
	public void v1RequestsNeedAValidNonGuestToken() throws Exception {
		ConsoleClient other = new ConsoleClient(console.base);
		JsonObject refused = other.call("GET", "/v1/repository/type", null);
		assertEquals(401, other.status);
		assertEquals(1000002, refused.getInt("code"));

		String[] parts = console.token.split("\\.");
		other.token = parts[0] + "." + parts[1] + "." + sign("x", parts[0] + "." + parts[1]);
		other.call("GET", "/v1/repository/type", null);
		assertEquals("a token signed with another secret", 401, other.status);

		String secret = SecretFileUtil.readSecret(new File(home.dir, "conf/repository.pass").getPath());
		String claims = parts[0] + "." + OZBase64.encode(("{\"sub\":\"ozwebconsole\",\"userid\":\"guest\",\"exp\":"
				+ (System.currentTimeMillis() / 1000 + 600) + "}").getBytes());
		other.token = claims + "." + sign(secret, claims);
		assertEquals(1000003, other.call("GET", "/v1/repository/type", null).getInt("code"));
		assertEquals(403, other.status);

		JsonObject answered = console.call("GET", "/v1/repository/type", null);
		assertEquals(200, console.status);
		assertEquals(200, answered.getInt("status"));
		assertEquals("application/json; charset=utf-8", console.contentType);
		console.call("GET", "/v1/repository/noSuchHandler", null);
		assertEquals(400, console.status);
	}

	static String sign(String secret, String text) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
		return OZBase64.encode(mac.doFinal(text.getBytes("UTF-8")));
	}

	@Test
	public void firstAdministratorLogoutExternalLoginAndSecretReset() throws Exception {
		assertFalse("no administrator before createadmin", adminBefore);
		assertTrue(console.call("GET", "/v1/repository/user/createadmin", null).getBoolean("isResult"));
		JsonObject again = console.call("POST", "/v1/repository/user/createadmin", "{\"uID\":\"other\",\"pwd\":\"a\",\"pwdConfirm\":\"a\"}");
		assertEquals(1010406, again.getInt("errorCode"));

		JsonObject external = console.call("GET", "/v1/repository/login/external", null);
		assertEquals(200, external.getInt("status"));
		assertFalse(external.getBoolean("isResult"));
		assertEquals(200, console.call("POST", "/v1/repository/login/logout", null).getInt("status"));

		String before = console.token;
		assertEquals(200, console.call("PUT", "/v1/repository/resetsecret", null).getInt("status"));
		console.call("GET", "/v1/repository/type", null);
		assertEquals("a token signed with the old secret", 401, console.status);
		console.token = console.tokenRequest(PASSWORD_GRANT + "secret").getString("access_token");
		assertNotEquals(before, console.token);
		console.call("GET", "/v1/repository/type", null);
		assertEquals(200, console.status);
	}
}
