package oz.framework.cp.message;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.framework.cp.OZCPException;
import oz.framework.cp.client.TestClient;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.db.ConnectionPoolInfo;
import oz.framework.db.ConnectionPoolStatus;
import oz.server.OZServer;
import oz.server.TestHome;
import oz.server.monitor.Versions;
import oz.util.OZAttributeList;
import oz.util.SortProperties;

/** The administration requests against one bare TCP server, written by the request classes' own client side. */
public class AdminRequestsTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static final String LOG = "Priority=INFO\nCONSOLE.Type=Stdout\nROLLING_FILE.Type=RollingFile\nROLLING_FILE.File=%OZ_HOME%/logs/server.log\n";

	private static TestHome home;
	private static TestClient client;

	@BeforeClass
	public static void startServer() throws Exception {
		home = new TestHome(folder.getRoot());
		write("log.properties", LOG);
		write("monitor.properties", "MONITOR.Active=true\nMONITOR.File=%OZ_HOME%/logs/monitor.log\n");
		write("databind.properties", "gc=true\nsdmType=UTF\n");
		client = new TestClient(home.startBare("-DoBareStandAlone"), "", "");
	}

	@AfterClass
	public static void stopServer() {
		home.stop();
	}

	private static void write(String name, String text) throws Exception {
		Files.write(new File(home.dir, "config/" + name).toPath(), text.getBytes("UTF-8"));
	}

	private static String config(String name) throws Exception {
		return home.read("config/" + name);
	}

	private static void refused(int code, OZCPRequestAbstract request, int type) throws Exception {
		try {
			client.ask(request, type);
			fail("type " + type + " is refused");
		} catch (OZCPException e) {
			assertEquals(e.getMessage(), code, e.getErrorCode());
		}
	}

	@Test
	public void serverInformation() throws Exception {
		Versions versions = new Versions();
		versions.read(client.ask(new FrameworkRequestServerInfoCM(), 411));
		assertEquals(OZServer.VERSION, versions.getVersion("OZ Server"));
		client.ask(new FrameworkRequestServerInfoCM(), 412).close();
		assertTrue("this request runs", client.ask(new FrameworkRequestServerInfoCM(), 414).readInt() >= 1);

		OZDataInputStream in = client.ask(new FrameworkRequestServerInfoCM(), 419);
		byte[] monitor = new byte[in.readInt()];
		in.readFully(monitor);
		assertTrue(new String(monitor), new String(monitor).contains("start"));

		assertEquals("the licence library holds no licence in bare mode", 0, client.ask(new FrameworkRequestServerInfoCM(), 431).readInt());
		assertTrue(client.ask(new FrameworkRequestServerInfoCM(), 433).readString().contains("Thread"));
		String licence = client.ask(new FrameworkRequestServerInfoCM(), 434).readString();
		assertTrue("the re-check is refused: " + licence, licence.length() > 0);
		client.ask(new FrameworkRequestServerInfoCM(), 1802).close();
		refused(10903000, new FrameworkRequestServerInfoCM(), 499);
	}

	@Test
	public void logs() throws Exception {
		FrameworkRequestLogCM request = new FrameworkRequestLogCM();
		request.setType(406);
		FrameworkResponseLog log = new FrameworkResponseLog();
		client.send(request, log);
		assertEquals(LOG, log.getConfigure());

		request = new FrameworkRequestLogCM();
		request.setPropertyString(LOG.replace("INFO", "WARN"));
		client.ask(request, 408).close();
		assertEquals(LOG.replace("INFO", "WARN"), config("log.properties"));
		request = new FrameworkRequestLogCM();
		request.setPriority("DEBUG");
		client.ask(request, 410).close();

		request = new FrameworkRequestLogCM();
		request.setType(409);
		client.send(request, log);
		assertTrue(new String(log.getBytes()).contains("Function Type [409"));

		FrameworkRequestLogExCM logEx = new FrameworkRequestLogExCM();
		logEx.setType(1302);
		FrameworkResponseLogEx files = new FrameworkResponseLogEx();
		client.send(logEx, files);
		assertEquals(Arrays.asList("server.log"), Arrays.asList(files.getLogList()));

		logEx = new FrameworkRequestLogExCM();
		logEx.setType(1301);
		logEx.setFileName("server.log");
		client.send(logEx, files);
		String file = new String(new GZIPInputStream(new ByteArrayInputStream(files.getData())).readAllBytes());
		assertTrue(file.contains("GET_LOG_LIST"));

		logEx = new FrameworkRequestLogExCM();
		logEx.setType(1300);
		logEx.setLastSentTime(0);
		logEx.setOffset(file.length());
		client.send(logEx, files);
		assertTrue("the lines after the offset", new String(files.getRecentLogData().getByteArray()).contains("Real-time log request"));

		logEx = new FrameworkRequestLogExCM();
		logEx.setFileName("../config/log.properties");
		refused(10501005, logEx, 1301);

		FrameworkRequestMonitorLogCM monitor = new FrameworkRequestMonitorLogCM();
		monitor.setType(1302);
		FrameworkResponseMonitorLog monitorFiles = new FrameworkResponseMonitorLog();
		client.send(monitor, monitorFiles);
		assertEquals(Arrays.asList("monitor.log"), Arrays.asList(monitorFiles.getLogList()));
		assertEquals("the answer is written once", -1, client.ask(new FrameworkRequestMonitorLogCM(), 422).read());

		request = new FrameworkRequestLogCM();
		request.setReportName("/report.ozr");
		request.setViewerDebugParameter("connection.pcount=0");
		client.ask(request, 1928).close();
		assertFalse("the bare server writes no viewer-debug log", new File(home.dir, "viewerlog").exists());
	}

	@Test
	public void connectionPools() throws Exception {
		ConnectionPoolInfo pool = new ConnectionPoolInfo();
		pool.setAlias("admintest");
		pool.setVendor("HSQLDB");
		HashMap items = new HashMap();
		items.put("database", "mem:admintest");
		items.put("user", "SA");
		items.put("password", "");
		pool.setItems(items);
		pool.setMaxConns(2);
		FrameworkRequestConnectionPoolCM request = new FrameworkRequestConnectionPoolCM();
		request.setPoolInfo(pool);
		client.ask(request, 403).close();
		refused(-1905, request, 403);

		request = new FrameworkRequestConnectionPoolCM();
		request.setType(402);
		FrameworkResponseConnectionPool response = new FrameworkResponseConnectionPool();
		client.send(request, response);
		assertEquals("admintest", response.getPoolInfoList()[response.getPoolInfoList().length - 1].getAlias());

		request = new FrameworkRequestConnectionPoolCM();
		request.setType(400);
		request.setAlias("admintest");
		client.send(request, response);
		assertEquals(2, response.getPoolInfo().getMaxConns());
		assertEquals("mem:admintest", response.getPoolInfo().getItems().get("database"));

		request = new FrameworkRequestConnectionPoolCM();
		request.setType(401);
		client.send(request, response);
		ConnectionPoolStatus[] status = response.getPoolStatusList();
		assertEquals("the pool reaches its database", ConnectionPoolStatus.OK, status[status.length - 1].getStatus());

		client.ask(new FrameworkRequestConnectionPoolCM(), 405).close();
		assertTrue(config("db.properties").contains("admintest.database=mem:admintest"));

		request = new FrameworkRequestConnectionPoolCM();
		request.setAlias("admintest");
		client.ask(request, 404).close();
		client.ask(new FrameworkRequestConnectionPoolCM(), 405).close();
		assertFalse(config("db.properties").contains("admintest"));
	}

	@Test
	public void cacheDataBindAndUsl() throws Exception {
		SortProperties cache = new SortProperties();
		cache.setProperty("dm.active", "true");
		cache.setProperty("dm.memoryCacheValidTime", "60");
		FrameworkRequestCacheCM cacheRequest = new FrameworkRequestCacheCM();
		cacheRequest.setProperty(cache);
		client.ask(cacheRequest, 421).close();
		cacheRequest = new FrameworkRequestCacheCM();
		cacheRequest.setType(420);
		FrameworkResponseCache cacheResponse = new FrameworkResponseCache();
		client.send(cacheRequest, cacheResponse);
		assertEquals("60", cacheResponse.getProperty().getProperty("dm.memoryCacheValidTime"));
		cacheRequest = new FrameworkRequestCacheCM();
		cacheRequest.setCacheKey("no such key");
		client.ask(cacheRequest, 1100).close();

		SortProperties bind = new SortProperties();
		bind.setProperty("ConcurrentFetchSize", "8192");
		bind.setProperty("NumericDecimalDisplayZero", "true");
		FrameworkRequestDataBindCM bindRequest = new FrameworkRequestDataBindCM();
		bindRequest.setProperty(bind);
		client.ask(bindRequest, 386).close();
		assertTrue(config("databind.properties").contains("ConcurrentFetchSize=8192"));
		assertTrue("the settings the request does not name stay", config("databind.properties").contains("gc=true") && config("databind.properties").contains("sdmType=UTF"));
		bindRequest = new FrameworkRequestDataBindCM();
		bindRequest.setType(385);
		FrameworkResponseDataBind bindResponse = new FrameworkResponseDataBind();
		client.send(bindRequest, bindResponse);
		assertEquals("8192", bindResponse.getProperty().getProperty("ConcurrentFetchSize"));
		assertEquals("true", bindResponse.getProperty().getProperty("NumericDecimalDisplayZero"));

		FrameworkRequestUSLCM usl = new FrameworkRequestUSLCM();
		usl.setType(901);
		FrameworkResponseUSL uslResponse = new FrameworkResponseUSL();
		client.send(usl, uslResponse);
		assertFalse(uslResponse.isUseUSL());
		usl = new FrameworkRequestUSLCM();
		usl.setType(900);
		usl.setReportName("/a.ozr");
		usl.setCategoryName("/");
		client.send(usl, uslResponse);
		assertEquals("no USL class while USL is off", "", uslResponse.getClientUSLName());
	}

	/** a FrameworkRequestProperties of the type with its fields set (the class has no setters for most of them) */
	private static FrameworkRequestProperties settings(int type, Object... fields) throws Exception {
		FrameworkRequestProperties request = new FrameworkRequestProperties();
		request.setType(type);
		for (int i = 0; i < fields.length; i += 2) {
			Field field = FrameworkRequestProperties.class.getDeclaredField((String) fields[i]);
			field.setAccessible(true);
			field.set(request, fields[i + 1]);
		}
		return request;
	}

	private static OZAttributeList list(String... pairs) {
		OZAttributeList list = new OZAttributeList();
		for (int i = 0; i < pairs.length; i += 2) {
			list.put(pairs[i], pairs[i + 1]);
		}
		return list;
	}

	private static FrameworkResponseProperties read(int type) throws Exception {
		FrameworkResponseProperties response = new FrameworkResponseProperties();
		client.send(settings(type), response);
		return response;
	}

	@Test
	public void administrationSettings() throws Exception {
		Properties udl = new Properties();
		udl.setProperty("OZ_UDL_MONITOR.Active", "true");
		udl.setProperty("OZ_UDL_MONITOR.Class", "my.Monitor");
		client.ask(settings(1502, "properties", udl), 1502).close();
		assertTrue(config("ozudl.properties").contains("OZ_UDL_MONITOR.Class=my.Monitor"));
		assertEquals("my.Monitor", read(1501).getAttributes().getValue("OZ_UDL_MONITOR.Class"));

		client.ask(settings(1513, "dataSourceName", "csv1", "dataSourceVendor", "FILE", "attributeList", list("FILENAME", "a.csv")), 1513).close();
		client.ask(settings(1514, "dataSourceName", "csv1", "targetDataSourceName", "csv2", "dataSourceVendor", "FILE", "attributeList",
				list("FILENAME", "b.csv")), 1514).close();
		assertTrue(config("datasource.properties").contains("csv2.FILENAME=b.csv"));
		assertEquals("FILE", ((OZAttributeList) read(1511).getDictionary().get("csv2")).getValue("VENDOR"));
		client.ask(settings(1515, "dataSourceName", "csv2"), 1515).close();
		assertFalse(config("datasource.properties").contains("csv2"));

		SortProperties policy = read(1517).getSortProperties();
		policy.setProperty("GUEST_ALLOW_IP", "127.0.0.1");
		client.ask(settings(1518, "sortProperties", policy), 1518).close();
		assertTrue(config("spmgr.properties").contains("GUEST_ALLOW_IP=127.0.0.1"));

		Properties usl = new Properties();
		usl.setProperty("OZDefault_CLIENT", "my.Client");
		client.ask(settings(1522, "properties", usl), 1522).close();
		assertTrue(config("uslmngr.properties").contains("OZDefault_CLIENT=my.Client"));
		assertEquals("my.Client", read(1521).getAttributes().getValue("OZDefault_CLIENT"));

		client.ask(settings(1532, "externalModuleName", "ext1", "attributeList", list("active", "false", "classname", "my.External")), 1532).close();
		client.ask(settings(1533, "externalModuleName", "ext1", "modifiedExternalModuleName", "ext2", "attributeList",
				list("active", "false", "classname", "my.External2")), 1533).close();
		assertEquals("ext2.active=false\next2.classname=my.External2\n", config("external.properties"));
		assertEquals("my.External2", ((OZAttributeList) read(1531).getDictionary().get("ext2")).getValue("classname"));
		client.ask(settings(1534, "externalModuleName", "ext2"), 1534).close();
		refused(-1905, settings(1534, "externalModuleName", "ext2"), 1534);

		refused(18000000, settings(1541), 1541);

		FrameworkRequestProperties mail = settings(1602);
		mail.setMailAlias("ops");
		mail.setMailConfig(list("SMTPServer", "127.0.0.1", "toSend", "ops@example.org"));
		client.ask(mail, 1602).close();
		mail.setModifiedMailAlias("admin");
		client.ask(mail, 1603).close();
		assertTrue(config("mail.properties").contains("admin.toSend=ops@example.org"));
		assertEquals("127.0.0.1", ((OZAttributeList) read(1601).getDictionary().get("admin")).getValue("SMTPServer"));
		mail.setMailAlias("admin");
		client.ask(mail, 1604).close();
		assertFalse(config("mail.properties").contains("admin."));

		assertEquals("no user-defined resource", 0, client.ask(settings(1701), 1701).readInt());

		OZAttributeList html5 = list("active", "true", "html5manager_ip", "127.0.0.1", "html5manager_port", "9200", "serverURL", "http://127.0.0.1/oz");
		client.ask(settings(1911, "sapAliasName", "h1", "attributeList", html5), 1911).close();
		client.ask(settings(1912, "sapAliasName", "h1", "targetAliasName", "h2", "attributeList", html5), 1912).close();
		assertTrue(config("html5manager.properties").contains("h2.html5manager_port=9200"));
		assertEquals("9200", ((OZAttributeList) read(1910).getDictionary().get("h2")).getValue("html5manager_port"));
		client.ask(settings(1913, "sapAliasName", "h2"), 1913).close();
		assertFalse(config("html5manager.properties").contains("h2."));
	}
}
