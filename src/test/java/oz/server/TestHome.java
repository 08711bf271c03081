package oz.server;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test support: an OZ home made of the shipped settings (config/ and conf/, no licence), the programs of this
 * build run in it as the README starts them, and a bare server started there on a free port.
 */
public class TestHome {

	public final File dir;
	public Process server;
	public int port;

	public TestHome(File dir) throws IOException {
		this.dir = dir;
		for (String name : new String[] { "config", "conf" }) {
			File target = new File(dir, name);
			target.mkdirs();
			for (File f : new File(name).listFiles()) {
				Files.copy(f.toPath(), new File(target, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** starts a program of this build in the home; its output goes to the named file there */
	public Process start(String output, String... command) throws IOException {
		List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path")));
		cmd.addAll(Arrays.asList(command));
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, output)).start();
	}

	/** runs a program to its end and returns what it printed */
	public String run(String... command) throws Exception {
		Process p = start("run.txt", command);
		assertTrue("the program ended", p.waitFor(60, TimeUnit.SECONDS));
		return read("run.txt");
	}

	public String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
	}

	/** OZServer -DoBareStandAlone or -DoBareHttpServer on a free port, with its output in server.txt; returns the port */
	public int startBare(String mode) throws Exception {
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		server = start("server.txt", "oz.server.OZServer", mode, String.valueOf(port), "false");
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			try {
				new Socket("127.0.0.1", port).close();
				return port;
			} catch (IOException notYet) {
				assertTrue("the server runs", server.isAlive());
				Thread.sleep(200);
			}
		}
		fail("the server did not open port " + port);
		return port;
	}

	public void stop() {
		if (server != null) server.destroyForcibly();
	}
}
