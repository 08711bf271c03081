package oz.webconsole.v1.config.scheduler;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.scheduler.main.TestScheduler;
import oz.server.TestHome;

/**
 * The web console's scheduler handlers (/v1/config/scheduler/..., /v1/monitoring/Scheduler*) on the bare HTTP
 * server, relaying over TCP to a scheduler run behind its licence check in this JVM.
 */
public class SchedulerConsoleTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static TestHome home;
	static int schedulerPort;
	static String token;

	@BeforeClass
	public static void start() throws Exception {
		home = new TestHome(tmp.getRoot());
		Files.write(new File(home.dir, "config/ozservice.properties").toPath(), "enable_webconsole=true\n".getBytes());
		Files.write(new File(home.dir, "config/schedulermanager.properties").toPath(), "s0.scheduler_ip=127.0.0.1\ns0.scheduler_port=1\n".getBytes());
		Files.write(new File(home.dir, "conf/scheduler_server_log.properties").toPath(), ("# the files the console lists\n"
				+ "ROLLING_FILE.File=%SCH_HOME%/log/scheduler.log\nMONITOR.File=%SCH_HOME%/log/monitor.log\n").getBytes(),
				java.nio.file.StandardOpenOption.APPEND);
		new File(home.dir, "log").mkdirs();
		Files.write(new File(home.dir, "log/scheduler.log").toPath(), "a line\n".getBytes());
		Files.write(new File(home.dir, "log/monitor.log").toPath(), "a line\n".getBytes());
		Files.write(new File(home.dir, "log/monitor.log.1").toPath(), "an old line\n".getBytes());
		TestScheduler scheduler = new TestScheduler(home);
		scheduler.start();
		schedulerPort = scheduler.port;
		home.startBare("-DoBareHttpServer");
		send("POST", "/v1/repository/user/createadmin", "{\"uID\":\"admin\",\"pwd\":\"admin1\",\"pwdConfirm\":\"admin1\"}");
		token = new JSONObject(send("POST", "/oauth/endpoints/token",
				"grant_type=password&username=admin&password=admin1&client_id=ozwebconsole")).getString("access_token");
	}

	@AfterClass
	public static void stop() {
		home.stop();
	}

	static String send(String method, String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + home.port + path).openConnection();
		c.setRequestMethod(method);
		if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
		}
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			in.transferTo(b);
			return b.toString("UTF-8");
		}
	}

	/** a console call on the scheduler: GET sends the parameters in the query, the others as the JSON body */
	static JSONObject call(String method, String path, String json) throws Exception {
		JSONObject p = new JSONObject(json).put("ip", "127.0.0.1").put("port", schedulerPort);
		path = path.startsWith("/") ? "/v1" + path : "/v1/config/scheduler/" + path;
		if (!method.equals("GET")) return new JSONObject(send(method, path, p.toString()));
		StringBuilder q = new StringBuilder();
		for (Iterator<String> i = p.keys(); i.hasNext();) {
			String k = i.next();
			q.append(q.length() == 0 ? "?" : "&").append(k).append('=').append(URLEncoder.encode(String.valueOf(p.get(k)), "UTF-8"));
		}
		return new JSONObject(send("GET", path + q, null));
	}

	static JSONObject ok(JSONObject answer) {
		assertEquals(answer.toString(), 200, answer.getInt("status"));
		return answer;
	}

	/** scheduler information and licence, configuration, monitor, log and HTML5 settings, UDE list */
	@Test
	public void settings() throws Exception {
		JSONObject info = ok(call("GET", "info", "{}"));
		assertEquals(schedulerPort, info.getJSONObject("System Information").getInt("Scheduler Port"));
		JSONObject licence = call("GET", "license", "{}");
		assertEquals(500, licence.getInt("status"));
		assertTrue(licence.getString("message"), licence.getString("message").contains("License file not found"));
		assertEquals(0, ok(call("GET", "parameter/ude", "{}")).getJSONArray("result").length());

		JSONObject config = ok(call("GET", "config", "{}"));
		config.put("ViewType", "Applet").put("ViewerTimeout", 7).put("SMTPUserID", "").put("SMTPUserPassword", "0012").put("Encrypted", true);
		ok(call("PUT", "config", config.toString()));
		assertEquals(7, ok(call("GET", "config", "{}")).getInt("ViewerTimeout"));
		assertEquals("a password of digits comes back as written", "0012", ok(call("GET", "config", "{}")).getString("SMTPUserPassword"));
		assertTrue(home.read("conf/scheduler_server.properties").contains("ViewerTimeout=7"));
		config.put("ViewType", "ActiveX");
		JSONObject refused = call("PUT", "config", config.toString());
		assertTrue(refused.toString(), refused.getString("message").contains("ActiveX Viewer is available in Windows"));

		JSONObject html5 = ok(call("GET", "html5", "{}"));
		ok(call("PUT", "html5", html5.put("DeleteFileTime", 33).toString()));
		assertEquals(33, ok(call("GET", "html5", "{}")).getInt("DeleteFileTime"));
		assertEquals(500, call("PUT", "html5", html5.put("DeleteFileTime", "x").toString()).getInt("status"));
		assertTrue("a refused value leaves the settings file as it was", home.read("conf/html5manager.properties").contains("DeleteFileTime=33"));

		JSONObject monitor = ok(call("GET", "monitor", "{}"));
		monitor.put("MONITOR.MaxBackupIndex", "x");
		assertEquals(500, call("PUT", "monitor", monitor.toString()).getInt("status"));
		ok(call("PUT", "monitor", monitor.put("MONITOR.MaxBackupIndex", 3).put("MONITOR.point", "REQ").toString()));
		monitor = ok(call("GET", "monitor", "{}"));
		assertTrue(monitor.getBoolean("REQ"));
		assertFalse(monitor.getBoolean("END"));

		JSONObject log = ok(call("GET", "log", "{}"));
		log.put("ROLLING_FILE.MaxBackupIndex", 3).put("ResultLog.MaxBackupIndex", 3).put("Priority", "DEBUG");
		ok(call("PUT", "log", log.toString()));
		assertEquals("DEBUG", ok(call("GET", "log", "{}")).getString("Priority"));

		ok(call("POST", "list", "{'aliasName':'s1','scheduler_ip':'127.0.0.1','scheduler_port':'2','active':'true'}"));
		assertTrue("a scheduler written without its active flag stays", home.read("config/schedulermanager.properties").contains("s0.scheduler_port=1"));
	}

	static final String TASK = "{'taskType':0,'configMap':{'task_name':'t1','task_group':'/g1','ude.Parameter':[],'mailSettings':{},"
			+ "'schedulingSetting':{'launch_type':'once','launch_type.once':{'execution_year':'2030','execution_month':'1',"
			+ "'execution_day':'1','execution_hour':'10','execution_min':'0'},'launch_type.periodically':{},"
			+ "'periodically_execution_day_type.daily':{},'periodically_execution_day_type.weekly':{},"
			+ "'periodically_execution_day_type.monthly':{},'periodically_execution_time_type.once':{},"
			+ "'periodically_execution_time_type.repeat':{},'periodically_execution_time_type.user_defined':{}}},"
			+ "'exportMap':{'child':[{'connection.reportname':'/a.ozr','InputParameter':[],"
			+ "'ExportFilesNames':[{'format':'pdf','name':'pdf.filename','value':'out'}],'FXParameter':[]}]}}";

	static JSONArray tasks(String group) throws Exception {
		return ok(call("GET", "task/list", "{'taskGroupName':'" + group + "'}")).getJSONArray("result");
	}

	static String groups() throws Exception {
		java.util.TreeSet<String> s = new java.util.TreeSet<String>();
		JSONArray a = ok(call("GET", "task/group", "{'taskGroupName':'/'}")).getJSONArray("result");
		for (int i = 0; i < a.length(); i++) s.add(a.getJSONObject(i).getString("id"));
		return s.toString();
	}

	/** tasks and task groups from the console */
	@Test
	public void tasks() throws Exception {
		ok(call("POST", "task", TASK));
		JSONObject task = tasks("/g1").getJSONObject(0);
		String id = task.getString("taskID");
		assertEquals("t1", task.getString("task_name"));
		assertEquals("2030-01-01 10:00", task.getString("nextRunTimeStr"));
		assertEquals("t1", ok(call("GET", "task", "{'taskID':'" + id + "'}")).getJSONObject("configMap").getString("task_name"));

		ok(call("PUT", "task", TASK.replace("'taskType':0", "'taskID':'" + id + "','taskType':0").replace("'t1'", "'t1b'")));
		assertEquals("t1b", tasks("/g1").getJSONObject(0).getString("task_name"));
		String ids = "{'taskIDs':['" + id + "']}";
		ok(call("POST", "task/pause", ids));
		assertEquals("PAUSE", tasks("/g1").getJSONObject(0).getString("status"));
		ok(call("POST", "task/resume", ids));
		assertEquals("WAITING", tasks("/g1").getJSONObject(0).getString("status"));

		ok(call("POST", "task/group", "{'taskGroupName':'/','targetGroupName':'g2'}"));
		ok(call("PUT", "task/duplicate", "{'taskGroupName':'/g2','taskIDs':['" + id + "']}"));
		assertEquals(1, tasks("/g2").length());
		assertEquals(1, tasks("/g1").length());
		ok(call("PUT", "task/transfer", "{'taskGroupName':'/g2','taskIDs':['" + id + "']}"));
		assertEquals(2, tasks("/g2").length());
		assertEquals(0, tasks("/g1").length());
		JSONObject missing = call("PUT", "task/transfer", "{'taskGroupName':'/none','taskIDs':['" + id + "']}");
		assertEquals("There is no source directory.", missing.getString("message"));

		ok(call("PUT", "task/group/duplicate", "{'taskGroupName':'/g2','newTaskGroupName':'/g3'}"));
		assertEquals(2, tasks("/g3").length());
		ok(call("PUT", "task/group/transfer", "{'taskGroupName':'/g3','newTaskGroupName':'/g1/g3'}"));
		ok(call("PUT", "task/group", "{'taskGroupName':'/g1/g3','newGroupName':'/g4'}"));
		assertEquals(2, tasks("/g4").length());
		ok(call("DELETE", "task/group", "{'taskGroupName':'/g4'}"));
		assertEquals("[/, /g1, /g2]", groups());

		ok(call("DELETE", "task", ids));
		assertEquals(1, tasks("/g2").length());

		String child = "{'connection.reportname':'/b.ozr','InputParameter':[{'parameter':'connection.args1','name':'a','value':'1'},"
				+ "{'parameter':'connection.args2','name':'b','value':'2'}],'ExportFilesNames':[{'format':'pdf','name':'pdf.filename','value':'NAME'}],'FXParameter':[]}";
		ok(call("POST", "task", TASK.replace("'/g1'", "'/g7'").replace("'FXParameter':[]}]", "'FXParameter':[]}," + child.replace("NAME", "out1") + ","
				+ child.replace("NAME", "out2") + "]")));
		JSONArray children = tasks("/g7").getJSONObject(0).getJSONObject("exportMap").getJSONArray("child");
		JSONArray files = children.getJSONObject(1).getJSONArray("ExportFilesNames");
		assertEquals("each report lists its own export files", "1 out1", files.length() + " " + files.getJSONObject(0).getString("value"));
		assertEquals("and counts its own parameters", "0 2", children.getJSONObject(0).getString("connection.pcount") + " "
				+ children.getJSONObject(1).getString("connection.pcount"));
		ok(call("POST", "task", TASK.replace("'taskType':0", "'taskType':2").replace("'/g1'", "'/g8'")
				.replace("'ude.Parameter':[]", "'ude.Parameter':[{'name':'p','value':'7'}]").replace("'exportMap':{", "'exportMap':{'ude.classname':'my.Ude',")));
		JSONArray ude = tasks("/g8").getJSONObject(0).getJSONObject("configMap").getJSONArray("ude.Parameter");
		assertEquals("an SDM task's UDE parameter keeps its value", "p 7", ude.getJSONObject(ude.length() - 1).getString("name") + " "
				+ ude.getJSONObject(ude.length() - 1).getString("value"));
		assertEquals(0, ok(call("GET", "task/result", "{'sDate':'2020-01-01T00:00:00.000Z','eDate':'2031-01-01T00:00:00.000Z','taskID':''}"))
				.getJSONArray("result").length());
	}

	/** a report's parameters for the task editor: its own, and each FX item's with its framework URL */
	@Test
	public void reportParameters() throws Exception {
		new File(home.dir, "repository_files").mkdirs();
		Files.write(new File(home.dir, "repository_files/fx.ozr").toPath(), ("<OZREPORT><PARAMFIELD NAME=\"title\" VALUE=\"t\"/>"
				+ "<FXDATA NAME=\"fx1\" FRAMEWORKURL=\"http://127.0.0.1/one\"><PARAMFIELD NAME=\"q\" VALUE=\"v\"/></FXDATA>"
				+ "<FXDATA NAME=\"fx2\" FRAMEWORKURL=\"http://127.0.0.1/two\"><PARAMFIELD NAME=\"r\" VALUE=\"w\"/></FXDATA></OZREPORT>").getBytes());
		JSONObject result = ok(call("GET", "parameter/report", "{'itemName':'fx.ozr','categoryName':''}")).getJSONObject("result");
		assertEquals(3, result.getJSONArray("InputParameter").length());
		JSONArray urls = result.getJSONArray("FXParameter");
		assertEquals(urls.toString(), "http://127.0.0.1/one http://127.0.0.1/two", urls.getJSONObject(0).getString("value") + " "
				+ urls.getJSONObject(1).getString("value"));
	}

	/** holidays and holiday groups, kept in TaskHoliday.xml and offered to the task editor */
	@Test
	public void holidays() throws Exception {
		ok(call("POST", "holiday", "{'name':'newyear','baseday':'solar','type':'yearly','start':101,'end':101}"));
		ok(call("PUT", "holiday", "{'oldKey':'newyear','name':'ny','baseday':'solar','type':'yearly','start':101,'end':102}"));
		assertEquals(102, ok(call("GET", "holiday", "{'name':'ny'}")).getInt("end"));
		assertEquals(500, call("POST", "holiday", "{'name':'x','baseday':'solar','type':'yearly','start':'jan','end':101}").getInt("status"));
		ok(call("POST", "holiday/group", "{'groupName':'hg'}"));
		ok(call("PUT", "holiday/group", "{'oldKey':'hg','groupName':'hg2','item':[]}"));
		ok(call("PUT", "holiday/group/item", "{'groupName':'hg2','item':['ny']}"));
		assertEquals("ny", ok(call("GET", "holiday/group/list", "{}")).getJSONArray("result").getJSONObject(0).getJSONArray("holiday").get(0));
		assertTrue(home.read("conf/TaskHoliday.xml").contains("<HolidayGroup name=\"hg2\">"));
		JSONArray offered = ok(call("GET", "task/holiday", "{}")).getJSONArray("result");
		assertEquals("ny", offered.getJSONObject(0).getJSONArray("holiday").getJSONObject(0).getString("name"));
		assertEquals(500, call("PUT", "holiday/group/item", "{'groupName':'hg2','item':['none']}").getInt("status"));
		ok(call("DELETE", "holiday/group", "{'groupName':'hg2'}"));
		ok(call("DELETE", "holiday", "{'name':['ny']}"));
		assertEquals(0, ok(call("GET", "holiday/list", "{}")).getJSONArray("result").length());
	}

	/** published files and their categories, download and delete */
	@Test
	public void publishedFiles() throws Exception {
		File category = new File(home.dir, "Repository/cat1");
		category.mkdirs();
		Files.write(new File(category, "r1.pdf").toPath(), "hello".getBytes());
		JSONArray files = ok(call("GET", "file/export", "{'parent':'/cat1'}")).getJSONArray("result");
		assertEquals("r1.pdf", files.getJSONObject(0).getString("name"));
		assertEquals(5, files.getJSONObject(0).getInt("fileSize"));
		String body = new JSONObject("{'parent':'/cat1','fileName':'r1.pdf','type':'export'}").put("ip", "127.0.0.1").put("port", schedulerPort).toString();
		assertEquals("hello", send("POST", "/v1/config/scheduler/file/download", body));
		ok(call("DELETE", "file/export", "{'parent':'/cat1','fileName':['r1.pdf']}"));
		assertFalse(new File(category, "r1.pdf").exists());

		ok(call("POST", "file/category", "{'parent':'/','cname':'cat2','type':'export'}"));
		assertTrue(new File(home.dir, "Repository/cat2").isDirectory());
		assertEquals(2, ok(call("GET", "file/category", "{'name':'/','type':'export'}")).getJSONArray("result").length());
		assertEquals(3, ok(call("GET", "file/categorylist", "{'name':'/','type':'export'}")).getJSONArray("result").length());
		ok(call("DELETE", "file/category", "{'parent':'/','name':'cat2','type':'export'}"));
		assertFalse(new File(home.dir, "Repository/cat2").exists());
	}

	/** the scheduler's log files, threads, heap histogram (the summary leaves out the small classes), dumps */
	@Test
	public void diagnostics() throws Exception {
		assertEquals("scheduler.log", ok(call("GET", "log/logfile", "{}")).getJSONArray("result").getJSONObject(0).getString("fileName"));
		assertEquals(2, ok(call("GET", "log/monitorfile", "{}")).getJSONArray("result").length());
		assertTrue(ok(call("GET", "log/threads", "{}")).getString("result").contains("QueueDispatchThread"));
		assertTrue(ok(call("GET", "/monitoring/SchedulerThread", "{}")).toString().contains("QueueDispatchThread"));
		int all = ok(call("GET", "/monitoring/SchedulerHeap", "{'summary':'false'}")).getJSONArray("result").length();
		int summary = ok(call("GET", "/monitoring/SchedulerHeap", "{'summary':'true'}")).getJSONArray("result").length();
		assertTrue(all + " > " + summary, summary > 0 && all > summary);
		String scheduler = "{\"ip\":\"127.0.0.1\",\"port\":" + schedulerPort + "}";
		assertTrue(send("POST", "/v1/monitoring/SchedulerThreadDump", scheduler).startsWith("Full thread dump"));
		assertTrue(send("POST", "/v1/monitoring/Schedulerheapdump", scheduler).startsWith("PK"));
	}
	/** external programs uploaded (multipart), listed and deleted */
	@Test
	public void externalPrograms() throws Exception {
		String q = new JSONObject("{'parent':'/','fileName':'run.sh'}").put("ip", "127.0.0.1").put("port", schedulerPort).toString();
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + home.port + "/v1/config/scheduler/file/external").openConnection();
		c.setRequestMethod("POST");
		c.setRequestProperty("Authorization", "Bearer " + token);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XB");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("--XB\r\nContent-Disposition: form-data; name=\"q\"\r\n\r\n" + q + "\r\n--XB\r\nContent-Disposition: form-data; name=\"file\"; filename=\"run.sh\"\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\necho hi\r\n--XB--\r\n").getBytes("UTF-8"));
		}
		ok(new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")));
		assertEquals("echo hi", home.read("External/run.sh"));
		assertEquals("run.sh", ok(call("GET", "file/external", "{'parent':'/'}")).getJSONArray("result").getJSONObject(0).getString("name"));
		ok(call("DELETE", "file/external", "{'parent':'/','fileName':['run.sh']}"));
		assertFalse(new File(home.dir, "External/run.sh").exists());
	}

	/** a download from the console: the bytes as they come (gzip: the client takes gzip) */
	static byte[] download(String path, String files, boolean gzip) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + home.port + path).openConnection();
		c.setRequestMethod("POST");
		c.setRequestProperty("Authorization", "Bearer " + token);
		if (gzip) c.setRequestProperty("Accept-Encoding", "gzip");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(new JSONObject("{'req':" + files + "}").put("ip", "127.0.0.1").put("port", schedulerPort).toString().getBytes("UTF-8"));
		}
		return c.getInputStream().readAllBytes();
	}

	/** log and monitor files downloaded: one as it is or gzip (when the client takes it), several as a zip */
	@Test
	public void logDownloads() throws Exception {
		assertTrue(new String(download("/v1/config/scheduler/log/logfile", "['scheduler.log']", false)).startsWith("a line\n"));
		byte[] gz = download("/v1/config/scheduler/log/logfile", "['scheduler.log']", true);
		assertTrue(new String(new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(gz)).readAllBytes()).startsWith("a line\n"));
		java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(
				download("/v1/config/scheduler/log/monitorfile", "['monitor.log','monitor.log.1']", false)));
		java.util.TreeSet<String> names = new java.util.TreeSet<String>();
		for (java.util.zip.ZipEntry e; (e = zip.getNextEntry()) != null;) names.add(e.getName() + "=" + new String(zip.readAllBytes()).trim());
		assertEquals("[monitor.log.1=an old line, monitor.log=a line]", names.toString());
	}
	/** the task results exported as CSV, from a record of the result log as TaskRunner writes it */
	@Test
	public void resultCsv() throws Exception {
		oz.scheduler.ServerInfo owner = new oz.scheduler.ServerInfo();
		owner.setURL("http://127.0.0.1:" + home.port);
		File log = new File(home.dir, "ScheduledTask/" + oz.scheduler.export.ServerInfoUtil.getDirName(owner) + "/result.log");
		log.getParentFile().mkdirs();
		Files.write(log.toPath(), ("######admin\n20190601 : t9_1\nCompletedTime=2019-06-01 10:00:00 (3s)\nIsSuccessful=true\nFormFileName=/a.ozr\n"
				+ "ParamInfo=\nSchedulingType=once\nExportFileList=out.pdf\nErrorMsg=disk full, retry\nFormCategoryName=/\nTaskName=t9\nTaskGroupName=/g9\n").getBytes());
		String period = "'sDate':'2019-01-01T00:00:00.000Z','eDate':'2019-12-31T00:00:00.000Z','taskID':''";
		assertEquals("t9", ok(call("GET", "task/result", "{" + period + "}")).getJSONArray("result").getJSONObject(0).getString("taskName"));
		assertEquals(1, ok(call("GET", "task/result", "{" + period.replace("'taskID':''", "'taskID':'t9_1*'") + "}")).getJSONArray("result").length());
		// the download hands its dates to the scheduler as they come (no ISO conversion as the list does)
		String csv = send("POST", "/v1/config/scheduler/task/result", new JSONObject("{'sDate':'2019-01-01','eDate':'2019-12-31','taskID':'','fileName':'r.csv','type':'CSV','language':'EN'}")
				.put("ip", "127.0.0.1").put("port", schedulerPort).toString());
		assertTrue(csv, csv.contains("\n/g9,t9,t9_1,2019-06-01 10:00:00,3s,true,/,/a.ozr,\"\",once,out.pdf,\"disk full, retry\"\n"));
	}

	/** an old task file (*.ozs, the task file form, which the scheduler skips) found in the tree and converted into a task file */
	@Test
	public void convert() throws Exception {
		File old = new File(home.dir, "old/g5/t5.ozs");
		old.getParentFile().mkdirs();
		Files.write(old.toPath(), ("request.task_name=t5\nrequest.launch_type=once\nrequest.execution_year=2030\nrequest.execution_month=1\n"
				+ "request.execution_day=1\nrequest.execution_hour=10\nrequest.execution_min=0\nrequest.scheduler.server_url=http://h:1/oz\n"
				+ "export.connection.reportname=/a.ozr\n").getBytes());
		String tree = ok(call("GET", "task/convert", "{}")).getJSONArray("result").toString();
		assertTrue(tree, tree.contains("\"t5.ozs\""));
		ok(call("PUT", "task/convert", "{'oldFilePath':'/old/g5/t5.ozs','newFilePath':'/ScheduledTask/h_1_oz/g5/TASK_t5'}"));
		oz.util.SortProperties request = new oz.util.SortProperties(), export = new oz.util.SortProperties();
		oz.scheduler.export.ServerInfoUtil util = oz.scheduler.export.ServerInfoUtil.getInstance();
		util.loadTaskInfo(request, export, new File(home.dir, "ScheduledTask/h_1_oz/g5/TASK_t5").getPath());
		oz.scheduler.export.ExportConfigBase task = util.createTask(oz.scheduler.export.ServerInfoUtil.serverOf(request), request, export);
		assertEquals("t5 2030-01-01 10:00", task.getTaskName() + " " + task.getNextRunTimeStr());
		assertEquals(500, call("PUT", "task/convert", "{'oldFilePath':'/../x.ozs','newFilePath':'/y'}").getInt("status"));
	}
}
