package oz.scheduler.export;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import oz.OZThreadLocal;
import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.holiday.TaskHolidayLoader;
import oz.scheduler.main.PropertiesManager;
import oz.util.SortProperties;
import oz.version.OZSCHEDULERVER;

/**
 * A task of the scheduler: the request (cfg) properties, which say when it runs, and the export
 * (viewer) properties, which say what it makes. Its ID is the name of its task file.
 * <p>
 * Schedule keys of the request properties: launch_type immediately | once | periodically;
 * once: execution_year/month/day/hour/min; periodically: start_year/month/day and end_year/month/day,
 * periodically_execution_day_type daily (daily_type weekday, else every daily_every_days days) |
 * weekly (weekly_every_weeks, weekly_sunday_check .. weekly_saturday_check = check) |
 * monthly (monthly_every_months; monthly_type containing "week": monthly_which_week 1-5 or last and
 * monthly_which_week_day; otherwise the days of monthly_days or monthly_user_defined_days, L the last day),
 * periodically_execution_time_type once (once_hour/min) | repeat (repeat_start_hour/minute to
 * repeat_end_hour/minute every repeat_every_hours/minutes) | user_defined (user_defined_time HH:mm,HH:mm..),
 * task_holiday: a holiday or holiday group whose days are skipped when TaskHoliday=true.
 */
