package oz.dm.meta;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.hsqldb.server.Server;

import oz.dm.Parameter;
import oz.dm.convert.ConvertI2HC;
import oz.dm.hc.HCAbstractDataSet;
import oz.dm.hc.HCField;
import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataSetGrp;
import oz.framework.cp.client.TestClient;
import oz.framework.cp.message.FrameworkRequestDataModuleCM;
import oz.framework.cp.message.FrameworkResponseDataModule;
import oz.server.TestHome;

/**
 * Test support for the data-module jobs: an HSQLDB server in the test's JVM whose database the bare server
 * reaches through the pool "test" (config/dbconfig.xml and config/db.properties of the home), ODIs put in
 * the home's NONE repository, and the text of a data module the bare server binds.
 */
public class DataModuleHome {

	public final TestHome home;
	public final String url;
	private final Server database = new Server();

	/** the home's database, made of the statements */
	public DataModuleHome(TestHome home, String... sql) throws Exception {
		this.home = home;
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		database.setLogWriter(null);
		database.setSilent(true);
		database.setDatabaseName(0, "test");
		database.setDatabasePath(0, "mem:test" + port);
		database.setPort(port);
		database.start();
		url = "jdbc:hsqldb:hsql://127.0.0.1:" + port + "/test";
		execute(sql);
		write("config/dbconfig.xml", "<DBCONFIG><VENDOR NAME=\"HSQLDB\"><DRIVER><JAVA>org.hsqldb.jdbcDriver</JAVA></DRIVER>"
				+ "<URL><JAVA>{url}</JAVA></URL><ITEMS><ITEM KEY=\"url\"/></ITEMS></VENDOR></DBCONFIG>");
		write("config/db.properties", "test.vendor=hsqldb\ntest.url=" + url + "\ntest.user=SA\ntest.password=\n");
	}

	public void execute(String... sql) throws Exception {
		try (Connection c = DriverManager.getConnection(url, "SA", ""); Statement s = c.createStatement()) {
			for (String q : sql) s.execute(q);
		}
	}

	/** the rows of the query, "a,b;c,d" */
	public String query(String sql) throws Exception {
		StringBuilder text = new StringBuilder();
		try (Connection c = DriverManager.getConnection(url, "SA", ""); ResultSet rs = c.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				if (text.length() > 0) text.append(';');
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) text.append(i > 1 ? "," : "").append(rs.getString(i));
			}
		}
		return text.toString();
	}

	public void write(String path, String content) throws IOException {
		File file = new File(home.dir, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
	}

	/** an ODI in the repository: category/item holding the data module's XML */
	public void putOdi(String categoryItem, String dataModule) throws IOException {
		write("repository_files/" + categoryItem, "<OZDATAINFO>" + dataModule + "</OZDATAINFO>");
	}

	/** the module the server binds from the ODI (380) with the parameters "name=value" */
	public static IDataModule bind(TestClient client, String category, String item, String... params) throws Exception {
		FrameworkRequestDataModuleCM request = new FrameworkRequestDataModuleCM();
		request.setType(380);
		request.setItemName(item);
		request.setCategoryName(category);
		request.setParameters(parameters(params));
		request.setDmType(1);
		request.setCachedDMType(1);
		request.setFetchMode(17);
		request.setInvalidDataSetList(new String[0]);
		FrameworkResponseDataModule response = new FrameworkResponseDataModule();
		client.send(request, response);
		return response.getDataModule();
	}

	public static Parameter[] parameters(String... params) {
		Parameter[] list = new Parameter[params.length];
		for (int i = 0; i < params.length; i++) {
			int eq = params[i].indexOf('=');
			list[i] = new Parameter(params[i].substring(0, eq), params[i].substring(eq + 1));
		}
		return list;
	}

	/** the module's bound sets as text: "SET:a,b;c,d" per set, the sets joined by " | " */
	public static String text(IDataModule module) throws IOException {
		StringBuilder text = new StringBuilder();
		ConvertI2HC convert = new ConvertI2HC();
		for (int g = 0; g < module.GetDataSetGrpCount(); g++) {
			IDataSetGrp grp = module.GetDataSetGrp(g);
			if (grp.GetHidden()) continue;
			if (text.length() > 0) text.append(" | ");
			text.append(grp.GetName()).append(':');
			boolean first = true;
			for (int s = 0; s < grp.GetDataSetCount(); s++) {
				HCAbstractDataSet set = convert.Transe(grp.GetDataSet(s), module, grp.GetName());
				set.first();
				while (set.next()) {
					if (!first) text.append(';');
					first = false;
					HCField[] fields = set.getFields();
					for (int f = 0; f < fields.length; f++) text.append(f > 0 ? "," : "").append(fields[f].isNull() ? "null" : fields[f].getString());
				}
			}
		}
		return text.toString();
	}
}
