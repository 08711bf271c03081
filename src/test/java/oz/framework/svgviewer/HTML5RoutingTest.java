package oz.framework.svgviewer;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.scheduler.main.TestScheduler;
import oz.server.TestHome;

/**
 * The HTML5/SVG viewer service of the bare HTTP server: its requests go to the schedulers its html5manager.properties
 * names (two real schedulers run behind their licence check in child processes, and one that does not run).
 */
public class HTML5RoutingTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	static TestHome home;
	static TestScheduler[] schedulers = new TestScheduler[2];
	static String url;

	@BeforeClass
	public static void start() throws Exception {
		for (int i = 0; i < schedulers.length; i++) {
			TestScheduler s = schedulers[i] = new TestScheduler(folder.newFolder("scheduler" + i), "ViewerType=applet");
			s.home.server = s.home.start("scheduler.txt", "oz.scheduler.main.TestScheduler", s.home.dir.getPath(), String.valueOf(s.port));
		}
		ServerSocket free = new ServerSocket(0);
		int dead = free.getLocalPort();
		free.close();
		home = new TestHome(folder.newFolder("server"));
		Files.write(new File(home.dir, "config/html5manager.properties").toPath(), ("a.html5manager_ip=127.0.0.1\na.html5manager_port="
				+ schedulers[0].port + "\nb.html5manager_ip=127.0.0.1\nb.html5manager_port=" + dead
				+ "\nc.html5manager_ip=127.0.0.1\nc.html5manager_port=" + schedulers[1].port + "\n").getBytes());
		Files.write(new File(home.dir, "config/html5managerhealthcheck.properties").toPath(),
				"healthcheck.active=true\nhealthcheck.interval=1\nhealthcheck.retry=1\nhealthcheck.timeout=1\n".getBytes());
		url = "http://127.0.0.1:" + home.startBare("-DoBareHttpServer") + "/";
		for (TestScheduler s : schedulers) waitFor(s.port);
	}

	static void waitFor(int port) throws Exception {
		for (long end = System.currentTimeMillis() + 60000;; Thread.sleep(200)) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (IOException notYet) {
				if (System.currentTimeMillis() > end) throw notYet;
			}
		}
	}

	@AfterClass
	public static void stop() {
		home.stop();
		for (TestScheduler s : schedulers) s.home.stop();
	}

	/** an HTML5 viewer request as the viewer posts it: the function in the query, the URL-encoded JSON as the body */
	static String post(String query, String json) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url + "?" + query).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
		try (OutputStream out = c.getOutputStream()) {
			out.write(URLEncoder.encode(json, "UTF-8").getBytes("UTF-8"));
		}
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	static String checkStatus(String token) throws IOException {
		return post("checkStatus&token=" + URLEncoder.encode(token, "UTF-8"), "{\"docinfo\":[{\"index\":0,\"init\":false,\"complete\":false}]}");
	}

	@Test
	public void framesGoRoundTheLiveSchedulersAndTheirKeysRouteTheFollowUps() throws Exception {
		String dead = checkStatus("1-1@SEP@b");
		for (long end = System.currentTimeMillis() + 30000; !dead.contains("Server is not alive.") && System.currentTimeMillis() < end; Thread.sleep(200)) {
			dead = checkStatus("1-1@SEP@b");
		}
		assertTrue("b fails its health check: " + dead, dead.contains("Server is not alive."));
		assertTrue(checkStatus("1-1@SEP@x").contains("No registered Scheduler."));

		Set<String> used = new HashSet<String>();
		for (int i = 0; i < 4; i++) {
			JSONObject frame = new JSONObject(post("newFrame", "{\"param\":[\"connection.reportname\",\"/demo/r" + i + ".ozr\"]}"));
			assertEquals(frame.toString(), 0, frame.getInt("errcode"));
			String token = frame.getString("token");
			String alias = token.substring(token.indexOf("@SEP@") + 5);
			assertTrue(token, alias.equals("a") || alias.equals("c"));
			used.add(alias);

			String status = checkStatus(token);
			for (long end = System.currentTimeMillis() + 30000; !status.contains("r" + i + ".ozr") && System.currentTimeMillis() < end; Thread.sleep(200)) {
				status = checkStatus(token);
			}
			assertTrue(status, status.contains("\"reportname\":\"\\/demo\\/r" + i + ".ozr\""));
			String elsewhere = token.substring(0, token.length() - 1) + (alias.equals("a") ? "c" : "a");
			assertTrue("the other scheduler has no such frame", checkStatus(elsewhere).contains("Directory not found"));
		}
		assertEquals("both live schedulers take frames", 2, used.size());
	}
}
