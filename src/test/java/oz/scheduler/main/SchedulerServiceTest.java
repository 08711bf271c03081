package oz.scheduler.main;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.framework.api.Scheduler;
import oz.framework.log.OZLogManager;
import oz.framework.log.RecentLogData;
import oz.scheduler.DirectExportResult;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.TaskResult;
import oz.scheduler.cp.client.SCHDTCPChannel;
import oz.scheduler.cp.message.OZSCHDRequestAbstract;
import oz.scheduler.cp.message.OZSCHDRequestControl;
import oz.scheduler.cp.message.OZSCHDRequestLog;
import oz.scheduler.cp.message.OZSCHDResponseAbstract;
import oz.scheduler.cp.message.OZSCHDResponseControl;
import oz.scheduler.cp.message.OZSCHDResponseLog;
import oz.scheduler.thread.PeriodicCheckThread;
import oz.server.TestHome;
import oz.util.SortProperties;
import oz.version.OZSCHEDULERVER;

/**
 * The scheduler's services on demand (export, print, direct export), its configuration, logs and control messages,
 * and the result mail, against its daemon run behind the licence (TestScheduler).
 */
public class SchedulerServiceTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	static TestScheduler s;
	static Scheduler api;
	static final ServerInfo owner = TestScheduler.owner();
	static ServerSocket smtp;

	@BeforeClass
	public static void start() throws Exception {
		smtp = new ServerSocket(0);
		s = new TestScheduler(folder.getRoot(), "SMTPServer=127.0.0.1", "SMTPServerPort=" + smtp.getLocalPort(), "MailFrom=scheduler@localhost");
		s.start();
		api = new Scheduler("127.0.0.1", s.port);
	}

	@AfterClass
	public static void stop() throws Exception {
		PeriodicCheckThread.destroyProcesses();
		smtp.close();
	}

	static SortProperties props(String... kv) {
		SortProperties p = new SortProperties();
		for (int i = 0; i < kv.length; i += 2) p.setProperty(kv[i], kv[i + 1]);
		return p;
	}

	static OZSCHDResponseAbstract send(OZSCHDRequestAbstract request) throws Exception {
		SCHDTCPChannel channel = new SCHDTCPChannel("127.0.0.1", s.port);
		Socket socket = channel.connect();
		channel.sendMessage(socket, request);
		return channel.receiveMessage(socket);
	}

	static final SortProperties now = props("cfg.type", "new", "launch_type", "immediately");

	/** Export, print and direct export (result, byte arrays, files) on demand through the viewer */
	@Test(timeout = 120000)
	public void exportAndPrintOnDemand() throws Exception {
		SortProperties export = props("connection.reportname", "/sales/monthly.ozr", "connection.pcount", "1", "connection.args1", "year=2024",
				"export.format", "pdf", "pdf.filename", "/ondemand/monthly.pdf");
		assertTrue(api.export(owner, now, export));
		assertTrue(new File(PropertiesManager.getRepositoryRootDir(), "ondemand/monthly.pdf").isFile());
		File program = s.file("noisy.sh");
		Files.write(program.toPath(), "#!/bin/sh\nhead -c 300000 /dev/zero | tr '\\0' x >&2\n".getBytes());
		program.setExecutable(true);
		export.setProperty("scheduler.externalprogram", program.getPath());
		assertTrue("an external program that writes much to its error output", api.export(owner, now, export));
		export.remove("scheduler.externalprogram");
		assertTrue(api.print(owner, now, export));
		export.setProperty("pdf.filename", "/ondemand/made.pdf");
		assertTrue(api.makePDF(owner, props("cfg.type", "new", "launch_type", "immediately", "task_type", "SDM"), export));
		assertTrue(new File(PropertiesManager.getRepositoryRootDir(), "ondemand/made.pdf").isFile());

		export.setProperty("pdf.filename", "direct.pdf");
		DirectExportResult r = api.directExport(owner, now, export);
		assertTrue(r.errorMsg, r.isSuccessful);
		assertEquals(new File(PropertiesManager.getRepositoryRootDir(), "direct.pdf").getPath(), r.exportFileList[0]);
		assertTrue(api.directPrint(owner, now, export).isSuccessful);

		Hashtable bytes = api.directExportByteArray(owner, now, export);
		assertTrue(new String((byte[]) bytes.get("direct.pdf"), "UTF-8").contains("connection.args1=year=2024"));
		Hashtable files = api.directExportFiles(owner, now, export, s.file("client").getPath());
		assertTrue(files.toString(), new File(String.valueOf(files.get("direct.pdf")), "direct.pdf").isFile());
	}

	/** Configuration read and changed; log settings; versions, thread dump, UDE classes */
	@Test
	public void configurationLogsAndControl() throws Exception {
		assertEquals("Applet", api.getConfiguration(owner).getProperty("ViewType"));
		SortProperties config = api.getConfiguration(owner);
		config.setProperty("ViewerTimeout", "7");
		api.modifyConfiguration(owner, config);
		assertEquals(7, PropertiesManager.getViewerTimeout());
		assertTrue(new String(Files.readAllBytes(s.file("conf/scheduler_server.properties").toPath())).contains("ViewerTimeout=7"));

		assertEquals("REQ,EXE,END", log(35, null, 0, 0, null).getProperty().getProperty("MONITOR.point"));

		OZSCHDRequestControl control = new OZSCHDRequestControl();
		control.setServerInfo(owner);
		control.setProperty(new SortProperties());
		control.setExportProperty(new SortProperties());
		control.setType(80);
		assertNotNull(((OZSCHDResponseControl) send(control)).getSchedulerVersions());
		control.setType(85);
		send(control);
		control.setType(86);
		send(control);
	}

	static OZSCHDResponseLog log(int type, String file, long time, int offset, SortProperties settings) throws Exception {
		OZSCHDRequestLog log = new OZSCHDRequestLog();
		log.setServerInfo(owner);
		log.setType(type);
		log.setProperty(settings);
		log.setFileName(file);
		log.setMonFileName(file);
		log.setLastSentTime(time);
		log.setOffset(offset);
		log.setMonLastSentTime(time);
		log.setMonOffset(offset);
		return (OZSCHDResponseLog) send(log);
	}

	/** Log settings changed (36); the log and monitor-log files listed (42/43), fetched (37/44) and their new lines (45/46) */
	@Test
	public void logAndMonitorFiles() throws Exception {
		SortProperties settings = log(35, null, 0, 0, null).getProperty();
		settings.setProperty("ROLLING_FILE.MaxHistory", "5000");
		log(36, null, 0, 0, settings);
		assertEquals("at most 1000", "1000", log(35, null, 0, 0, null).getProperty().getProperty("ROLLING_FILE.MaxHistory"));
		settings.setProperty("ROLLING_FILE.MaxBackupIndex", "many");
		try {
			log(36, null, 0, 0, settings);
			fail("a MaxBackupIndex that is no number is refused");
		} catch (SchedulerException expected) {
		}

		OZLogManager.getLogger("scheduler_monitor").info("REQ monthly");
		assertArrayEquals(new String[] { "OZSchedulerMainLog.log" }, log(42, null, 0, 0, null).getLogList());
		assertTrue(log(85, null, 0, 0, null).getThreadDump().contains("QueueDispatchThread"));
		assertArrayEquals(new String[] { "OZSchedulerMonitorLog.log" }, log(43, null, 0, 0, null).getMonLogList());
		String main = new String(log(37, "OZSchedulerMainLog.log", 0, 0, null).getLogFile(), "UTF-8");
		assertTrue(main, main.contains("Contents in Configuration Properties"));
		assertTrue(new String(log(44, "OZSchedulerMonitorLog.log", 0, 0, null).getMonLogFile(), "UTF-8").contains("REQ monthly"));

		RecentLogData start = log(45, null, -1, -1, null).getRecentLogData();
		RecentLogData monitorStart = log(46, null, -1, -1, null).getMonRecentLogData();
		OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".OZScheduler").info("a line after the start");
		OZLogManager.getLogger("scheduler_monitor").info("END monthly");
		String recent = new String(log(45, null, start.getLastSentTime(), start.getOffset(), null).getRecentLogData().getByteArray(), "UTF-8");
		assertTrue(recent, recent.contains("a line after the start") && !recent.contains("Contents in Configuration Properties"));
		recent = new String(log(46, null, monitorStart.getLastSentTime(), monitorStart.getOffset(), null).getMonRecentLogData().getByteArray(), "UTF-8");
		assertTrue(recent, recent.contains("END monthly") && !recent.contains("REQ monthly"));
	}

	/** The cleaners, started by the settings, remove the published and temporary files older than those settings */
	@Test
	public void cleanersRemoveOldFiles() throws Exception {
		long hour = 3600000L, now = System.currentTimeMillis();
		File published = new File(PropertiesManager.getRepositoryRootDir(), "old/monthly.pdf");
		File fresh = new File(PropertiesManager.getRepositoryRootDir(), "old/weekly.pdf");
		File work = new File(PropertiesManager.getTempRepositoryDir(), "task1/page.data");
		File current = new File(PropertiesManager.getTempRepositoryDir(), "task2/page.data");
		for (File f : new File[] { published, fresh, work, current }) {
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), new byte[1]);
		}
		published.setLastModified(now - 2 * hour);
		fresh.setLastModified(now - hour / 2);
		work.setLastModified(now - 25 * hour);
		work.getParentFile().setLastModified(now - 25 * hour);
		current.setLastModified(now - 23 * hour);
		SortProperties config = api.getConfiguration(owner);
		config.setProperty("RepositoryFileDeleteTime", "1");
		config.setProperty("TempRepositoryFileDeleteDay", "1");
		api.modifyConfiguration(owner, config);
		for (int i = 0; i < 50 && (published.exists() || work.getParentFile().exists()); i++) Thread.sleep(100);
		assertFalse("older than 1 hour", published.exists());
		assertFalse("older than 1 day, with its emptied folder", work.getParentFile().exists());
		assertTrue(fresh.exists());
		assertTrue(current.exists());
	}

	/** A task whose output goes by mail sends it, with the output attached, to the SMTP server */
	@Test
	public void resultGoesByMail() throws Exception {
		String id = api.createTask(owner, props("cfg.type", "new", "launch_type", "immediately", "mail_check", "check", "mail_recipient_to",
				"boss@localhost", "mail_subject", "Monthly sales"), props("connection.reportname", "/sales/monthly.ozr", "export.format", "pdf",
						"pdf.filename", "mailed.pdf", "pdf.mailattach", "true"));
		smtp.setSoTimeout(30000);
		StringBuilder mail = new StringBuilder();
		try (Socket c = smtp.accept()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
			PrintWriter out = new PrintWriter(c.getOutputStream(), true);
			out.print("220 localhost\r\n");
			out.flush();
			for (String line; (line = in.readLine()) != null;) {
				mail.append(line).append('\n');
				String cmd = line.toUpperCase();
				if (cmd.startsWith("DATA")) {
					out.print("354 go on\r\n");
					out.flush();
					while (!(line = in.readLine()).equals(".")) mail.append(line).append('\n');
					out.print("250 queued\r\n");
				} else if (cmd.startsWith("QUIT")) {
					out.print("221 bye\r\n");
					out.flush();
					break;
				} else {
					out.print("250 ok\r\n");
				}
				out.flush();
			}
		}
		assertTrue(mail.toString(), mail.indexOf("RCPT TO:<boss@localhost>") >= 0);
		assertTrue(mail.toString(), mail.indexOf("Subject: Monthly sales") >= 0);
		assertTrue(mail.toString(), mail.indexOf("filename=mailed.pdf") >= 0);
		for (int i = 0; i < 50 && api.getTaskResult(owner, id, "", "").length == 0; i++) Thread.sleep(200);
		TaskResult r = api.getTaskResult(owner, id, "", "")[0];
		assertEquals("true", r.isSuccessful);
	}

	/** OZScheduler -k port stops a running scheduler (message 100); a user whom the OZ server does not log in may not */
	@Test
	public void killStopsTheScheduler() throws Exception {
		TestScheduler other = new TestScheduler(folder.newFolder());
		Process p = other.home.start("scheduler.txt", "oz.scheduler.main.TestScheduler", other.home.dir.getPath(), String.valueOf(other.port));
		for (int i = 0; i < 300 && !other.home.read("scheduler.txt").contains("Scheduler runs on port"); i++) Thread.sleep(100);
		assertTrue(new Scheduler("127.0.0.1", other.port).ping());
		TestHome server = new TestHome(folder.newFolder());
		ServerInfo wrong = TestScheduler.owner();
		wrong.setURL("http://127.0.0.1:" + server.startBare("-DoBareHttpServer") + "/");
		wrong.setPWD("wrong");
		try {
			new Scheduler("127.0.0.1", other.port).stop(wrong, true);
			fail("stopped by a user the OZ server refuses");
		} catch (SchedulerException e) {
		} finally {
			server.stop();
		}
		assertTrue(new Scheduler("127.0.0.1", other.port).ping());
		other.home.run("oz.scheduler.main.OZScheduler", "-k", String.valueOf(other.port));
		assertTrue("the scheduler ended", p.waitFor(30, TimeUnit.SECONDS));
		assertTrue(other.home.read("scheduler.txt"), other.home.read("scheduler.txt").contains("Scheduler server is forcibly terminated"));
	}
}
