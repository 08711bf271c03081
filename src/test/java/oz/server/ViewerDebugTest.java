package oz.server;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.framework.cp.client.TestClient;
import oz.framework.cp.message.DataModuleBindTest;
import oz.framework.cp.message.FrameworkRequestDataModuleCM;
import oz.framework.cp.message.FrameworkRequestLogCM;
import oz.framework.cp.message.FrameworkResponseDataModule;
import oz.webconsole.json.JsonObject;
import webconsole.ConsoleClient;

/**
 * The viewer-debug log, which the servlet writes behind its licence check only: a viewer's report and parameters
 * (request 1928) and its bind are written to the log of its processor id, and the web console lists and reads it.
 * The servlet is run behind the check in Jetty as WebServiceTest runs it, with the console on.
 */
public class ViewerDebugTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	@AfterClass
	public static void stop() throws Exception {
		WebServiceTest.stop();
	}

	@Test
	public void aViewersLogIsWrittenListedAndRead() throws Exception {
		TestHome home = new TestHome(folder.getRoot());
		WebServiceTest.write(home, "conf/repository.properties", "REPOSITORY_TYPE=NONE\nREPOSITORY_FILE_PATH=%OZ_HOME%/repository_files/\n");
		WebServiceTest.write(home, "config/log.properties", new String(Files.readAllBytes(new File(home.dir, "config/log.properties").toPath()), "UTF-8")
				+ "VIEWER_DEBUG_FILE.LOCATION=%OZ_HOME%/viewerlog\n");
		WebServiceTest.write(home, "config/db.properties", "ws.vendor=hsqldb\nws.database=mem:vd\nws.user=SA\nws.password=\n");
		WebServiceTest.write(home, "repository_files/demo/emp.odi", WebServiceTest.ODI);
		try (Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:vd", "SA", ""); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE dept (id INT, name VARCHAR(20))");
		}
		OZHttpServer.isWebconsole = true; // OZServlet.init with enable_webconsole=true
		WebServiceTest.startBehindTheCheck(home);
		String url = WebServiceTest.url;

		TestClient client = new TestClient(url, "", "");
		FrameworkRequestLogCM viewer = new FrameworkRequestLogCM();
		viewer.getEnvironment().setProcessorID("viewer:1");
		viewer.setReportName("/demo/emp.ozr");
		viewer.setViewerDebugParameter("minid=1");
		client.ask(viewer, 1928).close();
		File log = new File(home.dir, "viewerlog/viewer_1.log"); // the viewer's entry is written first, in its own thread
		for (int i = 0; i < 100 && !log.exists(); i++) Thread.sleep(100);
		FrameworkRequestDataModuleCM bind = DataModuleBindTest.request(380, 17, "minid", "1");
		bind.getEnvironment().setProcessorID("viewer:1");
		client.send(bind, new FrameworkResponseDataModule());

		ConsoleClient console = new ConsoleClient(url).admin("admin", "secret");
		JsonObject info = null;
		for (int i = 0; i < 50 && (info == null || info.getJsonObject("result").getJsonArray("detail").length() < 2); i++) {
			Thread.sleep(100);
			info = console.call("GET", "/v1/monitoring/viewerDebugInfo?processorID=viewer:1", null);
		}
		String list = console.call("GET", "/v1/monitoring/viewerDebugList?sDate=&eDate=&processorID=viewer&reportName=emp", null).toString();
		assertTrue(list, list.contains("\"processorID\":\"viewer:1\""));
		JsonObject result = info.getJsonObject("result");
		assertEquals("viewer:1", result.getString("processorID"));
		JsonObject report = result.getJsonArray("detail").getObject(0);
		assertEquals("/demo/emp.ozr", report.getString("reportName"));
		assertEquals("minid=1\n", report.getString("parameter"));
		JsonObject odi = result.getJsonArray("detail").getObject(1);
		assertEquals("emp", odi.getString("odiName"));
		JsonObject set = odi.getJsonArray("datainfo").getObject(0);
		assertEquals("dept", set.getString("setName"));
		assertEquals(info.toString(), "success", set.getString("state"));
	}
}
