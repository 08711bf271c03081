package webconsole;

import static org.junit.Assert.*;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.server.TestHome;
import oz.webconsole.json.JsonObject;

/** The console's page from the bare HTTP server, and the requests its script sends: the first administrator, the log-in, each area's GET, the log-out. */
public class WebConsolePageTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	TestHome home;

	@After
	public void stop() {
		home.stop();
	}

	@Test
	public void pageOpensMakesTheAdminAndLogsIn() throws Exception {
		home = new TestHome(folder.getRoot());
		ConsoleClient console = ConsoleClient.start(home, null);
		String page = new String(console.send("GET", "/", null, null), "UTF-8");
		assertEquals(200, console.status);
		assertTrue(page.contains("send('POST', CREATEADMIN, JSON.stringify({ uID: id, pwd: pwd, pwdConfirm: "));
		assertTrue(page.contains("send('POST', TOKEN, PASSWORD_GRANT + '&username=' + encodeURIComponent(id) + '&password=' + "));

		String createadmin = "/" + constant(page, "CREATEADMIN");
		assertFalse(console.call("GET", createadmin, null).getBoolean("isResult"));
		assertTrue(console.call("POST", createadmin, "{\"uID\":\"admin\",\"pwd\":\"secret\",\"pwdConfirm\":\"secret\"}").getBoolean("isResult"));
		console.token = new JsonObject(new String(console.send("POST", "/" + constant(page, "TOKEN"),
				constant(page, "PASSWORD_GRANT") + "&username=admin&password=secret", "application/x-www-form-urlencoded"), "UTF-8")).getString("access_token");

		Matcher area = Pattern.compile("\\['[^']+', '(v1/[^']+)'\\]").matcher(page);
		int areas = 0;
		while (area.find()) {
			assertEquals(area.group(1), 200, console.call("GET", "/" + area.group(1), null).getInt("status"));
			areas++;
		}
		assertEquals(5, areas);
		assertEquals(200, console.call("POST", "/" + constant(page, "LOGOUT"), null).getInt("status"));
	}

	static String constant(String page, String name) {
		Matcher m = Pattern.compile("var " + name + " = '([^']*)';").matcher(page);
		assertTrue(name, m.find());
		return m.group(1);
	}
}
