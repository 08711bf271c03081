package oz.framework.cp.message;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IMemoryDataModule;
import oz.dm.meta.DataModuleHome;
import oz.framework.cp.OZCPException;
import oz.framework.cp.client.TestClient;
import oz.framework.cp.io.OZDataInputStream;
import oz.server.TestHome;

/** 603: the scheduler asks the bare server to bind an ODI into a result file. */
public class FrameworkRequestSchedulerTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static TestHome home;
	private static TestClient client;

	@BeforeClass
	public static void start() throws Exception {
		home = new TestHome(folder.getRoot());
		DataModuleHome dm = new DataModuleHome(home, "CREATE TABLE emp (id INT, name VARCHAR(20))", "INSERT INTO emp VALUES (1, 'ann'), (2, 'bob')");
		dm.putOdi("sched/emp.odi", "<OZDATAMODULE NAME=\"emp\"><OZPARAMETERSTORE NAME=\"PARAMSTORE\"><OZPARAMETERSET NAME=\"OZParam\">"
				+ "<PARAMFIELD NAME=\"minid\" TYPE=\"12\" VALUE=\"0\"/></OZPARAMETERSET></OZPARAMETERSTORE><OZDBSTORE NAME=\"db\" USEALIAS=\"true\" POOLALIAS=\"test\">"
				+ "<OZQUERY NAME=\"emp\">SELECT id, name FROM emp WHERE id &gt; #OZParam.minid#</OZQUERY></OZDBSTORE></OZDATAMODULE>");
		client = new TestClient(home.startBare("-DoBareStandAlone"), "", "");
	}

	@AfterClass
	public static void stop() {
		home.stop();
	}

	private static IDataModule schedule(String resultFile) throws Exception {
		FrameworkRequestSchedulerCM request = new FrameworkRequestSchedulerCM();
		request.setType(603);
		request.setCategoryName("/sched");
		request.setReportName("emp.odi");
		request.setParameters(DataModuleHome.parameters("minid=1"));
		request.setUserResultFileName(resultFile);
		FrameworkResponseScheduler response = new FrameworkResponseScheduler();
		client.send(request, response);
		return response.getDataModule();
	}

	@Test
	public void odiBoundIntoTheResultFile() throws Exception {
		assertEquals("OZParam:1 | emp:2,bob", DataModuleHome.text(schedule("out/emp.sdm")));

		IDataModule file = new IMemoryDataModule();
		try (FileInputStream in = new FileInputStream(new File(home.dir, "scheduled_data/out/emp.sdm"))) {
			file.Read(new OZDataInputStream(in));
		}
		assertEquals("OZParam:1 | emp:2,bob", DataModuleHome.text(file));
	}

	@Test
	public void withoutResultFileTheScheduledDataManagerMustBeOn() throws Exception {
		try {
			schedule("");
			fail("use_scheduled_data is false in the bare server");
		} catch (OZCPException e) {
			assertEquals(15001003, e.getErrorCode());
		}
	}
}
