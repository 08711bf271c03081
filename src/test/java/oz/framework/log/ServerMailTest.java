package oz.framework.log;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.framework.cp.OZCPException;
import oz.framework.cp.client.TestClient;
import oz.framework.cp.message.FrameworkRequestLogExCM;
import oz.framework.cp.message.FrameworkRequestServerInfoCM;
import oz.dm.meta.OZDataModuleImpl;
import oz.framework.mail.OZMailManager;
import oz.server.OZServer;
import oz.server.OZServlet;
import oz.server.PathProperties;
import oz.server.ResourceManager;
import oz.server.TestHome;
import oz.system2.LicenseChecker;
import oz.xml.ParserFactory;
import oz.xml.PropertiesLoader;

/**
 * Mail on in the log settings: the bare server mails the errors it logs and, stopped as the Designer stops it
 * (OZServer.stopBSAServer in its JVM), its stop, to an SMTP listener of this test; the servlet, run behind its
 * licence check as in oz.server.WebServiceTest, mails its start and its stop.
 */
public class ServerMailTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final BlockingQueue<String> mails = new LinkedBlockingQueue<String>();
	private ServerSocket smtp;
	private TestHome home;
	private Process designer;

	/** The Designer's way: the bare HTTP server in its own JVM, stopped by stopBSAServer when a line comes on stdin. */
	public static class Designer {
		public static void main(String[] args) throws Throwable {
			OZServer.main(new String[] { "-DoBareHttpServer", args[0], "false", args[1] });
			System.in.read();
			OZServer.stopBSAServer();
			Thread.sleep(30000); // the mail goes out in its own thread
		}
	}

	@After
	public void stop() throws IOException {
		if (designer != null) designer.destroyForcibly();
		if (smtp != null) smtp.close();
	}

	/** a minimal SMTP server: accepts every command and keeps the DATA of each mail */
	private void startSmtp() throws IOException {
		smtp = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		Thread listener = new Thread() {
			public void run() {
				try {
					while (true) {
						Socket socket = smtp.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
						OutputStream out = socket.getOutputStream();
						out.write("220 localhost\r\n".getBytes());
						String line;
						while ((line = in.readLine()) != null) {
							if (line.equalsIgnoreCase("DATA")) {
								out.write("354 go on\r\n".getBytes());
								StringBuilder data = new StringBuilder();
								while (!(line = in.readLine()).equals(".")) {
									data.append(line).append('\n');
								}
								mails.add(data.toString());
							} else if (line.equalsIgnoreCase("QUIT")) {
								out.write("221 bye\r\n".getBytes());
								break;
							}
							out.write("250 OK\r\n".getBytes());
						}
						socket.close();
					}
				} catch (IOException closed) {
					// the test ends
				}
			}
		};
		listener.setDaemon(true);
		listener.start();
	}

	private String nextMail() throws InterruptedException {
		String mail = mails.poll(30, TimeUnit.SECONDS);
		assertNotNull("a mail arrives", mail);
		return mail;
	}

	private void writeLogSettings() throws IOException {
		Files.write(new File(home.dir, "config/log.properties").toPath(), ("Priority=INFO\nCONSOLE.Type=Stdout\n"
				+ "ROLLING_FILE.Type=RollingFile\nROLLING_FILE.File=%OZ_HOME%/logs/server.log\n"
				+ "Mail.active=true\nMail.SMTPServer=127.0.0.1\nMail.SMTPServerPort=" + smtp.getLocalPort()
				+ "\nMail.fromSend=ozserver@localhost\nMail.toSend=admin@localhost\nMail.SendRetryCount=1\n").getBytes());
	}

	private static void setServletStatic(String name, Object value) throws Exception {
		Field field = OZServlet.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * OZServlet's start behind its licence check: this JVM plays its first instance's start (initializeServer's steps
	 * before the check, fetchRecentLogs among them; what a passing check sets; the resources and frameworks), then
	 * Jetty inits the servlet, whose init goes on after that start (startServer counts it as a further instance).
	 */
	@Test
	public void theServletMailsItsStartAndStop() throws Exception {
		startSmtp();
		home = new TestHome(folder.getRoot());
		writeLogSettings();
		String dir = home.dir.getCanonicalPath();
		File conf = new File(dir, "conf/ozserver.properties");
		Files.write(conf.toPath(), new String(Files.readAllBytes(conf.toPath()), "UTF-8")
				.replace("path.oz.server.home=.", "path.oz.server.home=" + dir).getBytes("UTF-8"));
		Files.write(new File(dir, "config/db.properties").toPath(), new byte[0]); // no pools: this JVM runs outside the home
		Files.write(new File(dir, "conf/repository.properties").toPath(),
				"REPOSITORY_TYPE=NONE\nREPOSITORY_FILE_PATH=%OZ_HOME%/repository_files/\n".getBytes());

		System.setProperty(PathProperties.KEY_CONFIG_FILE, conf.getPath());
		OZDataModuleImpl.fromDesigner = false;
		PathProperties props = new PathProperties(null, null);
		new OZMailManager(props.getOZMailManagerConfigFileName());
		new OZLogManager(props.getLogConfigureFileName());
		Method fetch = OZServlet.class.getDeclaredMethod("fetchRecentLogs");
		fetch.setAccessible(true);
		fetch.invoke(null);
		ParserFactory.setProperties(PropertiesLoader.load(props.getXMLConfigureFileName()));
		ResourceManager.setLicenseType(0, "");
		LicenseChecker.checked = true;
		ResourceManager resources = new ResourceManager();
		resources.initialize();
		resources.loadingFramework();
		setServletStatic("resourceManager", resources);
		setServletStatic("instanceCount", 1);

		Server jetty = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		ServletHolder holder = new ServletHolder(new OZServlet());
		holder.setInitOrder(0);
		context.addServlet(holder, "/server/*");
		jetty.setHandler(context);
		try {
			jetty.start();
			String mail = nextMail();
			assertTrue(mail, mail.contains(": OZ Server Start") && mail.contains("To: admin@localhost"));
		} finally {
			jetty.stop();
		}
		String mail = nextMail();
		assertTrue(mail, mail.contains(": OZ Server Stop") && mail.contains("filename=server.log"));
	}

	@Test
	public void errorsAndTheStopAreMailed() throws Exception {
		startSmtp();
		home = new TestHome(folder.getRoot());
		writeLogSettings();

		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		designer = home.start("server.txt", Designer.class.getName(), String.valueOf(port), folder.newFolder("temp").getPath());
		TestClient client = new TestClient("http://127.0.0.1:" + port + "/", "", "");
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try {
				client.ask(new FrameworkRequestServerInfoCM(), 424).close();
				break;
			} catch (OZCPException notYet) {
				assertTrue(home.read("server.txt"), designer.isAlive() && System.currentTimeMillis() < end);
				Thread.sleep(200);
			}
		}

		FrameworkRequestLogExCM request = new FrameworkRequestLogExCM();
		request.setFileName("nothing.log");
		try {
			client.ask(request, 1301);
			fail("not a log file");
		} catch (OZCPException expected) {
		}
		String mail = nextMail();
		assertTrue("the error, not the request before it: " + mail, mail.contains("Subject: Requested file is not log file. - nothing.log"));
		assertTrue(mail, mail.contains("To: admin@localhost") && mail.contains("filename=server.log"));

		designer.getOutputStream().write('\n');
		designer.getOutputStream().flush();
		mail = nextMail();
		assertTrue(mail, mail.contains(": OZ Server BareServer is Stoped"));
	}
}
