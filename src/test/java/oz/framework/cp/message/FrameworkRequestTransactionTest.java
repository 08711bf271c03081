package oz.framework.cp.message;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.dm.meta.DataModuleHome;
import oz.framework.cp.client.TestClient;
import oz.server.TestHome;

/** eForm transaction (1801) against the bare server: the transaction's script runs its sets on the database. */
public class FrameworkRequestTransactionTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static TestHome home;
	private static DataModuleHome dm;
	private static TestClient client;

	/** OnTransaction: an insert per "id,name" of the input data, then the update; commits and answers a text */
	private static final String SCRIPT = "var m = This.getDataModule(), ins = m.getTransactionSet('ins');"
			+ "var rows = String(This.getInputData()).split(';');"
			+ "for (var i = 0; i &lt; rows.length; i++) { var f = rows[i].split(',');"
			+ " ins.getParamters().get(0).setValue(f[0]); ins.getParamters().get(1).setValue(f[1]); ins.execute(); }"
			+ "m.getTransactionSet('upd').execute(); m.getDataStore('db').commit(); 'stored ' + rows.length";

	@BeforeClass
	public static void start() throws Exception {
		home = new TestHome(folder.getRoot());
		dm = new DataModuleHome(home, "CREATE TABLE emp (id INT PRIMARY KEY, name VARCHAR(20))", "INSERT INTO emp VALUES (1, 'ann')");
		dm.putOdi("eform/save.odi", "<OZDATAMODULE NAME=\"save\">"
				+ "<OZPARAMETERSTORE NAME=\"PARAMSTORE\"><OZPARAMETERSET NAME=\"OZParam\"><PARAMFIELD NAME=\"upto\" TYPE=\"12\" VALUE=\"0\"/></OZPARAMETERSET></OZPARAMETERSTORE>"
				+ "<OZDBSTORE NAME=\"db\" USEALIAS=\"true\" POOLALIAS=\"test\" AUTOCOMMIT=\"false\">"
				+ "<OZTRANSACTIONSET NAME=\"ins\">INSERT INTO emp VALUES (?, ?)<TRANSACTIONPARAM NAME=\"id\" TYPE=\"4\"/><TRANSACTIONPARAM NAME=\"name\" TYPE=\"12\"/></OZTRANSACTIONSET>"
				+ "<OZTRANSACTIONSET NAME=\"upd\">UPDATE emp SET name = UPPER(name) WHERE id &lt;= #OZParam.upto#</OZTRANSACTIONSET></OZDBSTORE>"
				+ "<OZTRANSACTION NAME=\"tx\"><OZSCRIPT EVENT=\"6005\">" + SCRIPT + "</OZSCRIPT></OZTRANSACTION></OZDATAMODULE>");
		client = new TestClient(home.startBare("-DoBareStandAlone"), "", "");
	}

	@AfterClass
	public static void stop() {
		home.stop();
	}

	private static FrameworkResponseTransaction transact(String odi, String input, String... params) throws Exception {
		FrameworkRequestTransaction request = new FrameworkRequestTransaction();
		request.setType(1801);
		request.setOdiName(odi);
		request.setInputData(input);
		request.setParameters(DataModuleHome.parameters(params));
		FrameworkResponseTransaction response = new FrameworkResponseTransaction();
		client.send(request, response);
		return response;
	}

	@Test
	public void insertsAndUpdatesCommit() throws Exception {
		FrameworkResponseTransaction r = transact("/eform/save.odi", "2,bob;3,cid", "upto=2");
		assertTrue(r.getErrorMsg(), r.getResult());
		assertEquals("stored 2", r.getErrorMsg());
		assertEquals("1,ANN;2,BOB;3,cid", dm.query("SELECT id, name FROM emp ORDER BY id"));
	}

	@Test
	public void failingStatementRollsBack() throws Exception {
		int before = dm.query("SELECT id FROM emp").split(";").length;
		FrameworkResponseTransaction r = null;
		for (int i = 0; i < 6; i++) { // more than the pool's connections: each transaction gives its connection back
			r = transact("/eform/save.odi", "7,gus;1,dup", "upto=0");
			assertFalse(r.getResult());
			assertTrue(r.getErrorMsg(), r.getErrorMsg().contains("unique constraint"));
		}
		assertEquals("", dm.query("SELECT id FROM emp WHERE id = 7"));
		assertEquals(before, dm.query("SELECT id FROM emp").split(";").length);

		dm.putOdi("eform/plain.odi", "<OZDATAMODULE NAME=\"plain\"><OZDBSTORE NAME=\"db\" USEALIAS=\"true\" POOLALIAS=\"test\">"
				+ "<OZQUERY NAME=\"emp\">SELECT * FROM emp</OZQUERY></OZDBSTORE></OZDATAMODULE>");
		r = transact("/eform/plain.odi", "", "upto=0");
		assertFalse(r.getResult());
		assertEquals(26000002, r.getErrorCode());
	}
}
