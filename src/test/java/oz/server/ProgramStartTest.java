package oz.server;

import static org.junit.Assert.*;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The starts of the programs as the README gives them: the banner, and the licensed starts (daemon, servlet,
 * scheduler) that stop at the licence check.
 */
public class ProgramStartTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void versionPrintsTheBanner() throws Exception {
		String out = new TestHome(folder.getRoot()).run("oz.server.OZServer", "-v");
		assertTrue(out, out.contains("Main Version                    : " + OZServer.VERSION));
		assertTrue(out, out.contains("CPU Count          : " + Runtime.getRuntime().availableProcessors()));
		assertTrue(out, out.contains("OS Name            : " + System.getProperty("os.name")));
	}

	@Test
	public void daemonStopsAtTheLicence() throws Exception {
		String out = new TestHome(folder.getRoot()).run("oz.server.OZServer", "conf/ozserver.properties");
		assertTrue(out, out.contains("The OZ Log System is ready up"));
		assertTrue(out, out.contains("License is Fail : [13002001] License file not found"));
		assertFalse(out, out.contains("is listening on port"));
	}

	@Test
	public void schedulerStopsAtTheLicence() throws Exception {
		TestHome home = new TestHome(folder.getRoot());
		String out = home.run("-Dpath.oz.scheduler.home=" + home.dir.getPath(), "oz.scheduler.main.OZScheduler");
		assertTrue(out, out.contains("Check license"));
		assertTrue(out, out.contains("License file not found"));
		assertFalse(out, out.contains("Scheduler Server[Ver."));
	}

	@Test
	public void servletIsUnavailableWithoutALicence() throws Exception {
		File home = new TestHome(folder.getRoot()).dir;
		Files.write(new File(home, "conf/ozserver.properties").toPath(), ("path.oz.server.home=" + home.getPath() + "\n").getBytes(),
				StandardOpenOption.APPEND);
		Server jetty = new Server(0);
		WebAppContext context = new WebAppContext();
		context.setResourceBase(home.getPath());
		context.setContextPath("/oz");
		ServletHolder holder = new ServletHolder(OZServlet.class);
		holder.setInitParameter("OZSERVER_HOME", home.getPath());
		holder.setInitOrder(1);
		context.addServlet(holder, "/server/*");
		jetty.setHandler(context);
		jetty.start();
		try {
			int port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/oz/server/").openConnection();
			assertEquals(503, c.getResponseCode());
			assertFalse(holder.isAvailable());
		} finally {
			jetty.stop();
		}
	}
}
