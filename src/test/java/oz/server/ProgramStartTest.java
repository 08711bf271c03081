package oz.server;

import static org.junit.Assert.*;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The starts of the programs as the README gives them, each in an OZ home made of the shipped settings:
 * the banner, and the licensed starts (daemon, servlet, scheduler) that stop at the licence check.
 */
public class ProgramStartTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** an OZ home with the shipped settings (config/ and conf/) and no licence */
	public static File makeHome(File home) throws Exception {
		for (String dir : new String[] { "config", "conf" }) {
			File target = new File(home, dir);
			target.mkdirs();
			for (File f : new File(dir).listFiles()) {
				Files.copy(f.toPath(), new File(target, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return home;
	}

	/** runs a program of this build in the home and returns what it printed; it must end by itself */
	public static String run(File home, String... command) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path")));
		cmd.addAll(Arrays.asList(command));
		File out = new File(home, "out.txt");
		Process p = new ProcessBuilder(cmd).directory(home).redirectErrorStream(true).redirectOutput(out).start();
		assertTrue("the program ended", p.waitFor(60, TimeUnit.SECONDS));
		return new String(Files.readAllBytes(out.toPath()), "UTF-8");
	}

	@Test
	public void versionPrintsTheBanner() throws Exception {
		String out = run(folder.getRoot(), "oz.server.OZServer", "-v");
		assertTrue(out, out.contains("Main Version                    : " + OZServer.VERSION));
		assertTrue(out, out.contains("CPU Count          : " + Runtime.getRuntime().availableProcessors()));
		assertTrue(out, out.contains("OS Name            : " + System.getProperty("os.name")));
	}

	@Test
	public void daemonStopsAtTheLicence() throws Exception {
		File home = makeHome(folder.getRoot());
		String out = run(home, "oz.server.OZServer", "conf/ozserver.properties");
		assertTrue(out, out.contains("The OZ Log System is ready up"));
		assertTrue(out, out.contains("License is Fail : [13002001] License file not found"));
		assertFalse(out, out.contains("is listening on port"));
	}

	@Test
	public void schedulerStopsAtTheLicence() throws Exception {
		File home = makeHome(folder.getRoot());
		String out = run(home, "-Dpath.oz.scheduler.home=" + home.getPath(), "oz.scheduler.main.OZScheduler");
		assertTrue(out, out.contains("Check license"));
		assertTrue(out, out.contains("License file not found"));
		assertFalse(out, out.contains("Scheduler Server[Ver."));
	}

	@Test
	public void servletIsUnavailableWithoutALicence() throws Exception {
		File home = makeHome(folder.getRoot());
		Files.write(new File(home, "conf/ozserver.properties").toPath(), ("path.oz.server.home=" + home.getPath() + "\n").getBytes(),
				java.nio.file.StandardOpenOption.APPEND);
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
