package oz.uds;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.dm.meta.DataModuleHome;
import oz.framework.cp.OZCPException;
import oz.framework.cp.client.TestClient;
import oz.server.TestHome;

/** A set bound through the customer class the user data store names, logged by the user defined logger. */
public class UserDataStoreTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static TestHome home;
	private static DataModuleHome dm;
	private static TestClient client;

	private static String odi(String name, String className) {
		return "<OZDATAMODULE NAME=\"" + name + "\"><OZPARAMETERSTORE NAME=\"PARAMSTORE\"><OZPARAMETERSET NAME=\"OZParam\">"
				+ "<PARAMFIELD NAME=\"minid\" TYPE=\"12\" VALUE=\"0\"/><PARAMFIELD NAME=\"tab\" TYPE=\"12\" VALUE=\"emp\"/></OZPARAMETERSET></OZPARAMETERSTORE>"
				+ "<OZUDSTORE NAME=\"uds\" CLASSNAME=\"" + className + "\"><OZUDSET NAME=\"emp\">#OZParam.tab#</OZUDSET></OZUDSTORE></OZDATAMODULE>";
	}

	@BeforeClass
	public static void start() throws Exception {
		home = new TestHome(folder.getRoot());
		dm = new DataModuleHome(home, "CREATE TABLE emp (id INT, name VARCHAR(20))", "INSERT INTO emp VALUES (1, 'ann'), (2, 'bob'), (3, 'cid')");
		dm.write("config/ozudl.properties", "OZ_USER_DEFINED_LOG.Active=true\nOZ_USER_DEFINED_LOG.Class=oz.udl.FileLogger\n");
		dm.putOdi("uds/emp.odi", odi("emp", EmployeeStore.class.getName()));
		dm.putOdi("uds/missing.odi", odi("missing", "oz.uds.NoSuchStore"));
		client = new TestClient(home.startBare("-DoBareStandAlone"), "", "");
	}

	@AfterClass
	public static void stop() {
		home.stop();
	}

	@Test
	public void setBoundThroughTheCustomerClassAndLogged() throws Exception {
		for (int i = 0; i < 6; i++) { // more than the pool's connections: each bind gives its connection back
			assertEquals("OZParam:1,emp | emp:2,bob,uds;3,cid,uds",
					DataModuleHome.text(DataModuleHome.bind(client, "uds", "emp.odi", "minid=1", "tab=emp")));
		}
		String log = home.read("udl.txt");
		assertTrue(log, log.startsWith("uds/emp.odi uds.emp select emp true minid=1\n"));
	}

	@Test
	public void unknownClassIsABindError() throws Exception {
		try {
			DataModuleHome.bind(client, "uds", "missing.odi", "minid=1", "tab=emp");
			fail("the store's class is not on the class path");
		} catch (OZCPException e) {
			assertEquals(10103001, e.getErrorCode());
		}
	}
}
