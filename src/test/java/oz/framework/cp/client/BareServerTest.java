package oz.framework.cp.client;

import static org.junit.Assert.*;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.framework.cp.OZCPException;
import oz.framework.cp.message.FrameworkRequestServerInfoCM;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.repositoryex.adapter.Cryptography;
import oz.framework.repositoryex.adapter.local.OZLocalRepositoryAdapter;
import oz.server.OZServer;
import oz.server.TestHome;
import oz.server.monitor.MemoryStatus;
import oz.server.monitor.Versions;
import oz.util.OZAttributeList;

/** The bare TCP and HTTP servers answering the project's own client, and OZServer -k. */
public class BareServerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private TestHome home;

	@Before
	public void makeHome() throws Exception {
		home = new TestHome(folder.getRoot());
	}

	@After
	public void stopServer() {
		home.stop();
	}

	@Test
	public void tcpServerAnswersServerInformation() throws Exception {
		TestClient client = new TestClient(home.startBare("-DoBareStandAlone"), "", "");

		client.ask(new FrameworkRequestServerInfoCM(), 424).close();

		Versions versions = new Versions();
		versions.read(client.ask(new FrameworkRequestServerInfoCM(), 411));
		assertEquals(OZServer.VERSION, versions.getVersion("OZ Server"));

		MemoryStatus memory = new MemoryStatus();
		memory.read(client.ask(new FrameworkRequestServerInfoCM(), 413));
		assertTrue(memory.getTotalMemory() > 0 && memory.getFreeMemory() <= memory.getTotalMemory());

		OZAttributeList properties = new OZAttributeList();
		properties.read(client.ask(new FrameworkRequestServerInfoCM(), 432));
		assertEquals(System.getProperty("java.version"), properties.getValue("java.version"));
	}

	@Test
	public void requestClassOutsideTheListIsRefused() throws Exception {
		TestClient client = new TestClient(home.startBare("-DoBareStandAlone"), "", "");
		OZCPRequestAbstract request = new FrameworkRequestServerInfoCM();
		request.setClassName("oz.framework.cp.message.FrameworkRequestUnknown");
		try {
			client.ask(request, 424);
			fail("a class that the .cmd list does not hold");
		} catch (OZCPException e) {
			assertEquals(13001004, e.getErrorCode());
		}
	}

	@Test
	public void httpServerAnswersTheStatusPageAndTheProtocol() throws Exception {
		String url = "http://127.0.0.1:" + home.startBare("-DoBareHttpServer") + "/";
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, page.getResponseCode());
		String html = new String(page.getInputStream().readAllBytes(), "UTF-8");
		assertTrue(html, html.contains("OZ Server Infomation"));

		Versions versions = new Versions();
		versions.read(new TestClient(url, "", "").ask(new FrameworkRequestServerInfoCM(), 411));
		assertEquals(OZServer.VERSION, versions.getVersion("OZ Server"));
	}

	@Test
	public void stopIsForTheAdministratorOnly() throws Exception {
		OZLocalRepositoryAdapter.PASS_FILE = new File(home.dir, "conf/repository.pass").getPath();
		assertTrue(OZLocalRepositoryAdapter.savePassword("admin", new Cryptography().encrypt("secret")));
		int port = home.startBare("-DoBareStandAlone");

		Files.write(new File(home.dir, "stop.properties").toPath(), ("path.oz.server.home=.\nserver.portnumber=" + port
				+ "\npath.log.properties.file=%OZ_HOME%/config/log.properties\n").getBytes());
		String out = home.run("oz.server.OZServer", "-k", "stop.properties");
		assertTrue(out, out.contains("Only Admin can stop Server"));
		assertTrue(home.server.isAlive());

		new TestClient(port, "admin", "secret").stop(true);
		assertTrue("the server exits", home.server.waitFor(30, TimeUnit.SECONDS));
	}
}
