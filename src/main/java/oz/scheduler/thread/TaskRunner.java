package oz.scheduler.thread;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerConstants;
import oz.scheduler.SchedulerException;
import oz.scheduler.export.ExportConfigBase;
import oz.scheduler.export.ExportEntry;
import oz.scheduler.export.ExportSettings;
import oz.scheduler.export.ServerInfoUtil;
import oz.scheduler.main.PropertiesManager;
import oz.scheduler.main.TaskManager;
import oz.scheduler.udl.impl.OZEndTargetImpl;
import oz.util.SortProperties;
import oz.version.OZSCHEDULERVER;

/**
 * Runs one due task: the viewer (ViewerProcessSession, watched by ViewerTimeoutMonitor), retries,
 * the result log, the mail and the user-defined log; then gives its viewer slot back.
 * <p>
 * Result log: &lt;task folder&gt;/&lt;server folder&gt;/result.log, one record per run:
 * "######" + owner, "yyyyMMdd : " + task ID, then CompletedTime=yyyy-MM-dd HH:mm:ss (elapsed),
 * IsSuccessful=, FormFileName=, ParamInfo=, SchedulingType=, ExportFileList=, ErrorMsg=, FormCategoryName=,
 * TaskName=, TaskGroupName= (line ends of the values as \u001f), as OutterProcAPI.getTaskResultList reads them.
 * The file rolls over at ResultLog.MaxFileSize into result.log.1 ..
 * result.log.&lt;MaxBackupIndex&gt;.
 */
