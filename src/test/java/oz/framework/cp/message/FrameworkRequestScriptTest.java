package oz.framework.cp.message;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.framework.cp.client.TestClient;
import oz.server.TestHome;

/** Script check (1201/1202) against the bare server: a good script compiles, a wrong one answers where it fails. */
public class FrameworkRequestScriptTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static TestHome home;
	private static TestClient client;

	@BeforeClass
	public static void start() throws Exception {
		home = new TestHome(folder.getRoot());
		client = new TestClient(home.startBare("-DoBareStandAlone"), "", "");
	}

	@AfterClass
	public static void stop() {
		home.stop();
	}

	private static FrameworkResponseScript check(int type, String[] others, String script) throws Exception {
		FrameworkRequestScriptCM request = new FrameworkRequestScriptCM();
		request.setType(type);
		request.compNames = new String[others.length];
		request.scriptcodes = others;
		for (int i = 0; i < others.length; i++) request.compNames[i] = "Label" + i;
		request.compName = "Field1";
		request.scriptcode = script;
		request.dbFieldList = new String[] { "id", "name" };
		FrameworkResponseScript response = new FrameworkResponseScript();
		client.send(request, response);
		assertEquals(type, response.getType());
		return response;
	}

	@Test
	public void goodScriptCompiles() throws Exception {
		assertTrue(check(1201, new String[] { "var a = 1;" }, "function f(x) { return x + 1; }\nf(2);").success);
		assertTrue(check(1202, new String[0], "1 + 2").success);
	}

	@Test
	public void wrongScriptAnswersWhereItFails() throws Exception {
		FrameworkResponseScript r = check(1202, new String[0], "var a = 1;\nvar b = (a + ;");
		assertFalse(r.success);
		assertEquals(2, r.error_beginLine);
		assertEquals("var a = 1;\n".length() + r.error_beginColumn - 1, r.error_pos);
		assertTrue(r.error_beginColumn > 0);
		assertEquals("Field1", r.error_compname);
		assertFalse(r.error_msg.isEmpty());

		r = check(1201, new String[] { "if (" }, "1");
		assertFalse(r.success);
		assertEquals("Label0", r.error_compname);
		assertEquals(1, r.error_beginLine);
	}
}
