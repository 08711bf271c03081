package oz.scheduler.main;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import oz.scheduler.ServerInfo;
import oz.scheduler.cp.ClientManager;
import oz.scheduler.cp.OZHandlerManage;
import oz.scheduler.cp.SchedulerTCPDaemon;
import oz.scheduler.thread.PeriodicCheckThread;
import oz.scheduler.thread.QueueDispatchThread;
import oz.scheduler.thread.TaskQueue;
import oz.server.TestHome;

/**
 * Test support: the OZ Scheduler run behind its licence check. OZScheduler.startScheduler loads its settings
 * (PropertiesManager.initialize), checks the licence (which always fails here) and then starts its daemon and
 * threads. This class does in its own JVM what initialize loads before the check (the same private steps, reached
 * by reflection, over a home made of the shipped conf/ files) and what startScheduler does after it; it never
 * calls the check. main(home) does the same in a child process (for OZScheduler -k, which ends the JVM).
 */
public class TestScheduler {

	public final TestHome home;
	public final int port;

	/** A home of the shipped settings, a free SchedulerPort and the given scheduler_server.properties lines */
	public TestScheduler(File dir, String... settings) throws IOException {
		this(new TestHome(dir), settings);
	}

	/** the same in a home made already */
	public TestScheduler(TestHome home, String... settings) throws IOException {
		this.home = home;
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		append("conf/ozscheduler.properties", "SchedulerPort=" + port);
		append("conf/scheduler_server.properties", settings);
	}

	public void append(String file, String... lines) throws IOException {
		StringBuilder sb = new StringBuilder("\n");
		for (String line : lines) sb.append(line).append('\n');
		Files.write(new File(home.dir, file).toPath(), sb.toString().getBytes("UTF-8"), StandardOpenOption.APPEND);
	}

	public File file(String path) {
		return new File(home.dir, path);
	}

	/** A task owner: an OZ Server and its user */
	public static ServerInfo owner() {
		ServerInfo info = new ServerInfo();
		info.setURL("http://127.0.0.1:8080/oz/server");
		info.setID("admin");
		info.setPWD("");
		return info;
	}

	/** PropertiesManager.initialize up to the licence check, then the rest of OZScheduler.startScheduler */
	public void start() throws Exception {
		String h = home.dir.getPath();
		set(PropertiesManager.class, "homeDir", h);
		set(PropertiesManager.class, "schedulerHomePath", h);
		set(PropertiesManager.class, "homePropertiesPath", h + "/conf/ozscheduler.properties");
		set(PropertiesManager.class, "logCfgFilePath", h + "/conf/scheduler_server_log.properties");
		set(PropertiesManager.class, "schedulerFilePath", h + "/conf/scheduler_server.properties");
		set(PropertiesManager.class, "taskHolidayFilePath", h + "/conf/TaskHoliday.xml");
		call(PropertiesManager.class, "reloadConfiguration");
		set(PropertiesManager.class, "schedulerPortNo", port);
		set(PropertiesManager.class, "schedulerFileSpec", "%SCH_HOME%/conf/scheduler_server.properties");
		set(PropertiesManager.class, "logCfgFileSpec", "%SCH_HOME%/conf/scheduler_server_log.properties");
		set(PropertiesManager.class, "taskHolidayFileSpec", "%SCH_HOME%/conf/TaskHoliday.xml");
		set(PropertiesManager.class, "html5SVGViewerPropertiesPath", h + "/conf/html5manager.properties");
		call(PropertiesManager.class, "loadHtml5ViewerDefaultProperties");
		OZScheduler.checkViewerType();

		ClientManager.getInstance();
		TaskManager.getTasks().clear();
		OZScheduler.queue = new TaskQueue();
		TaskManager.getInstance().loadTasks(PropertiesManager.getTaskInfoDir());
		OZHandlerManage handlers = OZHandlerManage.getInstance();
		SchedulerTCPDaemon daemon = new SchedulerTCPDaemon(handlers);
		daemon.start();
		PeriodicCheckThread checker = new PeriodicCheckThread(TaskManager.getTasks(), OZScheduler.queue, PropertiesManager.getViewerConcurrentcount());
		checker.start();
		QueueDispatchThread worker = new QueueDispatchThread(OZScheduler.queue);
		worker.start();
		set(OZScheduler.class, "handlerManager", handlers);
		set(OZScheduler.class, "daemon", daemon);
		set(OZScheduler.class, "checker", checker);
		set(OZScheduler.class, "worker", worker);
		for (long end = System.currentTimeMillis() + 10000;; Thread.sleep(100)) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (IOException notYet) {
				if (System.currentTimeMillis() > end) throw notYet;
			}
		}
	}

	private static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	private static void call(Class<?> c, String name) throws Exception {
		Method m = c.getDeclaredMethod(name);
		m.setAccessible(true);
		m.invoke(null);
	}

	/** Runs the scheduler in the home given as args[0] (with the port its conf/ozscheduler.properties names) */
	public static void main(String[] args) throws Exception {
		TestScheduler s = new TestScheduler(new File(args[0]), Integer.parseInt(args[1]));
		s.start();
		System.out.println("Scheduler runs on port " + s.port);
	}

	/** the home itself, run in it (its files are copied onto themselves) */
	private TestScheduler(File dir, int port) throws IOException {
		this.home = new TestHome(dir);
		this.port = port;
	}
}
