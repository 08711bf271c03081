package oz.webconsole.v1.config.server;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.server.OZServer;
import oz.server.TestHome;
import oz.webconsole.json.JsonObject;
import webconsole.ConsoleClient;

/** Server information and the server's settings, read and written through the web console on the bare HTTP server. */
public class ServerConfigTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	static TestHome home;
	static ConsoleClient console;

	@BeforeClass
	public static void start() throws Exception {
		home = new TestHome(folder.getRoot());
		Files.write(new File(home.dir, "config/uslmngr.properties").toPath(), "category.[/demo/]_CLIENT=my.Client\n".getBytes("UTF-8"));
		console = ConsoleClient.start(home, null).admin("admin", "secret");
	}

	@AfterClass
	public static void stop() {
		home.stop();
	}

	static JsonObject ok(JsonObject reply) {
		assertEquals(reply.toString(), 200, reply.optInt("status", 0));
		return reply;
	}

	static String setting(String file) throws Exception {
		return new String(Files.readAllBytes(new File(home.dir, "config/" + file).toPath()), "UTF-8");
	}

	@Test
	public void serverInformationLicenceAndUse() throws Exception {
		JsonObject summary = ok(console.call("GET", "/v1/repository/server/serversummary", null));
		assertEquals(OZServer.VERSION, summary.getString("OZ Server Version"));
		assertTrue(ok(console.call("GET", "/v1/repository/server/serverinfo", null)).has("System Information"));
		assertEquals("NONE", ok(console.call("GET", "/v1/repository/server/licensesummary", null)).getString("Repository Type"));
		ok(console.call("GET", "/v1/repository/server/licenseinfo", null));
		assertEquals(Runtime.getRuntime().availableProcessors(), ok(console.call("GET", "/v1/repository/server/cpuusage", null)).getObject("cpu").getInt("count"));
		assertTrue(ok(console.call("GET", "/v1/repository/server/memoryusage", null)).getObject("memory").getString("total").endsWith("MB"));
		JsonObject activation = console.call("PUT", "/v1/repository/server/activatelicense", null);
		assertEquals("the licence library refuses every licence", 1090002, activation.getInt("errorCode"));
		assertEquals(500, activation.getInt("status"));
	}

	@Test
	public void settingsAreReadAndWrittenToTheirFiles() throws Exception {
		ok(console.call("PUT", "/v1/config/server/databind", "{\"ConcurrentFetchSize\":2048,\"ConcurrentFirstRow\":10,\"NumericDecimalDisplayZero\":\"default\"}"));
		assertEquals(2048, ok(console.call("GET", "/v1/config/server/databind", null)).getInt("ConcurrentFetchSize"));
		assertTrue(setting("databind.properties").contains("ConcurrentFetchSize=2048"));

		ok(console.call("PUT", "/v1/config/server/usl", "{\"UseUserSecurityLogicVer30\":\"true\",\"OZDefault_SERVER\":\"a.Server\",\"OZDefault_CLIENT\":\"a.Client\"}"));
		assertTrue(setting("uslmngr.properties").contains("OZDefault_SERVER=a.Server"));
		assertTrue("a category's own USL stays", setting("uslmngr.properties").contains("category.[/demo/]_CLIENT=my.Client"));

		ok(console.call("PUT", "/v1/config/server/html5checker", "{\"healthcheck.active\":false,\"healthcheck.interval\":7,\"healthcheck.retry\":3,"
				+ "\"healthcheck.timeout\":1,\"healthcheck.weighted\":false}"));
		assertEquals(7, ok(console.call("GET", "/v1/config/server/html5checker", null)).getInt("healthcheck.interval"));
		ok(console.call("POST", "/v1/config/server/html5manager", "{\"aliasName\":\"h1\",\"html5manager_ip\":\"127.0.0.1\",\"html5manager_port\":9100,"
				+ "\"serverURL\":\"http://x/oz\",\"active\":true}"));
		assertTrue(ok(console.call("GET", "/v1/config/server/html5manager", null)).toString().contains("\"aliasName\":\"h1\""));
		assertTrue(setting("html5manager.properties").contains("h1"));
		ok(console.call("DELETE", "/v1/config/server/html5manager", "[{\"aliasName\":\"h1\"}]"));
		assertFalse(ok(console.call("GET", "/v1/config/server/html5manager", null)).toString().contains("\"h1\""));
		assertFalse(setting("html5manager.properties").contains("h1"));

		ok(console.call("PUT", "/v1/config/server/monitor", "{\"MONITOR.Active\":true,\"MONITOR.File\":\"%OZ_HOME%/logs/monitor.log\",\"MONITOR.Append\":true,"
				+ "\"MONITOR.MaxBackupIndex\":3,\"MONITOR.MaxFileSize\":\"1MB\",\"MONITOR.ImmediateFlush\":true,\"MONITOR.TimePattern\":\"\"}"));
		assertTrue(ok(console.call("GET", "/v1/config/server/monitor", null)).getBoolean("MONITOR.Active"));
		assertTrue(setting("monitor.properties").contains("MONITOR.MaxBackupIndex=3"));

		ok(console.call("POST", "/v1/config/server/datasource", "{\"aliasName\":\"csv\",\"vendor\":\"FILE-CSV\",\"FILENAME\":\"a.csv\",\"DESIGNTIMEFILENAME\":\"\","
				+ "\"STARTINDEX\":\"0\",\"CHECKERROR\":\"false\",\"CHARACTERSET\":\"UTF-8\",\"HASFIELDTYPE\":\"false\",\"FIELDDELIMETER\":\",\",\"LINEDELIMITER\":\"\\\\n\","
				+ "\"NULLMARK\":\"\",\"ERRORRETRYCOUNT\":\"0\",\"HASDOUBLEQUOTES\":\"false\",\"active\":\"true\"}"));
		assertTrue(ok(console.call("GET", "/v1/config/server/datasource", null)).toString().contains("\"aliasName\":\"csv\""));
		assertTrue(setting("datasource.properties").contains("csv"));
		ok(console.call("DELETE", "/v1/config/server/datasource", "[{\"aliasName\":\"csv\"}]"));
		assertEquals("[]", ok(console.call("GET", "/v1/config/server/datasource", null)).getJsonArray("result").toString());

		assertTrue(ok(console.call("GET", "/v1/config/server/vendor", null)).toString().contains("HSQLDB"));
		String pool = "\"vendor\":\"HSQLDB\",\"database\":\"mem:console\",\"user\":\"SA\","
				+ "\"password\":\"pw\",\"maxconns\":2,\"initconns\":1,\"timeout\":10,\"initSqls\":\"\",\"closeSqls\":\"\",\"doConnectionCheck\":false,"
				+ "\"testQueryString\":\"\",\"sessionQuery\":\"\",\"encodecharset\":\"\",\"decodecharset\":\"\",\"fetchrow\":100,\"doConnectionCheckMaxTime\":0,"
				+ "\"doConnectionCheckMinTime\":0,\"querytimeout\":0,\"ignoreQueryError\":false,\"DoAutoCommit\":true,\"active\":true,\"encrypted\":false}";
		ok(console.call("POST", "/v1/config/server/db", "{\"aliasName\":\"mem2\"," + pool));
		ok(console.call("POST", "/v1/config/server/db", "{\"aliasName\":\"mem\"," + pool));
		assertEquals("a rename onto a taken name is refused", 1030907,
				console.call("PUT", "/v1/config/server/db", "{\"aliasName\":\"mem\",\"modifyAliasName\":\"mem2\"," + pool).getInt("errorCode"));
		assertTrue("and the pool stays", setting("db.properties").contains("mem.database=mem:console"));
		ok(console.call("DELETE", "/v1/config/server/db", "[{\"aliasName\":\"mem2\"}]"));
		String pools = ok(console.call("GET", "/v1/config/server/db", null)).toString();
		assertTrue(pools, pools.contains("\"database\":\"mem:console\",\"aliasName\":\"mem\"") && pools.contains("\"DoAutoCommit\":true")
				&& pools.contains("\"FreeConnectionCount\":\"1\""));
		assertTrue(setting("db.properties").contains("mem.database=mem:console"));
		ok(console.call("DELETE", "/v1/config/server/db", "[{\"aliasName\":\"mem\"}]"));
		assertFalse(ok(console.call("GET", "/v1/config/server/db", null)).toString().contains("\"mem\""));
		assertFalse(setting("db.properties").contains("mem."));

		String mail = "\"active\":true,\"fromSend\":\"oz@x.org\",\"toSend\":\"admin@x.org\",\"SMTPServer\":\"127.0.0.1\",\"SMTPServerPort\":25,"
				+ "\"SMTPUserID\":\"007\",\"SMTPUserPassword\":\"smtppw\",\"SendRetryCount\":1,\"SendRetryPeriodTime\":5,\"PrefixSubjectMessage\":\"[OZ]\","
				+ "\"EnableSSL\":false,";
		ok(console.call("POST", "/v1/config/server/mail", "{\"aliasName\":\"m1\"," + mail + "\"encrypted\":true}"));
		JsonObject m1 = ok(console.call("GET", "/v1/config/server/mail", null)).getJsonArray("result").getObject(0);
		assertEquals("m1", m1.getString("aliasName"));
		assertEquals("smtppw", m1.getString("SMTPUserPassword"));
		assertTrue(m1.getBoolean("encrypted"));
		assertEquals(25, m1.getInt("SMTPServerPort"));
		assertTrue(setting("mail.properties").contains("m1.SMTPUserPassword_encrypted="));
		assertFalse(setting("mail.properties").contains("smtppw"));
		ok(console.call("PUT", "/v1/config/server/mail", "{\"aliasName\":\"m1\",\"modifyAliasName\":\"m2\"," + mail + "\"encrypted\":false}"));
		assertTrue(setting("mail.properties").contains("m2.SMTPUserPassword=smtppw"));
		JsonObject m2 = ok(console.call("GET", "/v1/config/server/mail", null)).getJsonArray("result").getObject(0);
		assertEquals("m2", m2.getString("aliasName"));
		assertEquals("an id of digits stays as written", "007", m2.getString("SMTPUserID"));
		assertEquals(1030707, console.call("DELETE", "/v1/config/server/mail", "[{\"aliasName\":\"m1\"}]").getInt("errorCode"));
		ok(console.call("DELETE", "/v1/config/server/mail", "[{\"aliasName\":\"m2\"}]"));
		assertEquals("[]", ok(console.call("GET", "/v1/config/server/mail", null)).getJsonArray("result").toString());
		assertTrue(ok(console.call("GET", "/v1/config/server/dstype", null)).toString().contains("FILE-CSV"));
		assertEquals("XERCES", ok(console.call("GET", "/v1/config/server/xml", null)).getString("sax.parser"));
		assertTrue(ok(console.call("GET", "/v1/config/server/ozservice", null)).getBoolean("enable_webconsole"));
		assertEquals("INFO", ok(console.call("GET", "/v1/config/server/log", null)).getString("Priority"));
		assertEquals("NONE", ok(console.call("GET", "/v1/config/server/repository", null)).getString("REPOSITORY_TYPE"));
		ok(console.call("GET", "/v1/config/server/repositoryreload", null));
	}
}
