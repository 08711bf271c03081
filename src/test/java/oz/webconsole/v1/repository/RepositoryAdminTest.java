package oz.webconsole.v1.repository;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.server.TestHome;
import oz.webconsole.json.JsonObject;
import webconsole.ConsoleClient;

/**
 * Repository administration through the web console on the bare HTTP server with the BUILTIN repository
 * (users, groups, categories, items, permissions, status), and the tokens it keeps in its tables.
 */
public class RepositoryAdminTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	static TestHome home;
	static ConsoleClient console;

	@BeforeClass
	public static void start() throws Exception {
		home = new TestHome(folder.getRoot());
		console = ConsoleClient.start(home, "REPOSITORY_TYPE=BUILTIN\n").admin("admin", "secret");
		ok(console.call("POST", "/v1/repository/group", "{\"gName\":\"sales\",\"pgID\":\"/\",\"desc\":\"d\"}"));
		ok(console.call("POST", "/v1/repository/user", "{\"uName\":\"kim\",\"pwd\":\"kimpw1\",\"gID\":\"/sales\",\"desc\":\"k\",\"allowip\":\"\"}"));
		ok(console.call("POST", "/v1/repository/category", "{\"req\":[{\"cName\":\"reports\",\"pcID\":\"/\"},{\"cName\":\"archive\",\"pcID\":\"/\"}]}"));
		ok(console.upload("/v1/repository/item", "{\"comment\":\"first\",\"req\":[{\"iName\":\"a.ozr\",\"cID\":\"/reports\",\"desc\":\"x\",\"keepCheckOut\":false}]}",
				"a.ozr", "version one"));
	}

	@AfterClass
	public static void stop() {
		home.stop();
	}

	static JsonObject ok(JsonObject reply) {
		assertEquals(reply.toString(), 200, reply.optInt("status", 0));
		return reply;
	}

	@Test
	public void usersGroupsAndAdministrators() throws Exception {
		assertEquals(2, ok(console.call("GET", "/v1/repository/type", null)).getInt("repositoryType"));
		assertEquals("/sales", console.call("GET", "/v1/repository/user?uID=kim", null).getString("gID"));
		String users = ok(console.call("GET", "/v1/repository/group/userlist?gID=/sales", null)).toString();
		assertTrue(users, users.contains("\"id\":\"kim\""));
		assertTrue(ok(console.call("GET", "/v1/repository/user/existuser?uID=kim", null)).getBoolean("isResult"));
		assertEquals(1010411, console.call("POST", "/v1/repository/user",
				"{\"uName\":\"lee\",\"pwd\":\"pw\",\"gID\":\"/sales\",\"desc\":\"\",\"allowip\":\"\"}").getInt("errorCode"));

		assertFalse(ok(console.call("GET", "/v1/repository/user/admin?uID=kim", null)).getBoolean("isResult"));
		ok(console.call("POST", "/v1/repository/user/admin", "{\"uID\":\"kim\"}"));
		assertTrue(ok(console.call("GET", "/v1/repository/user/admin?uID=kim", null)).getBoolean("isResult"));
		assertEquals(2, ok(console.call("GET", "/v1/repository/user/admincount", null)).getInt("count"));
		ok(console.call("DELETE", "/v1/repository/user/admin", "{\"uID\":\"kim\"}"));
		assertFalse(ok(console.call("GET", "/v1/repository/user/admin?uID=kim", null)).getBoolean("isResult"));

		String imported = ok(console.upload("/v1/repository/group/import", new String[] {"pgID", "/", "allowUpdate", "true"}, "users.csv",
				"\uFEFFnew1,pw1234,first,imported\r\n")).toString();
		assertTrue(imported, imported.contains("\"type\":\"Create group\",\"status\":true") && imported.contains("\"type\":\"Create User\",\"status\":true"));
		assertEquals("/imported", console.call("GET", "/v1/repository/user?uID=new1", null).getString("gID"));
		String csv = console.text("GET", "/v1/repository/group/export?gID=/imported&fileName=u.csv", null);
		assertTrue(csv, csv.startsWith("new1,encripted_") && csv.endsWith(",imported\r\n"));
		ok(console.upload("/v1/repository/group/import", new String[] {"pgID", "/", "allowUpdate", "true"}, "users.csv", "\uFEFF" + csv.replace("new1,", "new2,")));
		assertTrue("the exported password carries over", console.tokenRequest("grant_type=password&client_id=ozwebconsole&username=new2&password=pw1234").has("access_token"));
		ok(console.upload("/v1/repository/group/import", new String[] {"pgID", "/"}, "users.csv", "new3,pw1234,,imp2\r\n"));
		assertEquals("a file without a byte-order mark, no updates allowed: the new user is made", "/imp2",
				console.call("GET", "/v1/repository/user?uID=new3", null).getString("gID"));
		ok(console.call("POST", "/v1/repository/user", "{\"uName\":\"desc1\",\"pwd\":\"pw1234\",\"gID\":\"/sales\",\"desc\":\"a,b\",\"allowip\":\"\"}"));
		csv = console.text("GET", "/v1/repository/group/export?gID=/sales&fileName=u.csv", null);
		ok(console.upload("/v1/repository/group/import", new String[] {"pgID", "/", "allowUpdate", "true"}, "users.csv", csv));
		assertEquals("a comma in a description does not move the user", "/sales", console.call("GET", "/v1/repository/user?uID=desc1", null).getString("gID"));

		String moved = ok(console.call("PUT", "/v1/repository/group/transferuser", "{\"new_gID\":\"/sales\",\"req\":[{\"uID\":\"new1\",\"gID\":\"/imported\"}]}")).toString();
		assertTrue(moved, moved.contains("\"isResult\":true"));
		assertEquals("/sales", console.call("GET", "/v1/repository/user?uID=new1", null).getString("gID"));
		moved = ok(console.call("PUT", "/v1/repository/group/transfergroup", "{\"new_gID\":\"/sales\",\"req\":[{\"gID\":\"/imported\"}]}")).toString();
		assertTrue(moved, moved.contains("\"isResult\":true"));
		ok(console.call("GET", "/v1/repository/group?gID=/sales/imported", null));

		ok(console.call("POST", "/v1/repository/group", "{\"gName\":\"old\",\"pgID\":\"/\",\"desc\":\"\"}"));
		ok(console.call("DELETE", "/v1/repository/group", "{\"req\":[\"/old\"]}"));
		assertNotEquals(200, console.call("GET", "/v1/repository/group?gID=/old", null).getInt("status"));
	}

	@Test
	public void itemsCheckOutCheckInVersionsDownloadTransferAndDistribute() throws Exception {
		assertEquals("version one", console.text("POST", "/v1/repository/item/checkout",
				"{\"isReplace\":true,\"req\":[{\"iID\":\"/reports/a.ozr\",\"localCheckOutFolder\":\"c:/x\",\"localFileTime\":0,\"comment\":\"co\"}]}"));
		String result = ok(console.upload("/v1/repository/item/checkin",
				"{\"comment\":\"second\",\"req\":[{\"iID\":\"/reports/a.ozr\",\"keepCheckOut\":false}]}", "a.ozr", "version two")).toString();
		assertTrue(result, result.contains("\"isResult\":true"));

		assertEquals(2, ok(console.call("GET", "/v1/repository/item/history?iID=/reports/a.ozr", null)).getJsonArray("result").length());
		assertEquals("version one", console.text("GET", "/v1/repository/item/historyversion?iID=/reports/a.ozr&itemVersion=0", null));
		assertEquals("version two", console.text("POST", "/v1/repository/item/download", "{\"req\":[\"/reports/a.ozr\"]}"));

		ok(console.call("POST", "/v1/repository/category", "{\"req\":[{\"cName\":\"moved\",\"pcID\":\"/\"}]}"));
		ok(console.upload("/v1/repository/item", "{\"comment\":\"\",\"req\":[{\"iName\":\"b.ozr\",\"cID\":\"/reports\",\"desc\":\"\",\"keepCheckOut\":false}]}",
				"b.ozr", "bee"));
		ok(console.call("PUT", "/v1/repository/item/transfer", "{\"target_cID\":\"/moved\",\"req\":[{\"iID\":\"/reports/b.ozr\"}]}"));
		assertEquals("/moved/b.ozr", ok(console.call("GET", "/v1/repository/item?iID=/moved/b.ozr", null)).getString("id"));
		assertTrue(ok(console.call("GET", "/v1/repository/item/search?cID=/moved&fileFilter=b*&options=16", null)).toString().contains("/moved/b.ozr"));

		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(console.send("POST", "/v1/repository/item/distibute",
				"{\"req\":[\"/moved/b.ozr\"]}", "application/json")));
		assertEquals("moved/b.ozr", zip.getNextEntry().getName());
		assertEquals("bee", new String(zip.readAllBytes()));

		ok(console.call("POST", "/v1/repository/category", "{\"req\":[{\"cName\":\"sub\",\"pcID\":\"/moved\"}]}"));
		String moved = ok(console.call("PUT", "/v1/repository/category/transfer", "{\"target_cID\":\"/archive\",\"req\":[{\"cID\":\"/moved/sub\"}]}")).toString();
		assertTrue(moved, moved.contains("\"isResult\":true"));
		assertEquals("/archive", ok(console.call("GET", "/v1/repository/category?cID=/archive/sub", null)).getString("pID"));

		JsonObject status = ok(console.call("GET", "/v1/repository/status", null));
		assertEquals(2, status.getInt("item"));
		assertEquals(4, status.getInt("category"));
		ok(console.upload("/v1/repository/item", "{\"comment\":\"\",\"req\":[{\"iName\":\"none.ozr\",\"cID\":\"/reports\",\"desc\":\"\",\"keepCheckOut\":false},"
				+ "{\"iName\":\"c.ozr\",\"cID\":\"/reports\",\"desc\":\"\",\"keepCheckOut\":false}]}", "c.ozr", "sea"));
		assertEquals("an item without its file beside one with it", "sea", console.text("POST", "/v1/repository/item/download", "{\"req\":[\"/reports/c.ozr\"]}"));

		ok(console.call("POST", "/v1/repository/category", "{\"req\":[{\"cName\":\"ab\",\"pcID\":\"/\"},{\"cName\":\"abc\",\"pcID\":\"/\"}]}"));
		ok(console.upload("/v1/repository/item", "{\"comment\":\"\",\"req\":[{\"iName\":\"i.ozr\",\"cID\":\"/abc\",\"desc\":\"\",\"keepCheckOut\":false}]}", "i.ozr", "eye"));
		ok(console.call("PUT", "/v1/repository/category", "{\"cID\":\"/ab\",\"newCName\":\"x\",\"comment\":\"\"}"));
		assertEquals("a category whose name begins with the renamed one's stays", "eye", console.text("POST", "/v1/repository/item/download", "{\"req\":[\"/abc/i.ozr\"]}"));
	}

	@Test
	public void permissionsOfUsersAndGroups() throws Exception {
		ok(console.call("PUT", "/v1/repository/item/auth/modifyuser", "{\"req\":[{\"uID\":\"kim\",\"iID\":\"/reports/a.ozr\",\"perm\":1}]}"));
		String users = ok(console.call("GET", "/v1/repository/item/auth/userlist?iID=/reports/a.ozr&perm=1", null)).toString();
		assertTrue(users, users.contains("\"id\":\"kim\""));
		ok(console.call("PUT", "/v1/repository/item/auth/modifygroup", "{\"req\":[{\"gID\":\"/sales\",\"iID\":\"/reports/a.ozr\",\"perm\":1}]}"));
		String groups = ok(console.call("GET", "/v1/repository/item/auth/grouplist?iID=/reports/a.ozr&perm=1", null)).toString();
		assertTrue(groups, groups.contains("\"id\":\"/sales\""));

		ok(console.call("PUT", "/v1/repository/category/auth/modifyuser", "{\"req\":[{\"uID\":\"kim\",\"cID\":\"/archive\",\"perm\":3}]}"));
		users = ok(console.call("GET", "/v1/repository/category/auth/userlist?cID=/archive&perm=1", null)).toString();
		assertTrue(users, users.contains("\"id\":\"kim\""));
		ok(console.call("PUT", "/v1/repository/category/auth/modifygroup", "{\"req\":[{\"gID\":\"/sales\",\"cID\":\"/archive\",\"perm\":3}]}"));
		groups = ok(console.call("GET", "/v1/repository/category/auth/grouplist?cID=/archive&perm=1", null)).toString();
		assertTrue(groups, groups.contains("\"desc\":\"d\""));
	}

	@Test
	public void storedTokensRefreshLogOutAndSecretReset() throws Exception {
		ConsoleClient kim = new ConsoleClient(console.base);
		JsonObject tokens = kim.tokenRequest("grant_type=password&client_id=ozwebconsole&username=kim&password=kimpw1");
		kim.token = tokens.getString("access_token");
		String refresh = "grant_type=refresh_token&client_id=ozwebconsole&refresh_token=" + URLEncoder.encode(tokens.getString("refresh_token"), "UTF-8");
		assertTrue(kim.tokenRequest(refresh).has("access_token"));
		assertEquals(200, kim.status);

		ok(kim.call("POST", "/v1/repository/login/logout", null));
		assertEquals(1000008, kim.tokenRequest(refresh).getInt("code"));
		assertEquals(403, kim.status);

		assertEquals("only an administrator resets the secret", 2000006, kim.call("PUT", "/v1/repository/resetsecret", null).getInt("errorCode"));
		ConsoleClient admin = new ConsoleClient(console.base);
		admin.token = admin.tokenRequest("grant_type=password&client_id=ozwebconsole&username=admin&password=secret").getString("access_token");
		ok(admin.call("PUT", "/v1/repository/resetsecret", null));
		kim.call("GET", "/v1/repository/type", null);
		assertEquals(401, kim.status);
		console.token = admin.tokenRequest("grant_type=password&client_id=ozwebconsole&username=admin&password=secret").getString("access_token");
	}
}
