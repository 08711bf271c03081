package oz.framework.cp.message;

import static org.junit.Assert.*;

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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.InflaterInputStream;

import oz.dm.Address;
import oz.dm.MasterParamList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oz.dm.Parameter;
import oz.framework.api.Module;
import oz.framework.odm.OZParameter;
import oz.dm.VersionInfo;
import oz.framework.odm.OZDataSetInfo;
import oz.dm.intermediate.IDataSetGrp;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.dm.convert.ConvertI2HC;
import oz.dm.hc.HCAbstractDataSet;
import oz.dm.hc.HCBatchSetList;
import oz.dm.hc.HCDataModule;
import oz.dm.hc.HCField;
import oz.framework.cp.client.TestClient;
import oz.server.TestHome;

/** Binding data modules (FrameworkRequestDataModule) on the bare TCP server, on an ODI of its repository and an HSQLDB database. */
public class DataModuleBindTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	static TestHome home;
	static TestClient client;

	static final String ODI = "<OZDATAINFO><OZDATAMODULE NAME=\"emp\" PARAMETERFLAG=\"#\">"
			+ "<OZPARAMETERSTORE NAME=\"paramstore\"><OZPARAMETERSET NAME=\"OZParam\">"
			+ "<PARAMFIELD NAME=\"minid\" TYPE=\"12\" VALUE=\"0\"/></OZPARAMETERSET></OZPARAMETERSTORE>"
			+ "<OZDBSTORE NAME=\"db\" VENDOR=\"hsqldb\" USEALIAS=\"true\" POOLALIAS=\"hsqldb\">"
			+ "<OZQUERY NAME=\"dept\">SELECT id, name FROM dept WHERE id &gt; #OZParam.minid# ORDER BY id"
			+ "<DATAFIELD NAME=\"ID\" TYPE=\"4\"/><DATAFIELD NAME=\"NAME\" TYPE=\"12\"/></OZQUERY>"
			+ "<OZQUERY NAME=\"emp\" MASTERSET=\"dept\">SELECT name FROM emp WHERE dept = #dept.ID# ORDER BY name"
			+ "<DATAFIELD NAME=\"NAME\" TYPE=\"12\"/></OZQUERY>"
			+ "<OZQUERY NAME=\"bad\">SELECT nothing FROM nowhere<DATAFIELD NAME=\"NOTHING\" TYPE=\"12\"/></OZQUERY>"
			+ "</OZDBSTORE></OZDATAMODULE></OZDATAINFO>";

	static final String OZR = "<OZREPORT><PARAMFIELD NAME=\"title\" VALUE=\"staff\"/><ODI NAME=\"staff\" CATEGORY=\"/demo\">"
			+ "<DATASET NAME=\"dept\" POSITION=\"false\" ACTION=\"1\"><FIELD NAME=\"ID\" TYPE=\"4\"/></DATASET></ODI>"
			+ "<FXDATA NAME=\"fx\" FRAMEWORKURL=\"http://127.0.0.1/fx\" CHARSET=\"UTF-8\"><PARAMFIELD NAME=\"q\" VALUE=\"v\"/>"
			+ "<DATASET NAME=\"rates\"><FIELD NAME=\"rate\" TYPE=\"8\"/></DATASET></FXDATA></OZREPORT>";

	@BeforeClass
	public static void start() throws Exception {
		home = new TestHome(folder.getRoot());
		Connection c = DriverManager.getConnection("jdbc:hsqldb:file:" + new File(home.dir, "data/ozdemo").getPath(), "SA", "");
		Statement s = c.createStatement();
		s.execute("CREATE TABLE dept (id INT, name VARCHAR(20))");
		s.execute("CREATE TABLE emp (dept INT, name VARCHAR(20))");
		s.execute("INSERT INTO dept VALUES (1, 'sales'), (2, 'lab'), (3, 'office')");
		s.execute("INSERT INTO emp VALUES (1, 'ann'), (1, 'bob'), (2, 'cid'), (3, 'dan')");
		s.execute("SHUTDOWN");
		c.close();
		File demo = new File(home.dir, "repository_files/demo");
		demo.mkdirs();
		Files.write(new File(demo, "emp.odi").toPath(), ODI.getBytes("UTF-8"));
		Files.write(new File(demo, "staff.ozr").toPath(), OZR.getBytes("UTF-8"));
		Files.write(new File(demo.getParentFile(), "emp.odi").toPath(), ODI.getBytes("UTF-8"));
		Files.write(new File(demo, "staff.odi").toPath(), ODI.replaceAll("<OZQUERY NAME=\"bad\">.*</OZQUERY>", "").getBytes("UTF-8"));
		Files.write(new File(demo, "orphan.odi").toPath(), ODI.replace("MASTERSET=\"dept\"", "MASTERSET=\"gone\"").replace("#dept.ID#", "2").getBytes("UTF-8"));
		Files.write(new File(demo, "cached.odi").toPath(), ODI.replaceAll("<OZQUERY NAME=\"bad\">.*</OZQUERY>", "").getBytes("UTF-8"));
		Files.write(new File(home.dir, "config/cachemngr.properties").toPath(),
				"datamodule.active=true\ndatamodule.memoryCacheValidTime=600\ndatamodule.freeMemoryPercentage=1\n".getBytes());
		client = new TestClient(home.startBare("-DoBareStandAlone"), "", "");
	}

	@AfterClass
	public static void stop() {
		home.stop();
	}

	public static FrameworkRequestDataModuleCM request(int type, int fetchMode, String... params) {
		FrameworkRequestDataModuleCM req = new FrameworkRequestDataModuleCM();
		req.setType(type);
		req.setItemName("emp.odi");
		req.setItemType(10000);
		req.setCategoryName("/demo");
		Parameter[] p = new Parameter[params.length / 2];
		for (int i = 0; i < p.length; i++) p[i] = new Parameter(params[2 * i], params[2 * i + 1]);
		req.setParameters(p);
		req.setDmType(1);
		req.setCachedDMType(1);
		req.setFetchMode(fetchMode);
		req.setInvalidDataSetList(new String[] { "bad" });
		return req;
	}

	/** the rows of each instance of the set, "a,b;c,d" per instance, instances joined by " | " */
	static String rows(HCDataModule dm, String set) throws Exception {
		StringBuilder sb = new StringBuilder();
		HCBatchSetList list = dm.getSetList(set);
		for (int i = 0; i < list.size(); i++) {
			HCAbstractDataSet ds = list.GetDataSet(i);
			if (i > 0) sb.append(" | ");
			ds.first();
			boolean firstRow = true;
			while (ds.next()) {
				if (!firstRow) sb.append(';');
				firstRow = false;
				HCField[] f = ds.getFields();
				for (int j = 0; j < f.length; j++) sb.append(j > 0 ? "," : "").append(f[j].getString());
			}
		}
		return sb.toString();
	}

	static HCDataModule module(FrameworkRequestDataModuleCM req) throws Exception {
		FrameworkResponseDataModule res = new FrameworkResponseDataModule();
		client.send(req, res);
		HCDataModule hc = new HCDataModule();
		new ConvertI2HC(res.getDataModule(), hc).Transe();
		hc.InitBatchReportStream(res.getDataModule());
		return hc;
	}

	/** a master value list (on the wire: count, then name and value each) */
	static MasterParamList masterValues(String... nameValues) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OZDataOutputStream out = new OZDataOutputStream(bytes);
		out.writeInt(nameValues.length / 2);
		for (String s : nameValues) out.writeString(s);
		out.flush();
		MasterParamList list = new MasterParamList();
		list.read(new OZDataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		return list;
	}

	@Test(timeout = 60000)
	public void wholeModuleAndApplicationModule() throws Exception {
		HCDataModule hc = module(request(380, 17, "minid", "1"));
		assertEquals("2,lab;3,office", rows(hc, "dept"));
		assertEquals("the detail comes without rows", 1, hc.getSetList("emp").size());
		assertEquals("", rows(hc, "emp"));

		FrameworkRequestDataModuleCM app = request(383, 17, "minid", "1");
		app.setDataSetName("emp");
		app.setMasterParamList(new MasterParamList[] { masterValues(), masterValues("ID", "2"), masterValues(), masterValues() });
		hc = module(app);
		assertEquals("cid", rows(hc, "emp"));
		assertEquals(0, hc.getSetList("dept").size());
		app.setItemName("orphan.odi");
		app.setFetchMode(16);
		assertTrue("a master set the module has not: the set is streamed", new String(client.ask(app, 383).readAllBytes(), "UTF-8").contains("cid"));
	}

	/** the tokens of a streamed module read from the chunks or the deflated stream: set names (20), row bytes (18) */
	static String stream(boolean compress) throws Exception {
		FrameworkRequestDataModuleCM req = request(380, 16, "minid", "1");
		req.setCompress(compress);
		OZDataInputStream in = client.ask(req, 380);
		in.readInt();
		assertEquals(16, in.readInt());
		assertEquals(compress, in.readBoolean());
		OZDataInputStream tokens = new OZDataInputStream(new InflaterInputStream(in));
		if (!compress) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			OZDataInputStream chunks = new OZDataInputStream(new ByteArrayInputStream(in.readAllBytes()));
			while (chunks.available() > 0) body.write(chunks.readNBytes(chunks.readInt()));
			tokens = new OZDataInputStream(new ByteArrayInputStream(body.toByteArray()));
		}
		StringBuilder sb = new StringBuilder();
		for (int t = tokens.readByte(); t != 21; t = tokens.readByte()) {
			if (t == 16) {
				new Address().Read(tokens);
				sb.append("module ");
			} else if (t == 17) {
				tokens.readInt();
				new IDataSetGrp(0, false).ReadHeader(tokens);
			} else if (t == 18) {
				tokens.readInt();
				sb.append("rows:").append(new String(tokens.readNBytes(tokens.readInt()), "UTF-8")).append(' ');
				assertEquals(19, tokens.readByte());
				tokens.readInt();
			} else {
				assertEquals(20, t);
				sb.append("set:").append(tokens.readUTF2()).append(' ');
			}
		}
		return sb.toString();
	}

	@Test
	public void streamedModule() throws Exception {
		String plain = stream(false);
		assertTrue(plain, plain.matches("(?s)rows:.*lab.*office.* set:dept .*"));
		assertFalse(plain, plain.contains("sales"));
		assertEquals(plain, stream(true));
	}

	@Test
	public void bindErrors() throws Exception {
		try {
			module(request(380, 17));
			fail("no value for the parameter minid");
		} catch (OZCPException e) {
			assertEquals(10101013, e.getErrorCode());
		}
		FrameworkRequestDataModuleCM req = request(380, 17, "minid", "1");
		req.setInvalidDataSetList(new String[0]);
		try {
			module(req);
			fail("the set bad does not bind");
		} catch (OZCPException e) {
			assertEquals(10102007, e.getErrorCode());
			assertTrue(e.getMessage(), e.getMessage().contains("NOWHERE"));
		}
	}

	static String parameters(int type, String item, int itemType) throws Exception {
		FrameworkRequestParameterCM req = new FrameworkRequestParameterCM();
		req.setType(type);
		req.setItemName(item);
		req.setItemType(itemType);
		req.setCategoryName("/demo");
		FrameworkResponseParameter res = new FrameworkResponseParameter();
		client.send(req, res);
		StringBuilder sb = new StringBuilder();
		for (Parameter p : res.getParameters()) sb.append(p.name).append('=').append(p.value).append(p.frameworkURL == null ? "" : " " + p.frameworkURL).append(';');
		return sb.toString();
	}

	@Test
	public void defaultParametersAndInformation() throws Exception {
		assertEquals("minid=0;", parameters(381, "emp.odi", 10000));
		assertEquals("[FORM].title=staff;fx.q=v;staff.minid=0;", parameters(387, "staff.ozr", 20001));
		assertEquals("fx.q=v http://127.0.0.1/fx;", parameters(390, "staff.ozr", 20001));

		FrameworkRequestDataModuleCM req = request(381, 17);
		req.setCategoryId(0);
		FrameworkResponseDataModule res = new FrameworkResponseDataModule();
		client.send(req, res);
		assertEquals("minid", res.getParameters()[0].name);

		res = new FrameworkResponseDataModule();
		client.send(request(800, 17), res);
		assertEquals(VersionInfo.STREAMING, res.getDMVersion());

		req = request(389, 17);
		req.setItemName("staff.ozr");
		res = new FrameworkResponseDataModule();
		client.send(req, res);
		StringBuilder sb = new StringBuilder();
		for (OZDataSetInfo info : res.getDataInfo()) sb.append(info.getName()).append(' ').append(info.getKind()).append(' ')
				.append(info.getPositionState()).append(' ').append(info.getAction()).append(';');
		assertTrue(sb.toString(), sb.toString().matches("dept ODI false 1;emp ODI .*;rates FXData true 0;"));
	}

	@Test
	public void javaClientApi() throws Exception {
		Module module = new Module("127.0.0.1", home.port, "", "");
		StringBuilder sb = new StringBuilder();
		for (OZParameter p : module.getODIParameter("", "/demo/staff.ozr")) sb.append(p.getName()).append('=').append(p.getValue()).append(';');
		assertEquals("fx.q=v;staff.minid=0;", sb.toString());

		module.addODIParameter("staff", "minid", "2");
		ZipInputStream ozd = new ZipInputStream(module.getOZD("", "/demo/staff.ozr", null, false, null));
		sb = new StringBuilder();
		for (ZipEntry e = ozd.getNextEntry(); e != null; e = ozd.getNextEntry()) {
			String data = new String(ozd.readAllBytes(), "UTF-8");
			sb.append(e.getName()).append(data.contains("office") && !data.contains("lab") ? " bound" : "").append(';');
		}
		assertEquals("report0/staff.ozr;report0/data/staff.odd bound;ozd.properties;", sb.toString());
	}

	@Test
	public void repeatedBindFromTheCache() throws Exception {
		FrameworkRequestDataModuleCM req = request(380, 17, "minid", "1");
		req.setItemName("cached.odi");
		assertEquals("2,lab;3,office", rows(module(req), "dept"));
		File odi = new File(home.dir, "repository_files/demo/cached.odi");
		Files.write(odi.toPath(), new String(Files.readAllBytes(odi.toPath()), "UTF-8").replace("ORDER BY id", "ORDER BY id DESC").getBytes("UTF-8"));
		assertEquals("2,lab;3,office", rows(module(req), "dept"));
		req.setForceRefresh(true);
		assertEquals("3,office;2,lab", rows(module(req), "dept"));
	}
}
