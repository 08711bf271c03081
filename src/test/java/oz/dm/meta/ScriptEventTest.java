package oz.dm.meta;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.framework.cp.OZCPException;
import oz.framework.cp.client.TestClient;
import oz.server.TestHome;

/** Data-module script events during binding, and IGNORESCRIPTERROR, against the bare server. */
public class ScriptEventTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static TestHome home;
	private static DataModuleHome dm;
	private static TestClient client;

	@BeforeClass
	public static void start() throws Exception {
		home = new TestHome(folder.getRoot());
		dm = new DataModuleHome(home, "CREATE TABLE emp (id INT, name VARCHAR(20))", "INSERT INTO emp VALUES (1, 'ann'), (2, 'bob'), (3, 'cid')");
		client = new TestClient(home.startBare("-DoBareStandAlone"), "", "");
	}

	@AfterClass
	public static void stop() {
		home.stop();
	}

	private static String odi(String name, String attributes, String moduleScript, String setScript) {
		return "<OZDATAMODULE NAME=\"" + name + "\" " + attributes + ">"
				+ "<OZPARAMETERSTORE NAME=\"PARAMSTORE\"><OZPARAMETERSET NAME=\"OZParam\"><PARAMFIELD NAME=\"minid\" TYPE=\"12\" VALUE=\"0\"/></OZPARAMETERSET></OZPARAMETERSTORE>"
				+ "<OZDBSTORE NAME=\"db\" USEALIAS=\"true\" POOLALIAS=\"test\"><OZQUERY NAME=\"emp\">SELECT id, name FROM emp WHERE id &gt; #OZParam.minid# ORDER BY id"
				+ setScript + "</OZQUERY></OZDBSTORE>" + moduleScript + "</OZDATAMODULE>";
	}

	@Test
	public void scriptsChangeParameterAndRows() throws Exception {
		dm.putOdi("t/param.odi", odi("param", "", "", "<OZSCRIPT NAME=\"db\" EVENT=\"2001\">DataModule.GetDataSet('OZParam').getField('minid').setValue('2')</OZSCRIPT>"));
		assertEquals("OZParam:0 | emp:3,cid", DataModuleHome.text(DataModuleHome.bind(client, "t", "param.odi", "minid=0")));

		dm.putOdi("t/rows.odi", odi("rows", "", "", "<OZSCRIPT EVENT=\"3003\">new Packages.oz.script.js.OZJSResultSet(This.getDataStore()"
				+ ".getDBConnection().createStatement().executeQuery(\"SELECT 9 AS id, 'zed' AS name FROM emp WHERE id = 1\"))</OZSCRIPT>"));
		assertEquals("OZParam:0 | emp:9,zed", DataModuleHome.text(DataModuleHome.bind(client, "t", "rows.odi", "minid=0")));
	}

	@Test
	public void scriptErrorFailsTheBindUnlessIgnored() throws Exception {
		String broken = "<OZSCRIPT EVENT=\"1002\">noSuchThing.call()</OZSCRIPT>";
		dm.putOdi("t/ignored.odi", odi("ignored", "IGNORESCRIPTERROR=\"true\"", broken, ""));
		assertEquals("OZParam:1 | emp:2,bob;3,cid", DataModuleHome.text(DataModuleHome.bind(client, "t", "ignored.odi", "minid=1")));

		dm.putOdi("t/failing.odi", odi("failing", "", broken, ""));
		try {
			DataModuleHome.bind(client, "t", "failing.odi", "minid=1");
			fail("a script error fails the bind");
		} catch (OZCPException e) {
			assertEquals(25001000, e.getErrorCode());
			assertTrue(e.getMessage(), e.getMessage().contains("noSuchThing"));
		}
	}
}
