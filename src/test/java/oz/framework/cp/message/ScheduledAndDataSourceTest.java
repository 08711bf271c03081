package oz.framework.cp.message;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.dm.Parameter;
import oz.dm.convert.ConvertI2HC;
import oz.dm.hc.HCDataModule;
import oz.dm.intermediate.IDataModule;
import oz.framework.cp.OZCPException;
import oz.framework.cp.client.TestClient;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.scheduled.ScheduledDataManager;
import oz.server.PathProperties;
import oz.server.TestHome;

/**
 * Scheduled data modules (382/384, srmngr.properties) and the file store with data sources named by alias
 * (datasource.properties), on the bare TCP server; the scheduled modules as the daemon's srmngr.properties turns
 * them on are read in this JVM, set up as the daemon is after its licence check.
 */
public class ScheduledAndDataSourceTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	static TestHome home;
	static TestClient client;

	static final String PARAMS = "<OZPARAMETERSTORE NAME=\"paramstore\"><OZPARAMETERSET NAME=\"OZParam\">"
			+ "<PARAMFIELD NAME=\"minid\" TYPE=\"12\" VALUE=\"0\"/></OZPARAMETERSET></OZPARAMETERSTORE>";

	static final String ODI = "<OZDATAINFO><OZDATAMODULE NAME=\"emp\" PARAMETERFLAG=\"#\">" + PARAMS
			+ "<OZDBSTORE NAME=\"db\" VENDOR=\"hsqldb\" USEALIAS=\"true\" POOLALIAS=\"hsqldb\">"
			+ "<OZQUERY NAME=\"dept\">SELECT id, name FROM dept WHERE id &gt; #OZParam.minid# ORDER BY id"
			+ "<DATAFIELD NAME=\"ID\" TYPE=\"4\"/><DATAFIELD NAME=\"NAME\" TYPE=\"12\"/></OZQUERY></OZDBSTORE></OZDATAMODULE></OZDATAINFO>";

	static final String FIELDS = "<DATAFIELD NAME=\"ID\" TYPE=\"4\"/><DATAFIELD NAME=\"NAME\" TYPE=\"12\"/></OZFILESET>";

	static final String FILES = "<OZDATAINFO><OZDATAMODULE NAME=\"files\" PARAMETERFLAG=\"#\">" + PARAMS + "<OZFILESTORE NAME=\"fs\">"
			+ "<OZFILESET NAME=\"direct\" FILENAME=\"data/staff.csv\" HASDOUBLEQUOTES=\"true\" NULLMARK=\"-\">" + FIELDS
			+ "<OZFILESET NAME=\"aliased\" USEALIAS=\"true\" ALIAS=\"staff\">" + FIELDS
			+ "<OZFILESET NAME=\"unknown\" USEALIAS=\"true\" ALIAS=\"nosuch\">" + FIELDS
			+ "<OZFILESET NAME=\"missing\" FILENAME=\"data/none.csv\">" + FIELDS
			+ "</OZFILESTORE></OZDATAMODULE></OZDATAINFO>";

	@BeforeClass
	public static void start() throws Exception {
		home = new TestHome(folder.getRoot());
		Connection c = DriverManager.getConnection("jdbc:hsqldb:file:" + new File(home.dir, "data/ozdemo").getPath(), "SA", "");
		Statement s = c.createStatement();
		s.execute("CREATE TABLE dept (id INT, name VARCHAR(20))");
		s.execute("INSERT INTO dept VALUES (1, 'sales'), (2, 'lab'), (3, 'office')");
		s.execute("SHUTDOWN");
		c.close();
		File demo = new File(home.dir, "repository_files/demo");
		demo.mkdirs();
		Files.write(new File(demo, "emp.odi").toPath(), ODI.getBytes("UTF-8"));
		Files.write(new File(demo, "files.odi").toPath(), FILES.getBytes("UTF-8"));
		Files.write(new File(home.dir, "data/staff.csv").toPath(), "1,\"ann, jr\"\r\n2,-\r\n".getBytes("UTF-8"));
		Files.write(new File(home.dir, "data/staff.txt").toPath(), "id;name\n7;eve\n".getBytes("UTF-8"));
		Files.write(new File(home.dir, "config/datasource.properties").toPath(),
				"staff.VENDOR=FILE\nstaff.FILENAME=data/staff.txt\nstaff.FIELDDELIMETER=;\nstaff.STARTINDEX=1\n".getBytes("UTF-8"));
		client = new TestClient(home.startBare("-DoBareStandAlone"), "", "");
	}

	@AfterClass
	public static void stop() {
		home.stop();
	}

	static HCDataModule hc(IDataModule dm) throws Exception {
		HCDataModule hc = new HCDataModule();
		new ConvertI2HC(dm, hc).Transe();
		hc.InitBatchReportStream(dm);
		return hc;
	}

	static HCDataModule bind(String item, String... invalid) throws Exception {
		FrameworkRequestDataModuleCM req = DataModuleBindTest.request(380, 17, "minid", "1");
		req.setItemName(item);
		req.setInvalidDataSetList(invalid);
		FrameworkResponseDataModule res = new FrameworkResponseDataModule();
		client.send(req, res);
		return hc(res.getDataModule());
	}

	@Test
	public void fileStoreAndDataSourceAlias() throws Exception {
		HCDataModule files = bind("files.odi", "unknown", "missing");
		assertEquals("1,ann, jr;2,null", DataModuleBindTest.rows(files, "direct"));
		assertEquals("7,eve", DataModuleBindTest.rows(files, "aliased"));
		try {
			bind("files.odi", "missing");
			fail("no data source of the alias");
		} catch (OZCPException e) {
			assertEquals(24001000, e.getErrorCode());
		}
		try {
			bind("files.odi", "unknown");
			fail("no such file");
		} catch (OZCPException e) {
			assertEquals(10101011, e.getErrorCode());
		}
	}

	/** a data source saved and read again keeps its values as written: a Windows path, an escaped line break */
	@Test
	public void dataSourcesAreSavedAndReadAgain() throws Exception {
		String file = new File(home.dir, "config/saved_sources.properties").getPath();
		oz.util.OZAttributeList attributes = new oz.util.OZAttributeList();
		attributes.put("FILENAME", "c:\\data\\staff.csv");
		attributes.put("LINEDELIMITER", "\\n");
		new oz.framework.config.DataSourceManager(file).addDataSource("win", "FILE-CSV", attributes);
		oz.util.OZAttributeList read = new oz.framework.config.DataSourceManager(file).getAttributes("win");
		assertEquals("c:\\data\\staff.csv \\n", read.getValue("FILENAME") + " " + read.getValue("LINEDELIMITER"));
	}

	/** the bare modes turn scheduled data modules off; a scheduled bind (603) still leaves its module in a named file */
	@Test
	public void scheduledModulesOffOnTheBareServer() throws Exception {
		writeSdm();
		assertTrue(new File(home.dir, "scheduled_data/demo/emp.sdm").isFile());
		FrameworkRequestDataModuleCM req = DataModuleBindTest.request(382, 17);
		req.setItemName("emp.sdm");
		try {
			client.send(req, new FrameworkResponseDataModule());
			fail("scheduled data modules are off");
		} catch (OZCPException e) {
			assertEquals(15001003, e.getErrorCode());
		}
	}

	/** the daemon's srmngr.properties turns them on: 382 and 384 read the module file, 380 finds it by its parameters */
	@Test
	public void scheduledModulesAsSrmngrConfigures() throws Exception {
		writeSdm();
		File conf = new File(home.dir, "conf/daemon.properties");
		Files.write(conf.toPath(), ("path.oz.server.home=" + home.dir.getPath().replace('\\', '/') + "\npath.schedule.properties.file=%OZ_HOME%/config/srmngr.properties\n"
				+ "path.repository.properties.file=%OZ_HOME%/config/repository.properties\n").getBytes("UTF-8"));
		Files.write(new File(home.dir, "config/srmngr.properties").toPath(), "use_scheduled_data=true\ndatamodule_path=%OZ_HOME%/scheduled_data\n".getBytes());
		Files.write(new File(home.dir, "config/repository.properties").toPath(), "REPOSITORY_TYPE=NONE\nREPOSITORY_FILE_PATH=%OZ_HOME%/repository_files/\n".getBytes());
		System.setProperty(PathProperties.KEY_CONFIG_FILE, conf.getPath());
		new PathProperties(null, null);

		assertEquals("2,lab;3,office", DataModuleBindTest.rows(hc(inProcess(382, "emp.sdm", 0, 0).getDataModule()), "dept"));
		FrameworkResponseDataModule res = inProcess(384, "emp.sdm", 0, 0);
		assertEquals("2,lab;3,office", DataModuleBindTest.rows(hc(res.getDataModule()), "dept"));
		assertNull("the client's copy is up to date", inProcess(384, "emp.sdm", 5, res.getModifiedTime()).getDataModule());
		assertNotNull(inProcess(384, "emp.sdm", 5, res.getModifiedTime() - 1000).getDataModule());
		try {
			inProcess(382, "none.sdm", 0, 0);
			fail("no such module file");
		} catch (OZCPException e) {
			assertEquals(15001004, e.getErrorCode());
		}

		ScheduledDataManager sdm = ScheduledDataManager.getInstance();
		byte[] module = Files.readAllBytes(new File(home.dir, "scheduled_data/demo/emp.sdm").toPath());
		assertTrue(sdm.writeDataModule("/demo", "emp.odi", new Parameter[] { new Parameter("minid", "1") }, module));
		IDataModule found = sdm.findDataModule("/demo", "emp.odi", new Parameter[] { new Parameter("minid", "1") });
		assertEquals("2,lab;3,office", DataModuleBindTest.rows(hc(found), "dept"));
		assertNull(sdm.findDataModule("/demo", "emp.odi", new Parameter[] { new Parameter("minid", "2") }));
	}

	static void writeSdm() throws Exception {
		FrameworkRequestSchedulerCM w = new FrameworkRequestSchedulerCM();
		w.setType(603);
		w.setCategoryName("/demo");
		w.setReportName("emp.odi");
		w.setParameters(new Parameter[] { new Parameter("minid", "1") });
		w.setUserResultFileName("/demo/emp.sdm");
		client.send(w, new FrameworkResponseScheduler());
	}

	/** a 382 or 384 request handled by FrameworkRequestDataModule in this JVM; the answer as the client reads it */
	static FrameworkResponseDataModule inProcess(int type, String item, int cacheLength, long modified) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OZDataOutputStream out = new OZDataOutputStream(bytes);
		new FrameworkRequestDataModuleCM().getEnvironment().write(out);
		out.writeInt(type);
		out.writeString(item);
		out.writeInt(10000);
		out.writeString("/demo");
		out.writeBoolean(false);
		if (type == 384) {
			out.writeString("key");
			out.writeInt(cacheLength);
			out.writeLong(modified);
		}
		out.flush();
		FrameworkRequestDataModule req = new FrameworkRequestDataModule();
		req.read(new OZDataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		bytes = new ByteArrayOutputStream();
		req.fetchMessage(new OZDataOutputStream(bytes), null, null);
		OZDataInputStream in = new OZDataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		in.readString();
		FrameworkResponseDataModule res = new FrameworkResponseDataModule();
		res.read(in);
		return res;
	}
}