public class TaskRunner extends Thread {
	private static final OZLog logger = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".TaskRunner");
	private static final Object resultLogLock = new Object();
	private static Vector taskGroups = null;

	final ExportConfigBase task;
	ViewerProcessSession session;
	OZLog cat = logger;

	public TaskRunner(ExportConfigBase task) {
		super("TaskRunner-" + task.getTaskID());
		this.task = task;
		this.session = new ViewerProcessSession(task);
	}

	/** The task vector of TaskManager, notified when a run ends */
	public static void setTaskGroups(Vector groups) {
		taskGroups = groups;
	}

	/**
	 * The part of a task file name made of report names: their file names without extension, joined by '_'.
	 */
	public static String joinReportNames(String[] reportNames) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < reportNames.length; i++) {
			String name = reportNames[i].replace('\\', '/');
			name = name.substring(name.lastIndexOf('/') + 1);
			int dot = name.lastIndexOf('.');
			if (dot > 0) {
				name = name.substring(0, dot);
			}
			if (name.length() == 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('_');
			}
			for (int j = 0; j < name.length(); j++) {
				char c = name.charAt(j);
				sb.append(TaskManager.invalidTaskNameChars.indexOf(c) >= 0 || c < ' ' ? '_' : c);
			}
		}
		return sb.length() == 0 ? "task" : sb.toString();
	}

	@Override
	public void run() {
		long start = System.currentTimeMillis();
		try {
			if (!TaskManager.removeWaitingTask(task) && task.getWaitStartTime() > 0) {
				// its wait timed out while it was queued
				return;
			}
			task.setStatus(SchedulerConstants.STATUS_RUNNING);
			task.setLastRunTimeStr(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(start)));
			cat.info("[Task ID : " + task.getTaskID() + "] Task is started.");

			String[] files = new String[0];
			String error = "";
			boolean ok = false;
			int tries = 1;
			if (PropertiesManager.getTaskRetry()) {
				tries += Math.max(0, toInt(task.getRequestProperties().getProperty("task_retry_count", "0")));
			}
			for (int i = 0; i < tries && !ok; i++) {
				try {
					files = runViewer();
					ok = true;
				} catch (SchedulerException e) {
					error = e.getMessage();
					cat.error("[Task ID : " + task.getTaskID() + "] Task failed" + (i + 1 < tries ? ", it is tried again. " : ". ") + error);
				}
			}
			long end = System.currentTimeMillis();
			writeResultLog(task, ok, files, error, start, end);
			sendMail(ok, files, error);

			OZEndTargetImpl target = new OZEndTargetImpl();
			target.setTaskID(task.getTaskID());
			target.setSuccessfulString(String.valueOf(ok));
			target.setErrorMsg(error);
			target.setExportMap(task.getExportProperties());
			PropertiesManager.setTraceUDL(target);
			cat.info("[Task ID : " + task.getTaskID() + "] Task is ended. (" + (ok ? "success" : "failure") + ", " + (end - start) / 1000.0 + " sec)");
		} catch (Throwable t) {
			cat.error("[Task ID : " + task.getTaskID() + "] Error in running the task.", t);
		} finally {
			if (task.getStatus() == SchedulerConstants.STATUS_RUNNING) {
				task.setStatus(SchedulerConstants.STATUS_WAITING);
			}
			PeriodicCheckThread.taskCounter.release();
			if (taskGroups != null) {
				synchronized (taskGroups) {
					taskGroups.notifyAll();
				}
			}
		}
	}

	private String[] runViewer() throws SchedulerException {
		File work = session.prepare(false);
		Process process = session.launch(work);
		ViewerTimeoutMonitor monitor = new ViewerTimeoutMonitor(this, process);
		monitor.start();
		int exit = ViewerProcessSession.waitFor(process, monitor);
		if (monitor.isTimedOut()) {
			session.cleanUp(work);
			throw new SchedulerException(20101009, "The viewer did not end in the viewer time-out and was stopped.");
		}
		if (exit != 0) {
			cat.warn("[Task ID : " + task.getTaskID() + "] The viewer ended with status " + exit + ".");
		}
		return session.collect(work, true, null);
	}

	/**
	 * Appends a record to the result log of the task's server.
	 */
	static void writeResultLog(ExportConfigBase task, boolean ok, String[] files, String error, long start, long end) {
		File log = new File(PropertiesManager.getTaskInfoDir(), ServerInfoUtil.getDirName(task.getServerInfo()) + "/" + SchedulerConstants.RESULT_LOG);
		StringBuffer fileList = new StringBuffer();
		for (int i = 0; i < files.length; i++) {
			fileList.append(i == 0 ? "" : ";").append(files[i]);
		}
		synchronized (resultLogLock) {
			rollOver(log);
			PrintWriter pw = null;
			try {
				log.getParentFile().mkdirs();
				pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(log, true), "UTF-8"));
				pw.print("######" + task.getOwnerID() + "\n");
				pw.print(new SimpleDateFormat("yyyyMMdd").format(new Date(end)) + " : " + task.getTaskID() + "\n");
				pw.print("CompletedTime=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(end)) + " (" + (end - start) / 1000.0 + " sec)\n");
				pw.print("IsSuccessful=" + ok + "\n");
				pw.print("FormFileName=" + oneLine(task.getReportName()) + "\n");
				pw.print("ParamInfo=" + oneLine(parameters(task)) + "\n");
				pw.print("SchedulingType=" + task.getSchedulingTypeStr() + "\n");
				pw.print("ExportFileList=" + oneLine(fileList.toString()) + "\n");
				pw.print("ErrorMsg=" + oneLine(error) + "\n");
				pw.print("FormCategoryName=" + oneLine(((ExportSettings) task).getPaths()) + "\n");
				pw.print("TaskName=" + oneLine(task.getTaskName()) + "\n");
				pw.print("TaskGroupName=" + oneLine(task.getTaskGroupName()) + "\n");
			} catch (IOException e) {
				logger.error("[File name : " + log + "] Can't write the result log. " + e.getMessage());
			} finally {
				if (pw != null) {
					pw.close();
				}
			}
		}
	}

	private static void rollOver(File log) {
		long max = PropertiesManager.getMaxResultFileSize();
		if (max <= 0 || !log.exists() || log.length() < max) {
			return;
		}
		int backups = PropertiesManager.getMaxResultBackupIndex();
		for (int i = backups; i >= 1; i--) {
			File from = i == 1 ? log : new File(log.getPath() + "." + (i - 1));
			File to = new File(log.getPath() + "." + i);
			if (from.exists()) {
				to.delete();
				from.renameTo(to);
			}
		}
		if (backups <= 0) {
			log.delete();
		}
	}

	private static String oneLine(String s) {
		return s == null ? "" : s.replace("\r\n", "\u001f").replace('\n', '\u001f').replace('\r', '\u001f');
	}

	/** The report parameters (connection.args*) of the task, separated by ';' */
	private static String parameters(ExportConfigBase task) {
		StringBuffer sb = new StringBuffer();
		SortProperties props = task.getExportProperties();
		Vector keys = props.propertyNames();
		for (int i = 0; i < keys.size(); i++) {
			String key = (String) keys.elementAt(i);
			if (key.indexOf("connection.args") >= 0) {
				sb.append(sb.length() == 0 ? "" : ";").append(props.getProperty(key, ""));
			}
		}
		return sb.toString();
	}

	private static boolean isChecked(String value) {
		return "check".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
	}

	/**
	 * Mails the result when mail_check is set (or when the task failed and mail_notify_error_check is set),
	 * with the outputs marked as mail attachments.
	 */
	private void sendMail(boolean ok, String[] files, String error) {
		SortProperties req = task.getRequestProperties();
		if (!(isChecked(req.getProperty("mail_check")) || (!ok && isChecked(req.getProperty("mail_notify_error_check"))))) {
			return;
		}
		String[] mailInfo = PropertiesManager.getMailInfo();
		if (mailInfo[0] == null || mailInfo[0].length() == 0) {
			cat.warn("[Task ID : " + task.getTaskID() + "] No SMTPServer is set; the result mail is not sent.");
			return;
		}
		Properties props = new Properties();
		props.put("mail.smtp.host", mailInfo[0]);
		props.put("mail.smtp.port", mailInfo[1]);
		if (PropertiesManager.getSMTPAuthenticator() != null) {
			props.put("mail.smtp.auth", "true");
		}
		if (PropertiesManager.enableSSL()) {
			props.put("mail.smtp.ssl.enable", "true");
		}
		if (PropertiesManager.getSmtpConnectionTimeout() > 0) {
			props.put("mail.smtp.connectiontimeout", String.valueOf(PropertiesManager.getSmtpConnectionTimeout() * 1000));
		}
		if (PropertiesManager.getSmtpSendTimeout() > 0) {
			props.put("mail.smtp.timeout", String.valueOf(PropertiesManager.getSmtpSendTimeout() * 1000));
		}
		String[] extra = PropertiesManager.getJavaMailProperties();
		for (int i = 0; extra != null && i < extra.length; i++) {
			int eq = extra[i].indexOf('=');
			if (eq > 0) {
				props.put(extra[i].substring(0, eq), extra[i].substring(eq + 1));
			}
		}
		int tries = 1 + Math.max(0, PropertiesManager.getMailSendRetryCount());
		for (int i = 0; i < tries; i++) {
			try {
				Session mailSession = Session.getInstance(props, PropertiesManager.getSMTPAuthenticator());
				MimeMessage msg = new MimeMessage(mailSession);
				msg.setFrom(new InternetAddress(mailInfo[2]));
				addRecipients(msg, Message.RecipientType.TO, req.getProperty("mail_recipient_to", ""));
				addRecipients(msg, Message.RecipientType.CC, req.getProperty("mail_recipient_cc", ""));
				addRecipients(msg, Message.RecipientType.BCC, req.getProperty("mail_recipient_bcc", ""));
				String subject = req.getProperty("mail_subject", "");
				if (subject.length() == 0) {
					subject = task.getTaskName();
				}
				String prefix = PropertiesManager.getSubjectPrefix();
				msg.setSubject((prefix == null ? "" : prefix) + subject + (ok ? "" : " [failed]"), "UTF-8");
				MimeMultipart body = new MimeMultipart();
				MimeBodyPart text = new MimeBodyPart();
				text.setText(req.getProperty("mail_text_message", "") + (ok ? "" : "\n\n" + error), "UTF-8");
				body.addBodyPart(text);
				Vector entries = ((ExportSettings) task).getEntries();
				for (int j = 0; ok && j < entries.size() && j < files.length; j++) {
					if (((ExportEntry) entries.elementAt(j)).mailAttach) {
						MimeBodyPart attach = new MimeBodyPart();
						attach.setDataHandler(new DataHandler(new FileDataSource(files[j])));
						attach.setFileName(new File(files[j]).getName());
						body.addBodyPart(attach);
					}
				}
				msg.setContent(body);
				msg.setSentDate(new Date());
				Transport.send(msg);
				cat.info("[Task ID : " + task.getTaskID() + "] Result mail is sent.");
				return;
			} catch (Exception e) {
				cat.error("[Task ID : " + task.getTaskID() + "] Can't send the result mail. " + e.getMessage());
				if (i + 1 == tries) {
					return;
				}
				try {
					Thread.sleep(PropertiesManager.getMailSendRetryPeriodTime() * 1000L);
				} catch (InterruptedException ie) {
					return;
				}
			}
		}
	}

	private static void addRecipients(MimeMessage msg, Message.RecipientType type, String list) throws Exception {
		StringTokenizer st = new StringTokenizer(list, ",;");
		while (st.hasMoreTokens()) {
			String address = st.nextToken().trim();
			if (address.length() > 0) {
				msg.addRecipient(type, new InternetAddress(address));
			}
		}
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
