package oz.scheduler.main;

import static org.junit.Assert.*;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.framework.api.Scheduler;
import oz.scheduler.ScheduledTask;
import oz.scheduler.ServerInfo;
import oz.scheduler.TaskResult;
import oz.scheduler.cp.client.SCHDTCPChannel;
import oz.scheduler.cp.message.OZSCHDRequestTaskInfo;
import oz.scheduler.cp.message.OZSCHDResponseTaskInfo;
import oz.scheduler.holiday.TaskHolidayGroupInfo;
import oz.scheduler.holiday.TaskHolidayInfo;
import oz.scheduler.thread.PeriodicCheckThread;
import oz.util.SortProperties;

/**
 * The scheduler's tasks through oz.framework.api.Scheduler against its daemon, run behind the licence (TestScheduler).
 */
public class SchedulerTaskTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	static TestScheduler s;
	static Scheduler api;
	static final ServerInfo owner = TestScheduler.owner();

	@BeforeClass
	public static void start() throws Exception {
		s = new TestScheduler(folder.getRoot(), "ViewerConcurrentCount=1", "ViewerTimeout=1", "TaskRetry=false", "TaskHoliday=true");
		s.start();
		api = new Scheduler("127.0.0.1", s.port);
	}

	@AfterClass
	public static void stop() {
		PeriodicCheckThread.destroyProcesses();
	}

	static SortProperties props(String... kv) {
		SortProperties p = new SortProperties();
		for (int i = 0; i < kv.length; i += 2) p.setProperty(kv[i], kv[i + 1]);
		return p;
	}

	static ScheduledTask find(String id) throws Exception {
		for (ScheduledTask t : api.getTask(owner)) if (t.taskID.equals(id)) return t;
		return null;
	}

	/** Create, list, read, modify, pause, resume, restart (the task file is loaded again), remove */
	@Test
	public void taskLifeCycle() throws Exception {
		SortProperties request = props("cfg.type", "new", "launch_type", "once", "execution_year", "2099", "execution_month", "1",
				"execution_day", "2", "execution_hour", "3", "execution_min", "4");
		SortProperties export = props("connection.reportname", "/sales/monthly.ozr", "connection.pcount", "1", "connection.args1",
				"year=2024", "export.format", "pdf", "pdf.filename", "monthly.pdf");
		String id = api.createTask(owner, request, export);
		ScheduledTask t = find(id);
		assertNotNull(id, t);
		assertEquals('W', t.status);
		SortProperties[] read = api.getTaskProperties(owner, id);
		assertEquals("once", read[0].getProperty("launch_type"));
		assertEquals("year=2024", read[1].getProperty("connection.args1"));

		export.setProperty("connection.args1", "year=2025");
		String modified = api.modifyTask(owner, id, request, export);
		assertEquals("year=2025", api.getTaskProperties(owner, modified)[1].getProperty("connection.args1"));

		api.taskPause(owner, modified);
		assertEquals('P', find(modified).status);
		api.taskResume(owner, modified);
		assertEquals('W', find(modified).status);

		OZScheduler.restart();
		s.start();
		assertEquals("year=2025", api.getTaskProperties(owner, modified)[1].getProperty("connection.args1"));

		api.removeTask(owner, modified);
		assertNull(find(modified));
		assertFalse(new File(new File(PropertiesManager.getTaskInfoDir()).listFiles()[0], modified).exists());
	}

	static String immediate(String report, String args, String file) throws Exception {
		return api.createTask(owner, props("cfg.type", "new", "launch_type", "immediately"), props("connection.reportname", report,
				"connection.pcount", "1", "connection.args1", args, "export.format", "pdf", "pdf.filename", file));
	}

	static TaskResult result(String id, int seconds) throws Exception {
		for (int i = 0; i < seconds * 5; i++, Thread.sleep(200)) {
			TaskResult[] r = api.getTaskResult(owner, id, "", "");
			if (r.length > 0) return r[0];
		}
		return null;
	}

	/**
	 * Due tasks are queued by the periodic check and run by the viewer process; one viewer at a time
	 * (ViewerConcurrentCount=1); a viewer over ViewerTimeout (1 min) is stopped and the failure recorded.
	 */
	@Test
	public void dueTasksRunThroughTheViewer() throws Exception {
		String slow = immediate("/sales/slow.ozr", "standin.delay=600", "slow.pdf");
		Thread.sleep(1000);
		String id = immediate("/sales/monthly.ozr", "year=2024", "/monthly/sales_$OZ.#yyyy#.pdf");
		SortProperties waitShortly = props("cfg.type", "new", "launch_type", "immediately", "taskwait_timeout", "4");
		String cancelled = api.createTask(owner, waitShortly, props("connection.reportname", "/sales/daily.ozr", "pdf.filename", "d.pdf"));
		Thread.sleep(2000);
		assertEquals(2, api.getTaskWaitCount());
		assertTrue(api.getTaskWaitTime(owner, cancelled) >= 1);
		assertNull(result(id, 1));
		assertTrue(result(cancelled, 8).errorMsg.contains("taskwait_timeout"));
		assertEquals(0, api.getTaskWaitTime(owner, cancelled));

		TaskResult failed = result(slow, 75);
		assertEquals("false", failed.isSuccessful);
		assertTrue(failed.errorMsg, failed.errorMsg.contains("time-out"));
		TaskResult done = result(id, 10);
		assertEquals(done.errorMsg, "true", done.isSuccessful);
		assertEquals("/sales/monthly.ozr", done.formFileName);
		assertEquals("year=2024", done.paramInfo);
		File out = new File(PropertiesManager.getRepositoryRootDir(), "monthly/sales_" + java.time.Year.now() + ".pdf");
		assertEquals(out.getPath(), done.exportFileList);
		assertTrue(new String(java.nio.file.Files.readAllBytes(out.toPath()), "UTF-8").contains("connection.args1=year=2024"));
		assertEquals(0, api.getTaskWaitCount());
	}

	/** Holidays and holiday groups added, changed, deleted and saved; a holiday day is not a run day */
	@Test
	public void holidaysSkipRunDays() throws Exception {
		Calendar today = Calendar.getInstance();
		int mmdd = (today.get(Calendar.MONTH) + 1) * 100 + today.get(Calendar.DAY_OF_MONTH);
		TaskHolidayInfo h = new TaskHolidayInfo("today");
		h.setType("yearly");
		h.setStart(mmdd);
		h.setEnd(mmdd);
		api.addTaskHolidayInfo(h);
		TaskHolidayGroupInfo g = new TaskHolidayGroupInfo("closed");
		g.addReference("today");
		api.addTaskHolidayGroupInfo(g);
		assertNotNull(api.getTaskHolidayInfoList().get("today"));
		assertArrayEquals(new String[] { "today" }, ((TaskHolidayGroupInfo) api.getTaskHolidayGroupInfoList().get("closed")).getReferences());

		SortProperties everyMinute = props("cfg.type", "new", "launch_type", "periodically", "periodically_execution_time_type", "repeat",
				"repeat_every_minutes", "1", "task_holiday", "closed", "task_state", "P");
		SortProperties export = props("connection.reportname", "/a.ozr", "pdf.filename", "a.pdf");
		String skipped = api.createTask(owner, everyMinute, export);
		everyMinute.setProperty("task_holiday", "");
		String runs = api.createTask(owner, everyMinute, export);
		Calendar tomorrow = (Calendar) today.clone();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		assertTrue(find(skipped).nextRunTimeStr, find(skipped).nextRunTimeStr.startsWith(day.format(tomorrow.getTime()) + " 00:00"));
		assertFalse(find(runs).nextRunTimeStr, find(runs).nextRunTimeStr.startsWith(day.format(tomorrow.getTime())));
		api.removeTask(owner, skipped);
		api.removeTask(owner, runs);

		h.setName("someday");
		h.setStart(101);
		api.modifyTaskHolidayInfo("today", h);
		String xml = new String(Files.readAllBytes(s.file("conf/TaskHoliday.xml").toPath()), "UTF-8");
		assertTrue(xml, xml.contains("name=\"someday\"") && xml.contains("start=\"101\"") && !xml.contains("\"today\""));
		assertArrayEquals(new String[] { "someday" }, ((TaskHolidayGroupInfo) api.getTaskHolidayGroupInfoList().get("closed")).getReferences());
		api.deleteTaskHolidayGroupInfo("closed");
		api.deleteTaskHolidayInfo("someday");
		api.saveTaskHoliday();
		xml = new String(Files.readAllBytes(s.file("conf/TaskHoliday.xml").toPath()), "UTF-8");
		assertFalse(xml, xml.contains("Holiday "));
	}

	static OZSCHDResponseTaskInfo groups(int type, String target, String group, String... ids) throws Exception {
		OZSCHDRequestTaskInfo r = new OZSCHDRequestTaskInfo();
		r.setType(type);
		r.setServerInfo(owner);
		r.setTargetGroupName(target);
		r.setOldTaskGroupName(target);
		r.setTaskGroupName(group);
		r.setNewTaskGroupName(group);
		r.setTaskIDList(ids);
		SCHDTCPChannel channel = new SCHDTCPChannel("127.0.0.1", s.port);
		Socket socket = channel.connect();
		channel.sendMessage(socket, r);
		return (OZSCHDResponseTaskInfo) channel.receiveMessage(socket);
	}

	static int tasksIn(String group) throws Exception {
		return groups(94, null, group).getTaskList().length;
	}

	/** Task groups made, tasks moved and copied into them, groups renamed, copied and deleted */
	@Test
	public void taskGroups() throws Exception {
		String id = api.createTask(owner, props("cfg.type", "new", "launch_type", "once", "execution_year", "2099"),
				props("connection.reportname", "/a.ozr", "pdf.filename", "a.pdf"));
		groups(87, "/", "daily");
		assertArrayEquals(new String[] { id }, groups(89, "/daily", null, id).getTaskIDList());
		assertEquals(1, tasksIn("/daily"));
		groups(88, "/daily", "/weekly");
		assertEquals(0, tasksIn("/daily"));
		assertEquals("/weekly", find(id).taskGroupName);
		assertTrue(new String(oz.scheduler.cp.ClientManager.getInstance().getTaskInfoFile(owner, id)).contains("a.ozr"));
		groups(96, "/weekly", "/monthly");
		String copy = groups(97, "/monthly", null, id).getTaskIDList()[0];
		assertEquals(2, tasksIn("/monthly"));
		assertTrue(new File(PropertiesManager.getTaskInfoDir()).listFiles()[0].toPath().resolve("monthly/" + copy).toFile().isFile());
		groups(90, null, "/monthly");
		assertNull(find(copy));
		assertFalse(new File(new File(PropertiesManager.getTaskInfoDir()).listFiles()[0], "monthly").exists());
		assertEquals(1, tasksIn("/weekly"));
		try {
			groups(90, null, "/");
			fail("the top group was deleted");
		} catch (oz.scheduler.SchedulerException expected) {
		}
		api.removeTask(owner, id);
	}
}
