package oz.framework.log;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.framework.cp.OZCPException;
import oz.framework.cp.client.TestClient;
import oz.framework.cp.message.FrameworkRequestLogExCM;
import oz.framework.cp.message.FrameworkRequestServerInfoCM;
import oz.server.OZServer;
import oz.server.TestHome;

/**
 * Mail on in the log settings: the bare server mails the errors it logs and, stopped as the Designer stops it
 * (OZServer.stopBSAServer in its JVM), its stop, to an SMTP listener of this test.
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

	@Test
	public void errorsAndTheStopAreMailed() throws Exception {
		startSmtp();
		home = new TestHome(folder.getRoot());
		Files.write(new File(home.dir, "config/log.properties").toPath(), ("Priority=INFO\nCONSOLE.Type=Stdout\n"
				+ "ROLLING_FILE.Type=RollingFile\nROLLING_FILE.File=%OZ_HOME%/logs/server.log\n"
				+ "Mail.active=true\nMail.SMTPServer=127.0.0.1\nMail.SMTPServerPort=" + smtp.getLocalPort()
				+ "\nMail.fromSend=ozserver@localhost\nMail.toSend=admin@localhost\nMail.SendRetryCount=1\n").getBytes());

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
