package oz.server;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.servlet.ServletConfig;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.dm.meta.OZDataModuleImpl;
import oz.framework.dac.OZDACData;
import oz.framework.dac.OZDACItem;
import oz.framework.log.OZLogManager;
import oz.framework.mail.OZMailManager;
import oz.framework.svgviewer.SVGViewerHandler;
import oz.system2.LicenseChecker;
import oz.udd.IDelegate;
import oz.udd.IParameterRef;
import oz.xml.ParserFactory;
import oz.xml.PropertiesLoader;

/**
 * The SOAP web service (ODIService and its WSDL), the OZ DataService and ozserverexport: services of a licence with
 * USE-WEBSERVICE and USE-SERVERBIND, which the bare modes do not offer (OZServer sets isWebService=false there).
 * The servlet is therefore run behind its licence check, in this JVM, in Jetty: the test loads what OZServlet's
 * start loads before the check (OZServer.initializeResources' steps, from the home's conf/ozserver.properties),
 * sets what a passing LicenseHandler.check of such a licence sets, loads the resources and frameworks as the start
 * goes on, and serves through OZServlet's own doGet/doPost; only the servlet's init (whose start checks) is replaced
 * by the part of it that follows the check.
 */
public class WebServiceTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	static Server jetty;
	static String url;

	static final String ODI = "<OZDATAINFO><OZDATAMODULE NAME=\"emp\" PARAMETERFLAG=\"#\">"
			+ "<OZPARAMETERSTORE NAME=\"paramstore\"><OZPARAMETERSET NAME=\"OZParam\">"
			+ "<PARAMFIELD NAME=\"minid\" TYPE=\"12\" VALUE=\"0\"/></OZPARAMETERSET></OZPARAMETERSTORE>"
			+ "<OZDBSTORE NAME=\"db\" VENDOR=\"hsqldb\" USEALIAS=\"true\" POOLALIAS=\"ws\""
			+ " DAC_DELEGATE=\"oz.server.WebServiceTest$Delegate\" DAC_DELEGATE_INIT_PARAM=\"dept\">"
			+ "<OZQUERY NAME=\"dept\">SELECT id, name FROM dept WHERE id &gt; #OZParam.minid# ORDER BY id"
			+ "<DATAFIELD NAME=\"ID\" TYPE=\"4\"/><DATAFIELD NAME=\"NAME\" TYPE=\"12\"/></OZQUERY>"
			+ "</OZDBSTORE></OZDATAMODULE></OZDATAINFO>";

	/** OZServlet with the part of its init that follows the licence check */
	public static class BehindTheCheck extends OZServlet {
		private ServletConfig config;

		@Override
		public void init(ServletConfig config) {
			this.config = config;
			ResourceManager.getInstance().setService(this);
			OZHttpServer.mngr = ResourceManager.getInstance();
			OZHttpServer.msghandler = new MessageHandler(ResourceManager.getInstance());
			OZHttpServer.soapHandler = new SOAPHandler();
			OZHttpServer.svgHandler = new SVGViewerHandler();
		}

		@Override
		public ServletConfig getServletConfig() {
			return config;
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		TestHome home = new TestHome(folder.getRoot());
		write(home, "conf/repository.properties", "REPOSITORY_TYPE=NONE\nREPOSITORY_FILE_PATH=%OZ_HOME%/repository_files/\n");
		write(home, "conf/spmgr.properties", "SERVER_EXPORT=true\n");
		write(home, "config/db.properties", "ws.vendor=hsqldb\nws.database=mem:ws\nws.user=SA\nws.password=\n");
		write(home, "repository_files/demo/emp.odi", ODI);
		try (Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:ws", "SA", ""); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE dept (id INT, name VARCHAR(20))");
			s.execute("INSERT INTO dept VALUES (1, 'sales'), (2, 'lab & co'), (3, 'office')");
		}
		// what LicenseHandler.check sets for an all-products licence with USE-WEBSERVICE and USE-SERVERBIND
		LicenseHandler.isWebService = true;
		LicenseHandler.isServerBind = true;
		startBehindTheCheck(home);
	}

	/**
	 * OZServer.initializeResources up to the licence check (from the home's conf/ozserver.properties), what a passing
	 * check sets, the resources and frameworks as the start goes on, and the servlet in Jetty; sets url.
	 */
	static void startBehindTheCheck(TestHome home) throws Exception {
		String dir = home.dir.getCanonicalPath();
		write(home, "conf/ozserver.properties", new String(Files.readAllBytes(new File(dir, "conf/ozserver.properties").toPath()), "UTF-8")
				.replace("path.oz.server.home=.", "path.oz.server.home=" + dir));
		System.setProperty(PathProperties.KEY_CONFIG_FILE, dir + "/conf/ozserver.properties");
		OZDataModuleImpl.fromDesigner = false;
		PathProperties props = new PathProperties(null, null);
		new OZMailManager(props.getOZMailManagerConfigFileName());
		new OZLogManager(props.getLogConfigureFileName());
		ParserFactory.setProperties(PropertiesLoader.load(props.getXMLConfigureFileName()));
		ResourceManager.setLicenseType(0, "");
		LicenseChecker.checked = true;
		ResourceManager resources = new ResourceManager();
		resources.initialize();
		resources.loadingFramework();

		jetty = new Server(0);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/oz");
		context.addServlet(new ServletHolder(new BehindTheCheck()), "/server/*");
		jetty.setHandler(context);
		jetty.start();
		url = "http://127.0.0.1:" + jetty.getURI().getPort() + "/oz/server";
	}

	static void write(TestHome home, String path, String content) throws IOException {
		File file = new File(home.dir, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
	}

	@AfterClass
	public static void stop() throws Exception {
		if (jetty != null) jetty.stop();
	}

	static HttpURLConnection post(String path, String contentType, String body, String... headers) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", contentType);
		for (int i = 0; i < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes("UTF-8"));
		}
		return c;
	}

	static String text(HttpURLConnection c) throws IOException {
		return new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), "UTF-8");
	}

	static String soap(String body) throws IOException {
		return text(post("/ODIService", "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>" + body
				+ "</SOAP-ENV:Body></SOAP-ENV:Envelope>", "SOAPAction", "requestDataModule"));
	}

	@Test
	public void soapServiceDescribesItselfBindsAnOdiAndAnswersFaults() throws Exception {
		String wsdl = text((HttpURLConnection) new URL(url + "/ODIService?wsdl").openConnection());
		assertTrue(wsdl, wsdl.contains("<service name=\"ODIService\">") && wsdl.contains("location=\"" + url + "/ODIService\""));

		String data = soap("<requestDataModule><CATEGORY>/demo</CATEGORY><ITEM>emp.odi</ITEM><PARAMETERS>"
				+ "<PARAMETER><NAME>minid</NAME><VALUE>1</VALUE></PARAMETER></PARAMETERS></requestDataModule>");
		assertTrue(data, data.contains("<SOAP-ENV:Body>\n<OZDATAMODULE>") && data.contains("<DATASET NAME=\"dept\">\n"
				+ "<ROW><FIELD NAME=\"ID\">2</FIELD><FIELD NAME=\"NAME\">lab &amp; co</FIELD></ROW>\n"
				+ "<ROW><FIELD NAME=\"ID\">3</FIELD><FIELD NAME=\"NAME\">office</FIELD></ROW>\n</DATASET>"));

		String indented = text(post("/ODIService", "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Header><OZ><OZATTRIBUTE>\n  "
				+ "<ATTRIBUTE><NAME>note</NAME><VALUE>v</VALUE></ATTRIBUTE>\n</OZATTRIBUTE></OZ></SOAP-ENV:Header><SOAP-ENV:Body>"
				+ "<requestDataModule><CATEGORY>/demo</CATEGORY><ITEM>emp.odi</ITEM><PARAMETERS><PARAMETER><NAME>minid</NAME><VALUE>1</VALUE></PARAMETER>"
				+ "</PARAMETERS></requestDataModule></SOAP-ENV:Body></SOAP-ENV:Envelope>",
				"SOAPAction", "requestDataModule"));
		assertTrue("header attributes written on lines of their own: " + indented, indented.contains("<OZDATAMODULE>"));

		String missing = soap("<requestDataModule><CATEGORY>/demo</CATEGORY><ITEM>none.odi</ITEM></requestDataModule>");
		assertTrue(missing, missing.contains("<faultcode>SOAP-ENV:Server</faultcode>\n<faultstring>Failed to get item : [/demo/none.odi]")
				&& missing.contains("<CODE>22001000</CODE>"));
		assertTrue(soap("<requestNone/>").contains("<faultstring>Not supported web service operation : requestNone</faultstring>"));
		assertTrue(text(post("/ODIService", "text/xml", "not xml", "SOAPAction", "x")).contains("<CODE>22001010</CODE>"));
	}

	/** the DAC delegate of the ODI's store: notes each call; refuses a change whose extra argument is "refuse" */
	public static class Delegate implements IDelegate, IParameterRef {
		static StringBuffer calls = new StringBuffer();

		public void setParameter(Hashtable parameters) { calls.append("minid " + parameters.get("minid") + ";"); }
		public void init(String initParam) { calls.append("init " + initParam + ";"); }
		public void close() { calls.append("close;"); }
		public String insert(OZDACItem item, Dictionary errorDesc) throws Exception { return change("insert", item, errorDesc); }
		public String update(OZDACItem item, Dictionary errorDesc) throws Exception { return change("update", item, errorDesc); }
		public String delete(OZDACItem item, Dictionary errorDesc) throws Exception { return change("delete", item, errorDesc); }
		public String commit() { calls.append("commit;"); return "committed"; }
		public void rollback() { calls.append("rollback;"); }

		String change(String kind, OZDACItem item, Dictionary errorDesc) throws Exception {
			calls.append(kind + cells(item.m_source) + " /" + cells(item.m_destination) + " " + item.extArgument + ";");
			if ("refuse".equals(item.extArgument)) {
				errorDesc.put("ID", "read only");
				throw new Exception(kind + " refused");
			}
			return "ok " + kind;
		}

		static String cells(OZDACData[] cells) {
			String s = "";
			for (OZDACData c : cells) s += " " + c.getFieldName() + ":" + c.getFieldType() + "=" + c.getFieldData();
			return s;
		}
	}

	@Test
	public void dataActionsGoToTheStoresDelegateAndAreCommittedOrRolledBack() throws Exception {
		String done = soap("<requestDAC2><CATEGORY>/demo</CATEGORY><ITEM>emp.odi</ITEM><DATASTORE>db</DATASTORE>"
				+ "<PARAMETERS><PARAMETER><NAME>minid</NAME><VALUE>1</VALUE></PARAMETER></PARAMETERS>"
				+ "<INSERT><SOURCE><FIELD><NAME>ID</NAME><TYPE>4</TYPE><VALUE>4</VALUE></FIELD><FIELD><NAME>NAME</NAME></FIELD>"
				+ "</SOURCE><EXTARGUMENT>x</EXTARGUMENT></INSERT><UPDATE><SOURCE><FIELD><NAME>NAME</NAME><VALUE>shop</VALUE></FIELD>"
				+ "</SOURCE><DESTINATION><FIELD><NAME>ID</NAME><TYPE>4</TYPE><VALUE>3</VALUE></FIELD></DESTINATION></UPDATE></requestDAC2>");
		assertEquals("minid 1;init dept;insert ID:4=4 NAME:12=null / x;update NAME:12=shop / ID:4=3 ;commit;close;", Delegate.calls.toString());
		assertTrue(done, done.contains("<SOAP-ENV:Body>\n<OZRESULT>\n<RESULT>ok insert</RESULT>\n<RESULT>ok update</RESULT>\n"
				+ "<RESULT>committed</RESULT>\n</OZRESULT>"));

		Delegate.calls.setLength(0);
		String refused = soap("<requestDAC><CATEGORY>/demo</CATEGORY><ITEM>emp.odi</ITEM><DATASTORE>db</DATASTORE><DELETE><DESTINATION>"
				+ "<FIELD><NAME>ID</NAME><TYPE>4</TYPE><VALUE>2</VALUE></FIELD></DESTINATION><EXTARGUMENT>refuse</EXTARGUMENT></DELETE></requestDAC>");
		assertEquals("minid null;init dept;delete / ID:12=2 refuse;rollback;close;", Delegate.calls.toString());
		assertTrue(refused, refused.contains("<faultstring>delete refused {ID=read only}</faultstring>"));
		assertTrue(soap("<requestDAC><CATEGORY>/demo</CATEGORY><ITEM>emp.odi</ITEM><DATASTORE>paramstore</DATASTORE></requestDAC>")
				.contains("<faultstring>Not supported</faultstring>"));
	}

	static HttpURLConnection form(String... fields) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			sb.append(i > 0 ? "&" : "").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		return post("", "application/x-www-form-urlencoded", sb.toString(), "User-Agent", "test");
	}

	static HttpURLConnection dataService(String format, String odi) throws IOException {
		return form("ozds.enable", "true", "ozds.format", format, "ozds.odifullpath", odi, "minid", "1");
	}

	@Test
	public void dataServiceAnswersTheOdisDataInTheAskedFormat() throws Exception {
		HttpURLConnection xml = dataService("XML", "/demo/emp.odi");
		assertEquals("text/xml;charset=utf-8", xml.getContentType());
		assertTrue(text(xml).contains("<ROW><FIELD NAME=\"ID\">3</FIELD><FIELD NAME=\"NAME\">office</FIELD></ROW>"));
		HttpURLConnection csv = dataService("CSV", "/demo/emp.odi");
		assertEquals("text/html;charset=utf-8", csv.getContentType());
		assertTrue(text(csv).replace("\r", "").contains("ID,NAME\n2,lab & co\n3,office\n"));
		HttpURLConnection json = dataService("JSON", "/demo/emp.odi");
		assertEquals("application/json;charset=utf-8", json.getContentType());
		assertEquals("[{\"ID\":\"2\",\"NAME\":\"lab & co\"},{\"ID\":\"3\",\"NAME\":\"office\"}]",
				new JSONObject(text(json)).getJSONArray("dept").toString());

		assertEquals("a format the service has not", 500, dataService("TXT", "/demo/emp.odi").getResponseCode());
		assertEquals("no ODI", 500, dataService("CSV", "/demo/emp.txt").getResponseCode());
		assertEquals("an ODI the repository has not", 500, dataService("CSV", "/demo/none.odi").getResponseCode());
	}

	@Test
	public void serverExportRunsTheViewerOnTheRequestsParameters() throws Exception {
		HttpURLConnection pdf = form("ozserverexport", "true", "filename", "rep.PDF", "connection.reportname", "/demo/r.ozr", "connection.args1", "a=1");
		assertEquals(200, pdf.getResponseCode());
		assertEquals("application/pdf", pdf.getContentType());
		assertEquals("attachment; filename=rep.pdf;", pdf.getHeaderField("Content-Disposition"));
		String file = text(pdf);
		assertTrue(file, file.contains("report=/demo/r.ozr\noutput=rep.pdf\n") && file.contains("connection.args1=a=1\n"));

		assertEquals("a format the viewer has not", 500, form("ozserverexport", "true", "filename", "rep.xyz").getResponseCode());
		assertEquals("no file name", 500, form("ozserverexport", "true").getResponseCode());
	}
}
