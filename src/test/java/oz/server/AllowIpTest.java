package oz.server;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.dm.meta.OZDataModuleImpl;
import oz.framework.cp.OZCPException;
import oz.framework.cp.client.TestClient;
import oz.framework.cp.message.repositoryex.OZRepositoryRequestGroup;
import oz.framework.cp.message.repositoryex.OZRepositoryRequestUser;
import oz.framework.cp.message.repositoryex.OZRepositoryResponseGroup;
import oz.framework.cp.message.repositoryex.OZRepositoryResponseUser;
import oz.framework.log.OZLogManager;
import oz.framework.mail.OZMailManager;
import oz.system2.LicenseChecker;
import oz.xml.ParserFactory;
import oz.xml.PropertiesLoader;

/**
 * The allow-IP of a user of the BUILTIN store, which MessageHandler.createSession checks outside the bare modes only:
 * the servlet is run behind its licence check in Jetty as WebServiceTest runs it, the protocol posted to it over HTTP.
 */
public class AllowIpTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	static Server jetty;

	@AfterClass
	public static void stop() throws Exception {
		if (jetty != null) jetty.stop();
	}

	/** asks as the user whether the user is an administrator */
	static boolean isAdmin(String url, String name, String password) throws OZCPException {
		OZRepositoryRequestUser request = new OZRepositoryRequestUser();
		request.setType(256);
		request.setuID(name);
		OZRepositoryResponseUser response = new OZRepositoryResponseUser();
		new TestClient(url, name, password).send(request, response);
		return response.isSuccessable();
	}

	static void addUser(TestClient admin, String name, String allowIp) throws OZCPException {
		OZRepositoryRequestGroup group = new OZRepositoryRequestGroup();
		group.setType(16);
		group.setuName(name);
		group.setPwd("pass1");
		group.setgID("/");
		group.setDesc("");
		admin.send(group, new OZRepositoryResponseGroup());
		OZRepositoryRequestUser user = new OZRepositoryRequestUser();
		user.setType(1280);
		user.setuID(name);
		user.setAllowip(allowIp);
		OZRepositoryResponseUser set = new OZRepositoryResponseUser();
		admin.send(user, set);
		assertTrue(set.isSuccessable());
	}

	@Test
	public void aUserIsServedOnlyFromAnAddressOfItsAllowIp() throws Exception {
		TestHome home = new TestHome(folder.getRoot());
		String dir = home.dir.getCanonicalPath();
		WebServiceTest.write(home, "conf/ozserver.properties", new String(Files.readAllBytes(new File(dir, "conf/ozserver.properties").toPath()), "UTF-8")
				.replace("path.oz.server.home=.", "path.oz.server.home=" + dir));
		WebServiceTest.write(home, "conf/repository.properties", "REPOSITORY_TYPE=BUILTIN\n");
		WebServiceTest.write(home, "config/db.properties", ""); // its file database lies in the working directory
		// OZServer.initializeResources up to the licence check, what a passing check sets, and on from there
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
		context.addServlet(new ServletHolder(new WebServiceTest.BehindTheCheck()), "/server/*");
		jetty.setHandler(context);
		jetty.start();
		String url = WebServiceTest.url = "http://127.0.0.1:" + jetty.getURI().getPort() + "/oz/server";
		WebServiceTest.text(WebServiceTest.post("", "application/x-www-form-urlencoded", "createaccount=true&oz_id=admin&oz_pass1=secret"));

		TestClient admin = new TestClient(url, "admin", "secret");
		assertTrue("the administrator, who has no allow-IP, is served", isAdmin(url, "admin", "secret"));
		addUser(admin, "near", "10.0.0.1;127.0.0.1-127.0.0.9");
		addUser(admin, "far", "10.0.0.1");
		assertFalse("served: not an administrator", isAdmin(url, "near", "pass1"));
		try {
			isAdmin(url, "far", "pass1");
			fail("refused");
		} catch (OZCPException e) {
			assertEquals(10605014, e.getErrorCode());
			assertEquals("IP does not allowed.", e.getMessage());
		}
	}
}
