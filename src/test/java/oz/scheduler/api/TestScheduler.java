package oz.scheduler.api;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;

import oz.scheduler.cp.ClientManager;
import oz.scheduler.cp.OZHandlerManage;
import oz.scheduler.cp.SchedulerTCPDaemon;
import oz.scheduler.main.OZScheduler;
import oz.scheduler.main.PropertiesManager;
import oz.scheduler.main.TaskManager;
import oz.scheduler.thread.PeriodicCheckThread;
import oz.scheduler.thread.QueueDispatchThread;
import oz.scheduler.thread.TaskQueue;
import oz.server.TestHome;

/**
 * Test support: the scheduler run behind its licence check in this JVM. It sets up what
 * PropertiesManager.initialize loads from the home's conf/ozscheduler.properties (all of it but the last line, the
 * licence check) and starts what OZScheduler.startScheduler starts after it, on a free port.
 */
public class TestScheduler {

	public static int start(TestHome home) throws Exception {
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		String dir = home.dir.getCanonicalPath();
		set("homeDir", dir);
		set("schedulerHomePath", dir);
		set("homePropertiesPath", dir + "/conf/ozscheduler.properties");
		set("logCfgFilePath", dir + "/conf/scheduler_server_log.properties");
		set("schedulerFilePath", dir + "/conf/scheduler_server.properties");
		set("taskHolidayFilePath", dir + "/conf/TaskHoliday.xml");
		set("schedulerFileSpec", "%SCH_HOME%/conf/scheduler_server.properties");
		set("logCfgFileSpec", "%SCH_HOME%/conf/scheduler_server_log.properties");
		set("taskHolidayFileSpec", "%SCH_HOME%/conf/TaskHoliday.xml");
		set("html5SVGViewerPropertiesPath", dir + "/conf/html5manager.properties");
		set("html5ManagerFileSpec", "%SCH_HOME%/conf/html5manager.properties");
		set("licenseFileSpec", "%SCH_HOME%/license/ozlicense.xml");
		call("reloadConfiguration");
		set("schedulerPortNo", port);
		call("loadHtml5ViewerDefaultProperties");

		ClientManager.getInstance();
		TaskManager tm = TaskManager.getInstance();
		OZScheduler.queue = new TaskQueue();
		tm.loadTasks(PropertiesManager.getTaskInfoDir());
		new SchedulerTCPDaemon(OZHandlerManage.getInstance()).start();
		new PeriodicCheckThread(TaskManager.getTasks(), OZScheduler.queue, PropertiesManager.getViewerConcurrentcount()).start();
		new QueueDispatchThread(OZScheduler.queue).start();
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			try {
				new Socket("127.0.0.1", port).close();
				return port;
			} catch (Exception notYet) {
				if (System.currentTimeMillis() > end) throw notYet;
				Thread.sleep(100);
			}
		}
	}

	private static void set(String name, Object value) throws Exception {
		Field f = PropertiesManager.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	private static void call(String name) throws Exception {
		Method m = PropertiesManager.class.getDeclaredMethod(name);
		m.setAccessible(true);
		m.invoke(null);
	}
}
