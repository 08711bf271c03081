package oz.webconsole.v1.monitoring;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.server.TestHome;
import oz.webconsole.json.JsonArray;
import oz.webconsole.json.JsonObject;
import webconsole.ConsoleClient;

/** The server's log files and its JVM through the web console on the bare HTTP server. */
public class LogAndMonitoringTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	static TestHome home;
	static ConsoleClient console;

	@BeforeClass
	public static void start() throws Exception {
		home = new TestHome(folder.getRoot());
		Files.write(new File(home.dir, "config/log.properties").toPath(), ("ROLLING_FILE.Type=RollingFile\n"
				+ "ROLLING_FILE.File=%OZ_HOME%/logs/server.log\nROLLING_FILE.MaxFileSize=1MB\nROLLING_FILE.MaxBackupIndex=2\n")
				.getBytes(), StandardOpenOption.APPEND);
		Files.write(new File(home.dir, "config/monitor.properties").toPath(),
				"MONITOR.Active=true\nMONITOR.File=%OZ_HOME%/logs/monitor.log\n".getBytes());
		console = ConsoleClient.start(home, null).admin("admin", "secret");
	}

	@AfterClass
	public static void stop() {
		home.stop();
	}

	@Test
	public void logFilesAreListedAndDownloaded() throws Exception {
		Files.write(new File(home.dir, "logs/server.log.1").toPath(), "older lines".getBytes());
		JsonObject list = console.call("GET", "/v1/log/logfile", null);
		assertEquals(200, list.getInt("status"));
		String names = list.getJsonArray("result").toString();
		assertTrue(names, names.contains("\"server.log\"") && names.contains("\"server.log.1\""));

		byte[] one = console.send("POST", "/v1/log/logfile", "{\"req\":[\"server.log\"]}", "application/json");
		assertTrue(new String(one).contains("OZ bare HTTP server is listening"));

		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(console.send("POST", "/v1/log/logfile",
				"{\"req\":[\"server.log\",\"server.log.1\"]}", "application/json")));
		assertEquals("server.log", zip.getNextEntry().getName());
		assertEquals("server.log.1", zip.getNextEntry().getName());
		assertEquals("older lines", new String(zip.readAllBytes()));

		HttpURLConnection gzip = (HttpURLConnection) new URL(console.base + "/v1/log/logfile").openConnection();
		gzip.setRequestMethod("POST");
		gzip.setRequestProperty("Authorization", "Bearer " + console.token);
		gzip.setRequestProperty("Accept-Encoding", "gzip");
		gzip.setDoOutput(true);
		gzip.getOutputStream().write("{\"req\":[\"server.log.1\"]}".getBytes());
		assertEquals("gzip", gzip.getHeaderField("Content-Encoding"));
		assertEquals("older lines", new String(new GZIPInputStream(gzip.getInputStream()).readAllBytes()));

		Files.write(new File(home.dir, "logs/monitor.log.1").toPath(), "older requests".getBytes());
		names = console.call("GET", "/v1/log/monitorfile", null).getJsonArray("result").toString();
		assertTrue(names, names.contains("\"monitor.log.1\"") && !names.contains("server.log"));
		assertEquals("older requests", new String(console.send("POST", "/v1/log/monitorfile", "{\"req\":[\"monitor.log.1\"]}", "application/json")));
		zip = new ZipInputStream(new ByteArrayInputStream(console.send("POST", "/v1/log/monitorfile",
				"{\"req\":[\"monitor.log\",\"monitor.log.1\"]}", "application/json")));
		assertEquals("monitor.log", zip.getNextEntry().getName());
		assertEquals("monitor.log.1", zip.getNextEntry().getName());
		String refused = new String(console.send("POST", "/v1/log/monitorfile", "{\"req\":[\"server.log\"]}", "application/json"));
		assertTrue("a file that is not a monitor file: " + refused, refused.contains("2000005"));
	}

	@Test
	public void heapThreadsDumpsAndViewerDebug() throws Exception {
		JsonArray heap = console.call("GET", "/v1/monitoring/serverHeap", null).getJsonArray("result");
		assertTrue(heap.length() > 0 && heap.getObject(0).has("Class"));
		assertTrue(console.call("GET", "/v1/monitoring/serverThread", null).getJsonArray("result").length() > 0);

		String dump = new String(console.send("POST", "/v1/monitoring/serverThreadDump", "{}", "application/json"), "UTF-8");
		assertTrue(dump, dump.startsWith("Full thread dump") && dump.contains("\"HTTP-Dispatcher\""));

		byte[] heapDump = console.send("POST", "/v1/monitoring/serverheapdump", "{}", "application/json");
		assertTrue(heapDump.length > 1000);

		JsonObject debug = console.get("/v1/monitoring/viewerDebugList?sDate=&eDate=&processorID=&reportName=", "");
		assertTrue(debug.toString(), debug.has("result"));
		assertEquals(1041701, console.call("GET", "/v1/monitoring/viewerDebugInfo", null).getInt("errorCode"));
	}
}
