package oz.scheduler.thread;

import com.forcs.log4oz.OZLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import oz.framework.log.OZLogManager;
import oz.scheduler.DirectExportResult;
import oz.scheduler.DirectPrintResult;
import oz.scheduler.SchedulerException;
import oz.scheduler.export.ExportConfigBase;
import oz.scheduler.export.ExportEntry;
import oz.scheduler.export.ExportSettings;
import oz.scheduler.export.UserFormHdmSettings;
import oz.scheduler.main.PropertiesManager;
import oz.util.SortProperties;
import oz.version.OZSCHEDULERVER;

/**
 * Runs the report viewer for one task in a child process.
 * <p>
 * The session writes the viewer parameters of the task (its sections, the silent export or print
 * settings, export.path and one &lt;kind&gt;.filename per output) as a properties file
 * &lt;TempRepositoryFilePath&gt;/&lt;task&gt;_&lt;serial&gt;.param, starts
 * "java -cp &lt;viewer folder&gt;/*:&lt;class path&gt; oz.api.OZReportAPI &lt;param file&gt;", waits for it
 * under the viewer time-out, and takes the output files the viewer wrote into the work folder
 * &lt;TempRepositoryFilePath&gt;/&lt;task&gt;_&lt;serial&gt;/: to the repository (RepositoryFileRootPath
 * plus the folder of the output name) or as bytes.
 */
