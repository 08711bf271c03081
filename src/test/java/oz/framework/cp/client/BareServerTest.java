package oz.framework.cp.client;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.Environment;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.message.FrameworkRequestServerInfoCM;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.repositoryex.adapter.Cryptography;
import oz.framework.repositoryex.adapter.local.OZLocalRepositoryAdapter;
import oz.server.OZServer;
import oz.server.ProgramStartTest;
import oz.server.monitor.MemoryStatus;
import oz.server.monitor.Versions;
import oz.util.OZAttributeList;

/**
 * The bare TCP and HTTP servers (OZServer -DoBareStandAlone / -DoBareHttpServer) started on a free port in an
 * OZ home of the shipped settings, answering the project's own client, and OZServer -k.
 */
public class BareServerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Process server;

	@After
	public void stopServer() {
		if (server != null) server.destroyForcibly();
	}

	private int start(String mode) throws Exception {
		File home = ProgramStartTest.makeHome(folder.getRoot());
		int port;
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		server = new ProcessBuilder(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "oz.server.OZServer", mode, String.valueOf(port), "false"))
				.directory(home).redirectErrorStream(true).redirectOutput(new File(home, "out.txt")).start();
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			try {
				new Socket("127.0.0.1", port).close();
				return port;
			} catch (java.io.IOException notYet) {
				assertTrue("the server runs", server.isAlive());
				Thread.sleep(200);
			}
		}
		fail("the server did not open port " + port);
		return port;
	}

	/** the client of the stop request, also sending any request and reading its answer after the response class name */
	private static class Client extends OZFrameworkMainServiceAPI {
		Client(int port, String user, String password) {
			super("127.0.0.1", port, user, password, false);
		}

		Client(String url) {
			super(url, "", "", false);
		}

		OZDataInputStream ask(OZCPRequestAbstract request, int type) throws OZCPException, java.io.IOException {
			request.setType(type);
			OZDataInputStream in = sendRaw(request);
			new Environment().read(in);
			assertEquals(type, in.readInt());
			return in;
		}
	}

	@Test
	public void tcpServerAnswersServerInformation() throws Exception {
		Client client = new Client(start("-DoBareStandAlone"), "", "");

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
		Client client = new Client(start("-DoBareStandAlone"), "", "");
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
		int port = start("-DoBareHttpServer");
		HttpURLConnection page = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
		assertEquals(200, page.getResponseCode());
		InputStream in = page.getInputStream();
		String html = new String(in.readAllBytes(), "UTF-8");
		assertTrue(html, html.contains("OZ Server Infomation"));

		Versions versions = new Versions();
		versions.read(new Client("http://127.0.0.1:" + port + "/").ask(new FrameworkRequestServerInfoCM(), 411));
		assertEquals(OZServer.VERSION, versions.getVersion("OZ Server"));
	}

	@Test
	public void stopIsForTheAdministratorOnly() throws Exception {
		File home = ProgramStartTest.makeHome(folder.getRoot());
		OZLocalRepositoryAdapter.PASS_FILE = new File(home, "conf/repository.pass").getPath();
		assertTrue(OZLocalRepositoryAdapter.savePassword("admin", new Cryptography().encrypt("secret")));
		int port = start("-DoBareStandAlone");

		Files.write(new File(home, "stop.properties").toPath(), ("path.oz.server.home=.\nserver.portnumber=" + port
				+ "\npath.log.properties.file=%OZ_HOME%/config/log.properties\n").getBytes());
		String out = ProgramStartTest.run(home, "oz.server.OZServer", "-k", "stop.properties");
		assertTrue(out, out.contains("Only Admin can stop Server"));
		assertTrue(server.isAlive());

		new Client(port, "admin", "secret").stop(true);
		assertTrue("the server exits", server.waitFor(30, TimeUnit.SECONDS));
	}
}