public abstract class ExportConfigBase {
	private static final OZLog logger = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".ExportConfig");

	public static final int SCHEDULE_IMMEDIATELY = 0;
	public static final int SCHEDULE_ONCE = 1;
	public static final int SCHEDULE_PERIODICALLY = 2;

	/** Request keys under which createTask keeps the owner and the server of the task */
	static final String KEY_OWNER = "scheduler.owner";
	static final String KEY_SERVER_URL = "scheduler.server_url";
	static final String KEY_SERVER_IP = "scheduler.server_ip";
	static final String KEY_SERVER_PORT = "scheduler.server_port";
	static final String KEY_SERVER_DAEMON = "scheduler.server_daemon";

	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm";
	private static final String[] DAY_NAMES = { "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday" };

	/**
	 * Prefixes of the lines an external program prints to change the task:
	 * ozparam.NAME=VALUE and ozargs.NAME=VALUE set a report parameter, ozcomment. lines are ignored,
	 * ozexport.FMT=NAME sets the output file name of format FMT (3 letters).
	 */
	protected static final String[] token = { "ozparam.", "ozcomment.", "ozargs.", "ozexport." };

	protected OZLog cat = logger;
	/** The task ID when the task has a task file, null for an immediate task */
	protected String taskFileName = null;

	private SortProperties requestProperties = new SortProperties();
	private SortProperties exportProperties = new SortProperties();
	private ServerInfo serverInfo;
	private String taskInfoFilePath;
	private String taskID;
	private String taskGroupName = "/";
	private int taskType;
	private char status = 'W';
	private int schedulingType = SCHEDULE_IMMEDIATELY;
	private boolean started = false;
	private long nextRunTime = -1;
	private long lastRunTime = 0;
	private String lastRunTimeStr = "";
	private long waitStartTime = 0;

	private static int refreshDay = -1;
	private static boolean refreshRequested = false;

	public abstract String getPrefix();
	public abstract void setPrefix(String prefix);
	public abstract String getSeparator();
	public abstract void setSeparator(String separator);
	/** Report file names, separated by ';' */
	public abstract String getFileNames();
	/** Report folders, separated by ';' */
	public abstract String getPaths();

	/**
	 * Takes the properties of the task (ServerInfoUtil.createTask).
	 */
	void init(ServerInfo info, SortProperties request, SortProperties export) {
		this.serverInfo = info;
		this.requestProperties = request;
		this.exportProperties = export;
		String group = request.getProperty("task_group", "/").trim().replace('\\', '/');
		if (!group.startsWith("/")) {
			group = "/" + group;
		}
		while (group.length() > 1 && group.endsWith("/")) {
			group = group.substring(0, group.length() - 1);
		}
		this.taskGroupName = group;
		if ("P".equals(request.getProperty("task_state"))) {
			status = 'P';
		}
		String launch = request.getProperty("launch_type", "immediately");
		if ("once".equalsIgnoreCase(launch)) {
			schedulingType = SCHEDULE_ONCE;
		} else if ("periodically".equalsIgnoreCase(launch)) {
			schedulingType = SCHEDULE_PERIODICALLY;
		} else {
			schedulingType = SCHEDULE_IMMEDIATELY;
		}
		if ("forcedebug".equals(export.getProperty("global.serverloglevel", ""))) {
			cat = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + OZThreadLocal.FORCEDEBUG + "ExportConfig");
			cat.setPriority("FORCEDEBUG");
		}
		taskID = "TASK_" + PropertiesManager.getSerialIndex();
		nextRunTime = computeNext(System.currentTimeMillis() - 60000L);
	}

	protected final void setTaskType(int taskType) {
		this.taskType = taskType;
	}

	/** 1 for a report task (ExportSettings), 2 for a user-form task (UserFormHdmSettings) */
	public int getReportType() {
		return taskType;
	}

	/**
	 * An object equal to the task with the given ID (for Vector.indexOf on a task list).
	 */
	public static Object keyOf(final String id) {
		return new Object() {
			@Override
			public boolean equals(Object o) {
				return (o instanceof ExportConfigBase) && id != null && id.equals(((ExportConfigBase) o).getTaskID());
			}

			@Override
			public int hashCode() {
				return id == null ? 0 : id.hashCode();
			}
		};
	}

	/**
	 * Whether the next run times must be computed again: the day changed or the holidays changed.
	 */
	public static synchronized boolean isRefreshRequired() {
		int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		boolean required = refreshRequested || (refreshDay != -1 && refreshDay != today);
		refreshDay = today;
		refreshRequested = false;
		return required;
	}

	public static synchronized void requestRefresh() {
		refreshRequested = true;
	}

	/**
	 * @return 1 when the task is due now (the caller queues it), 0 when not, -1 when it will never run again
	 */
	public synchronized int checkSchedule() {
		if (status != 'W') {
			return 0;
		}
		if (schedulingType == SCHEDULE_IMMEDIATELY) {
			if (started) {
				return -1;
			}
			started = true;
			return 1;
		}
		if (nextRunTime < 0) {
			return -1;
		}
		long now = System.currentTimeMillis();
		if (now >= nextRunTime) {
			lastRunTime = nextRunTime;
			nextRunTime = computeNext(now);
			return 1;
		}
		return 0;
	}

	/**
	 * Computes the next run time again from now.
	 */
	public synchronized void refresh() {
		if (schedulingType == SCHEDULE_PERIODICALLY) {
			nextRunTime = computeNext(Math.max(lastRunTime, System.currentTimeMillis() - 60000L));
		}
	}

	/**
	 * The first run time after the given time, or -1.
	 */
	private long computeNext(long after) {
		if (schedulingType == SCHEDULE_ONCE) {
			Calendar c = dateOf("execution_", null);
			if (c == null) {
				return -1;
			}
			c.set(Calendar.HOUR_OF_DAY, intOf("execution_hour", 0));
			c.set(Calendar.MINUTE, intOf("execution_min", 0));
			return c.getTimeInMillis() > after ? c.getTimeInMillis() : -1;
		}
		if (schedulingType != SCHEDULE_PERIODICALLY) {
			return -1;
		}
		Calendar start = dateOf("start_", Calendar.getInstance());
		Calendar end = dateOf("end_", null);
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(after);
		clearTime(day);
		clearTime(start);
		if (day.before(start)) {
			day = (Calendar) start.clone();
		}
		int[] times = timesOfDay();
		for (int n = 0; n < 3700; n++, day.add(Calendar.DAY_OF_MONTH, 1)) {
			if (end != null && day.after(end)) {
				return -1;
			}
			if (!isRunDay(day, start) || isHoliday(day)) {
				continue;
			}
			for (int i = 0; i < times.length; i++) {
				long t = day.getTimeInMillis() + times[i] * 60000L;
				if (t > after) {
					return t;
				}
			}
		}
		return -1;
	}

	private boolean isRunDay(Calendar day, Calendar start) {
		String dayType = requestProperties.getProperty("periodically_execution_day_type", "daily");
		long days = Math.round((day.getTimeInMillis() - start.getTimeInMillis()) / 86400000.0);
		int dow = day.get(Calendar.DAY_OF_WEEK);
		if ("weekly".equalsIgnoreCase(dayType)) {
			int every = Math.max(1, intOf("weekly_every_weeks", 1));
			Calendar weekOfStart = (Calendar) start.clone();
			weekOfStart.add(Calendar.DAY_OF_MONTH, 1 - weekOfStart.get(Calendar.DAY_OF_WEEK));
			long weeks = Math.round((day.getTimeInMillis() - weekOfStart.getTimeInMillis()) / 86400000.0) / 7;
			String check = requestProperties.getProperty("weekly_" + DAY_NAMES[dow - 1] + "_check", "");
			return weeks % every == 0 && ("check".equalsIgnoreCase(check) || "true".equalsIgnoreCase(check));
		}
		if ("monthly".equalsIgnoreCase(dayType)) {
			int every = Math.max(1, intOf("monthly_every_months", 1));
			int months = (day.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12 + day.get(Calendar.MONTH) - start.get(Calendar.MONTH);
			if (months % every != 0) {
				return false;
			}
			int dom = day.get(Calendar.DAY_OF_MONTH);
			int last = day.getActualMaximum(Calendar.DAY_OF_MONTH);
			String monthlyType = requestProperties.getProperty("monthly_type", "");
			if (monthlyType.toLowerCase().indexOf("week") >= 0) {
				String which = requestProperties.getProperty("monthly_which_week", "1").trim();
				if (dow != dayOfWeek(requestProperties.getProperty("monthly_which_week_day", ""))) {
					return false;
				}
				if ("last".equalsIgnoreCase(which) || "L".equalsIgnoreCase(which) || "5".equals(which)) {
					return dom + 7 > last;
				}
				return (dom - 1) / 7 + 1 == intOf("monthly_which_week", 1);
			}
			String list = requestProperties.getProperty("monthly_days", "");
			if (list.trim().length() == 0) {
				list = requestProperties.getProperty("monthly_user_defined_days", "");
			}
			StringTokenizer st = new StringTokenizer(list, ",; ");
			while (st.hasMoreTokens()) {
				String d = st.nextToken();
				if ("L".equalsIgnoreCase(d) || "last".equalsIgnoreCase(d)) {
					if (dom == last) {
						return true;
					}
				} else if (toInt(d, -1) == dom || (toInt(d, -1) > last && dom == last)) {
					return true;
				}
			}
			return false;
		}
		if ("weekday".equalsIgnoreCase(requestProperties.getProperty("daily_type", ""))
				|| "weekdays".equalsIgnoreCase(requestProperties.getProperty("daily_type", ""))) {
			return dow != Calendar.SATURDAY && dow != Calendar.SUNDAY;
		}
		return days % Math.max(1, intOf("daily_every_days", 1)) == 0;
	}

	/** Run times of a day, in minutes after midnight, ascending */
	private int[] timesOfDay() {
		String timeType = requestProperties.getProperty("periodically_execution_time_type", "once");
		List<Integer> times = new ArrayList<Integer>();
		if ("repeat".equalsIgnoreCase(timeType)) {
			int from = intOf("repeat_start_hour", 0) * 60 + intOf("repeat_start_minute", 0);
			int to = intOf("repeat_end_hour", 23) * 60 + intOf("repeat_end_minute", 59);
			int step = intOf("repeat_every_hours", 0) * 60 + intOf("repeat_every_minutes", 0);
			for (int t = from; t <= to && t < 1440; t += step) {
				times.add(Integer.valueOf(t));
				if (step <= 0) {
					break;
				}
			}
		} else if ("user_defined".equalsIgnoreCase(timeType)) {
			StringTokenizer st = new StringTokenizer(requestProperties.getProperty("user_defined_time", ""), ",; ");
			while (st.hasMoreTokens()) {
				String hm = st.nextToken();
				int colon = hm.indexOf(':');
				if (colon > 0) {
					times.add(Integer.valueOf(toInt(hm.substring(0, colon), 0) * 60 + toInt(hm.substring(colon + 1), 0)));
				}
			}
			Collections.sort(times);
		} else {
			times.add(Integer.valueOf(intOf("once_hour", 0) * 60 + intOf("once_min", 0)));
		}
		int[] result = new int[times.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = times.get(i).intValue();
		}
		return result;
	}

	private boolean isHoliday(Calendar day) {
		String holiday = requestProperties.getProperty("task_holiday", "").trim();
		return holiday.length() > 0 && PropertiesManager.isTaskHoliday() && TaskHolidayLoader.getInstance().isHoliday(holiday, day);
	}

	private static int dayOfWeek(String name) {
		String s = name.trim().toLowerCase();
		for (int i = 0; i < DAY_NAMES.length; i++) {
			if (s.length() >= 3 && DAY_NAMES[i].startsWith(s)) {
				return i + 1;
			}
		}
		return toInt(s, 1);
	}

	private Calendar dateOf(String prefix, Calendar defaultValue) {
		int year = intOf(prefix + "year", -1);
		if (year < 0) {
			return defaultValue;
		}
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, intOf(prefix + "month", 1) - 1, intOf(prefix + "day", 1));
		return c;
	}

	private static void clearTime(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}

	private int intOf(String key, int defaultValue) {
		return toInt(requestProperties.getProperty(key, ""), defaultValue);
	}

	private static int toInt(String s, int defaultValue) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Replaces the date variables $OZ.#pattern# (a SimpleDateFormat pattern) by the current date.
	 */
	protected String resolveValue(String value) throws SchedulerException {
		if (value == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		int from = 0;
		int start;
		while ((start = value.indexOf("$OZ.#", from)) >= 0) {
			int end = value.indexOf('#', start + 5);
			if (end < 0) {
				break;
			}
			sb.append(value.substring(from, start));
			try {
				sb.append(new SimpleDateFormat(value.substring(start + 5, end)).format(new Date()));
			} catch (IllegalArgumentException e) {
				throw new SchedulerException(20101000, "Invalid variable " + value.substring(start, end + 1) + " : " + e.getMessage());
			}
			from = end + 1;
		}
		sb.append(value.substring(from));
		return sb.toString();
	}

	/** The export (viewer) properties */
	public SortProperties getProperties() {
		return exportProperties;
	}

	public SortProperties getExportProperties() {
		return exportProperties;
	}

	/** The request (cfg) properties, as saved in the task file */
	public SortProperties getRequestProperties() {
		return requestProperties;
	}

	public ServerInfo getServerInfo() {
		return serverInfo;
	}

	public void setServerInfo(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}

	public String getTaskID() {
		return taskID;
	}

	public String getTaskInfoFilePath() {
		return taskInfoFilePath;
	}

	/**
	 * Sets the task file; its name is the task ID.
	 */
	public void setTaskInfoFilePath(String path) {
		this.taskInfoFilePath = path;
		this.taskID = new File(path).getName();
		this.taskFileName = schedulingType == SCHEDULE_IMMEDIATELY ? null : taskID;
	}

	/** The task file path, for messages */
	public String getFileName() {
		return taskInfoFilePath;
	}

	/**
	 * Deletes the task file; true when it is gone (also when there was none).
	 */
	public boolean deleteTaskFile() {
		if (taskInfoFilePath == null) {
			return true;
		}
		File file = new File(taskInfoFilePath);
		return !file.exists() || file.delete();
	}

	public boolean deleteTaskInfoFile() {
		return deleteTaskFile();
	}

	public String getTaskName() {
		String name = requestProperties.getProperty("task_name", "");
		return name.length() == 0 ? String.valueOf(taskID) : name;
	}

	/** The group: "/" or "/a/b" */
	public String getTaskGroupName() {
		return taskGroupName;
	}

	public void setTaskGroupName(String taskGroupName) {
		this.taskGroupName = taskGroupName;
		requestProperties.setProperty("task_group", taskGroupName);
	}

	public String getOwnerID() {
		return requestProperties.getProperty(KEY_OWNER, "");
	}

	/** Report names (connection.reportname of the root and the children), separated by ';' */
	public String getReportName() {
		StringBuffer sb = new StringBuffer();
		Vector keys = exportProperties.propertyNames();
		for (int i = 0; i < keys.size(); i++) {
			String key = (String) keys.elementAt(i);
			if (key.equals("connection.reportname") || (key.startsWith("child") && key.endsWith(".connection.reportname"))) {
				if (sb.length() > 0) {
					sb.append(';');
				}
				sb.append(exportProperties.getProperty(key, ""));
			}
		}
		return sb.toString();
	}

	/** The report folders (categories), separated by ';' */
	public String getCategoryName() {
		return getPaths();
	}

	public int getSchedulingType() {
		return schedulingType;
	}

	public String getSchedulingTypeStr() {
		switch (schedulingType) {
		case SCHEDULE_ONCE:
			return "Once";
		case SCHEDULE_PERIODICALLY:
			return "Periodically";
		default:
			return "Immediately";
		}
	}

	public synchronized String getNextRunTimeStr() {
		if (schedulingType == SCHEDULE_IMMEDIATELY || nextRunTime < 0) {
			return "";
		}
		return new SimpleDateFormat(TIME_FORMAT).format(new Date(nextRunTime));
	}

	public String getLastRunTimeStr() {
		return lastRunTimeStr;
	}

	public void setLastRunTimeStr(String lastRunTimeStr) {
		this.lastRunTimeStr = lastRunTimeStr == null ? "" : lastRunTimeStr;
	}

	public char getStatus() {
		return status;
	}

	public void setStatus(char status) {
		this.status = status;
	}

	public long getWaitStartTime() {
		return waitStartTime;
	}

	public void setWaitStartTime(long waitStartTime) {
		this.waitStartTime = waitStartTime;
	}

	/** The viewer time-out of this task in minutes (task_timeout), 0 for the scheduler's ViewerTimeout */
	public int getViewerTimeout() {
		return intOf("task_timeout", 0);
	}
}