public class ViewerProcessSession {
	private static final OZLog logger = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".ViewerProcessSession");

	/** The class the viewer process runs */
	public static final String VIEWER_MAIN = "oz.api.OZReportAPI";

	OZLog cat = logger;
	/** The task */
	ExportConfigBase session;
	private String taskID;
	private File paramFile;

	public ViewerProcessSession() {
	}

	public ViewerProcessSession(ExportConfigBase task) {
		this.session = task;
		this.taskID = task.getTaskID();
	}

	public void setTaskID(String taskID) {
		this.taskID = taskID;
	}

	/** The viewer time-out of the task in minutes, 0 for the scheduler's */
	public int getViewerTimeout() {
		return session == null ? 0 : session.getViewerTimeout();
	}

	/**
	 * Exports the task now and puts the outputs into the repository.
	 * @param failOnError throw when the export fails (otherwise the result says so)
	 */
	public DirectExportResult export(boolean failOnError) throws SchedulerException {
		DirectExportResult result = new DirectExportResult();
		result.taskID = String.valueOf(taskID);
		try {
			File work = prepare(false);
			runViewer(work);
			result.exportFileList = collect(work, true, null);
			result.isSuccessful = true;
		} catch (SchedulerException e) {
			cat.error("[Task ID : " + taskID + "] " + e.getMessage());
			if (failOnError) {
				throw e;
			}
			result.errorMsg = e.getMessage();
		}
		return result;
	}

	/**
	 * Exports the task now and returns the outputs: output name to byte[].
	 */
	public Hashtable exportByteArray(boolean failOnError) throws SchedulerException {
		Hashtable files = new Hashtable();
		try {
			File work = prepare(false);
			runViewer(work);
			collect(work, false, files);
		} catch (SchedulerException e) {
			cat.error("[Task ID : " + taskID + "] " + e.getMessage());
			if (failOnError) {
				throw e;
			}
		}
		return files;
	}

	public DirectPrintResult print() throws SchedulerException {
		DirectPrintResult result = new DirectPrintResult();
		result.taskID = String.valueOf(taskID);
		try {
			File work = prepare(true);
			runViewer(work);
			cleanUp(work);
			result.isSuccessful = true;
		} catch (SchedulerException e) {
			cat.error("[Task ID : " + taskID + "] " + e.getMessage());
			result.errorMsg = e.getMessage();
		}
		return result;
	}

	/**
	 * Makes the report of a user-form task into the repository.
	 */
	public boolean createReport(UserFormHdmSettings task, SortProperties request, SortProperties export) throws SchedulerException {
		this.session = task;
		return export(true).isSuccessful;
	}

	private void runViewer(File work) throws SchedulerException {
		Process process = launch(work);
		ViewerTimeoutChecker checker = new ViewerTimeoutChecker(this, process);
		checker.start();
		waitFor(process, checker);
		if (checker.isTimedOut()) {
			throw new SchedulerException(20101009, "The viewer did not end in the viewer time-out and was stopped.");
		}
	}

	/**
	 * Waits for the viewer to end, then ends the time-out watch.
	 */
	static int waitFor(Process process, Thread watch) throws SchedulerException {
		int exit;
		try {
			exit = process.waitFor();
		} catch (InterruptedException e) {
			process.destroy();
			throw new SchedulerException(20101009, "Waiting for the viewer was interrupted.");
		} finally {
			PeriodicCheckThread.unregisterProcess(process);
			if (watch instanceof ViewerTimeoutChecker) {
				((ViewerTimeoutChecker) watch).setPaused(true);
			} else if (watch instanceof ViewerTimeoutMonitor) {
				((ViewerTimeoutMonitor) watch).setPaused(true);
			}
			try {
				watch.join();
			} catch (InterruptedException e) {
			}
		}
		return exit;
	}

	/**
	 * Writes the viewer parameters of the task; returns the work folder the viewer writes into.
	 */
	File prepare(boolean print) throws SchedulerException {
		if (!(session instanceof ExportSettings)) {
			throw new SchedulerException(20101000, "No task to run.");
		}
		ExportSettings task = (ExportSettings) session;
		String name = (taskID == null ? "IMMEDIATE" : taskID) + "_" + PropertiesManager.getSerialIndex();
		File work = new File(PropertiesManager.getTempRepositoryDir(), name);
		if (!work.mkdirs()) {
			throw new SchedulerException(20601001, "can't make a directory '" + work + "'..");
		}
		Properties params = new Properties();
		params.setProperty("export.path", work.getAbsolutePath());
		Vector sections = task.getSectionNames();
		for (int i = 0; i < sections.size(); i++) {
			String section = (String) sections.elementAt(i);
			String prefix = section.length() == 0 ? "" : section + ".";
			task.runExternalProgram(section);
			SortProperties props = (SortProperties) task.getSections().get(section);
			Vector keys = props.propertyNames();
			for (int j = 0; j < keys.size(); j++) {
				String key = (String) keys.elementAt(j);
				params.setProperty(prefix + key, task.applyArgs(section, key, props.getProperty(key, "")));
			}
			addLines(params, print ? ExportSettings.buildPrintConfig(section) : ExportSettings.buildExportConfig(section));
			params.setProperty(prefix + "export.path", work.getAbsolutePath());
		}
		if (!print) {
			Vector entries = task.getEntries();
			for (int i = 0; i < entries.size(); i++) {
				ExportEntry entry = (ExportEntry) entries.elementAt(i);
				entry.outputName = entry.fileName;
				task.resolveExportName(entry.getKind(), entry);
				params.setProperty(entry.getKind() + ".filename", entry.outputName);
			}
		}
		paramFile = new File(PropertiesManager.getTempRepositoryDir(), name + ".param");
		OutputStream out = null;
		try {
			out = new FileOutputStream(paramFile);
			params.store(new OutputStreamWriter(out, "UTF-8"), "OZ Scheduler viewer parameters of task " + taskID);
		} catch (IOException e) {
			throw new SchedulerException(20101006, "Can't write the viewer parameter file " + paramFile + ". " + e.getMessage());
		} finally {
			close(out);
		}
		return work;
	}

	private static void addLines(Properties params, String lines) {
		try {
			BufferedReader r = new BufferedReader(new StringReader(lines));
			String line;
			while ((line = r.readLine()) != null) {
				int eq = line.indexOf('=');
				if (eq > 0) {
					params.setProperty(line.substring(0, eq), line.substring(eq + 1));
				}
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Starts the viewer process over the parameter file written by prepare.
	 */
	Process launch(File work) throws SchedulerException {
		Process process = startViewer(paramFile, new File(work, "viewer.log"));
		cat.debug("[Task ID : " + taskID + "] Viewer process is started over " + paramFile + ".");
		return process;
	}

	/**
	 * Starts "java -cp &lt;viewer folder&gt;/*:&lt;class path&gt; oz.api.OZReportAPI &lt;param file&gt;"
	 * (the viewer folder: %SCH_HOME%/aviewer for ViewerType ActiveX, %SCH_HOME%/viewer otherwise),
	 * its output going to the log file, and registers the process with PeriodicCheckThread.
	 */
	public static Process startViewer(File paramFile, File logFile) throws SchedulerException {
		String viewerDir = "ActiveX".equalsIgnoreCase(PropertiesManager.getViewerType()) ? PropertiesManager.getAViewerDir() : PropertiesManager.getViewerDir();
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		command.add(viewerDir + File.separator + "*" + File.pathSeparator + System.getProperty("java.class.path"));
		command.add(VIEWER_MAIN);
		command.add(paramFile.getAbsolutePath());
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.redirectErrorStream(true);
		builder.redirectOutput(logFile);
		try {
			Process process = builder.start();
			PeriodicCheckThread.registerProcess(process);
			return process;
		} catch (IOException e) {
			throw new SchedulerException(20101009, "Can't start the viewer process. " + e.getMessage());
		}
	}

	/**
	 * Takes the outputs the viewer wrote: into the repository (returns their paths), or into files (name to bytes).
	 */
	String[] collect(File work, boolean toRepository, Hashtable files) throws SchedulerException {
		Vector entries = ((ExportSettings) session).getEntries();
		List<String> result = new ArrayList<String>();
		try {
			for (int i = 0; i < entries.size(); i++) {
				ExportEntry entry = (ExportEntry) entries.elementAt(i);
				File output = new File(work, entry.outputName);
				if (!output.isFile()) {
					throw new SchedulerException(20101010, "The viewer did not make the output " + entry.outputName + ". See " + new File(work, "viewer.log") + ".");
				}
				if (toRepository) {
					File target = new File(PropertiesManager.getRepositoryRootDir() + (entry.hasNoDirectory() ? "/" : entry.getDirectory()), entry.outputName);
					target = uniqueTarget(target);
					target.getParentFile().mkdirs();
					copy(output, target);
					result.add(target.getPath());
				} else {
					files.put(entry.outputName, readBytes(output));
					result.add(entry.outputName);
				}
			}
		} finally {
			cleanUp(work);
		}
		return result.toArray(new String[result.size()]);
	}

	private static File uniqueTarget(File target) {
		if (!PropertiesManager.getUniqueFileName() || !target.exists()) {
			return target;
		}
		String name = target.getName();
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		File candidate;
		int n = 1;
		do {
			candidate = new File(target.getParentFile(), base + "(" + n++ + ")" + ext);
		} while (candidate.exists());
		return candidate;
	}

	void cleanUp(File work) {
		File[] files = work.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
		work.delete();
		if (paramFile != null && PropertiesManager.isRemoveParamFile() != PropertiesManager.REMOVE_PARAM_FILE_FALSE) {
			paramFile.delete();
		}
	}

	private static void copy(File from, File to) throws SchedulerException {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} catch (IOException e) {
			throw new SchedulerException(20101006, "Can't write " + to + ". " + e.getMessage());
		} finally {
			close(in);
			close(out);
		}
	}

	private static byte[] readBytes(File file) throws SchedulerException {
		byte[] data = new byte[(int) file.length()];
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			int off = 0;
			int n;
			while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
				off += n;
			}
			return data;
		} catch (IOException e) {
			throw new SchedulerException(20101006, "Can't read " + file + ". " + e.getMessage());
		} finally {
			close(in);
		}
	}

	private static void close(java.io.Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
		}
	}
}
