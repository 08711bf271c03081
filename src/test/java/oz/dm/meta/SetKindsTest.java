package oz.dm.meta;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.framework.cp.client.TestClient;
import oz.server.TestHome;

/** The set kinds besides the plain query, as ODIs declare them, bound by the bare server. */
public class SetKindsTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static TestHome home;
	private static DataModuleHome dm;
	private static TestClient client;

	private static final String PARAMS = "<OZPARAMETERSTORE NAME=\"PARAMSTORE\"><OZPARAMETERSET NAME=\"OZParam\">"
			+ "<PARAMFIELD NAME=\"minid\" TYPE=\"12\" VALUE=\"0\"/></OZPARAMETERSET></OZPARAMETERSTORE>";

	private static String odi(String name, String sets) {
		return "<OZDATAMODULE NAME=\"" + name + "\">" + PARAMS + "<OZDBSTORE NAME=\"db\" USEALIAS=\"true\" POOLALIAS=\"test\">" + sets
				+ "</OZDBSTORE></OZDATAMODULE>";
	}

	@BeforeClass
	public static void start() throws Exception {
		home = new TestHome(folder.getRoot());
		dm = new DataModuleHome(home, "CREATE TABLE emp (id INT, name VARCHAR(20))", "INSERT INTO emp VALUES (1, 'ann'), (2, 'bob'), (3, 'cid')",
				"CREATE TABLE dept (name VARCHAR(20))", "INSERT INTO dept VALUES ('ops')",
				"CREATE PROCEDURE twosets() READS SQL DATA DYNAMIC RESULT SETS 2 BEGIN ATOMIC"
						+ " DECLARE a CURSOR WITH RETURN FOR SELECT id, name FROM emp ORDER BY id; DECLARE b CURSOR WITH RETURN FOR SELECT name FROM dept;"
						+ " OPEN a; OPEN b; END",
				"CREATE PROCEDURE above(IN minid INT) READS SQL DATA DYNAMIC RESULT SETS 1 BEGIN ATOMIC"
						+ " DECLARE c CURSOR WITH RETURN FOR SELECT id, name FROM emp WHERE id > minid ORDER BY id; OPEN c; END",
				"CREATE PROCEDURE countabove(IN minid INT, OUT n INT) READS SQL DATA BEGIN ATOMIC SET n = (SELECT COUNT(*) FROM emp WHERE id > minid); END");
		client = new TestClient(home.startBare("-DoBareStandAlone"), "", "");
	}

	@AfterClass
	public static void stop() {
		home.stop();
	}

	private static String bind(String item, String... params) throws Exception {
		return DataModuleHome.text(DataModuleHome.bind(client, "kinds", item, params));
	}

	@Test
	public void includeSetBringsTheSetsOfAnotherOdi() throws Exception {
		dm.putOdi("kinds/base.odi", odi("base", "<OZQUERY NAME=\"dept\">SELECT name FROM dept WHERE name = '#OZParam.dname#'</OZQUERY>")
				.replace("\"db\"", "\"basedb\"").replace("minid", "dname"));
		dm.putOdi("kinds/main.odi", odi("main", "<OZQUERY NAME=\"emp\">SELECT id FROM emp WHERE id &gt; #OZParam.minid#</OZQUERY>")
				.replace("</OZDATAMODULE>", "<OZINCLUDESET NAME=\"inc\"><INCLUDEFIELD NAME=\"base\" OZURL=\"ozp://kinds/base.odi\"/></OZINCLUDESET></OZDATAMODULE>"));
		assertEquals("OZParam:2,ops | emp:3 | dept:ops", bind("main.odi", "minid=2", "dname=ops"));
	}

	@Test
	public void multiSetReadsEachResultOfOneCall() throws Exception {
		dm.putOdi("kinds/multi.odi", odi("multi", "<OZMULTIQUERY NAME=\"emps\" MULTISETNAME=\"two\" MULTIINDEX=\"0\">CALL twosets()</OZMULTIQUERY>"
				+ "<OZMULTIQUERY NAME=\"depts\" MULTISETNAME=\"two\" MULTIINDEX=\"1\"></OZMULTIQUERY>"));
		assertEquals("OZParam:0 | emps:1,ann;2,bob;3,cid | depts:ops", bind("multi.odi", "minid=0"));
	}

	@Test
	public void procedureSetGivesItsResultOrItsOutValues() throws Exception {
		dm.putOdi("kinds/proc.odi", odi("proc", "<OZPROCEDURE NAME=\"rows\">above<PROCEDUREPARAM NAME=\"minid\" TYPE=\"4\" VALUE=\"#OZParam.minid#\"/></OZPROCEDURE>"
				+ "<OZPROCEDURE NAME=\"count\">{call countabove(?, ?)}<PROCEDUREPARAM NAME=\"minid\" TYPE=\"4\" VALUE=\"#OZParam.minid#\"/>"
				+ "<PROCEDUREPARAM NAME=\"n\" TYPE=\"4\" MODE=\"OUT\"/></OZPROCEDURE>"));
		assertEquals("OZParam:1 | rows:2,bob;3,cid | count:2", bind("proc.odi", "minid=1"));
	}

	@Test
	public void pivotSetTransposesItsSource() throws Exception {
		dm.putOdi("kinds/pivot.odi", odi("pivot", "<OZQUERY NAME=\"emp\">SELECT id, name FROM emp WHERE id &gt; #OZParam.minid# ORDER BY id"
				+ "<DATAFIELD NAME=\"ID\" TYPE=\"4\"/><DATAFIELD NAME=\"NAME\" TYPE=\"12\"/></OZQUERY>"
				+ "<OZPIVOTINGSET NAME=\"turned\" SOURCESET=\"emp\" STARTINDEX=\"0\"/>"));
		assertEquals("OZParam:1 | emp:2,bob;3,cid | turned:ID,2,3;NAME,bob,cid", bind("pivot.odi", "minid=1"));
	}
}
