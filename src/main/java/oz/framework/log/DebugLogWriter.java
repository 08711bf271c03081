package oz.framework.log;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Appends to the viewer debug log of one viewer (VIEWER_DEBUG_FILE.LOCATION/&lt;processor id&gt;.log),
 * in its own thread: what the viewer reports (kind VIEWER: report path and parameters, request 1928)
 * and what the server logged while binding for it (kind SERVER: the message, which OZDataModuleImpl
 * already marks with ###odi_start###, ###set_start###...). A new file starts with the processor id;
 * a viewer entry is ###parameter_start###, the time, the report, the parameters, ###parameter_end###,
 * as the console's ViewerDebugList and ViewerDebugInfo read them.
 */
public class DebugLogWriter extends Thread {

	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".DebugLogWriter");

	/** kinds of entries */
	public static final int VIEWER = 1;
	public static final int SERVER = 2;

	/** writers of the same directory append one at a time */
	private static final Object lock = new Object();

	private String processorID;
	private int kind;
	private String path;
	private String parameterText;
	private String message;

	/**
	 * @param processorID the id of the viewer the log belongs to
	 * @param kind VIEWER or SERVER
	 */
	public DebugLogWriter(String processorID, int kind) {
		this.processorID = processorID;
		this.kind = kind;
		setDaemon(true);
	}

	/** @param path the report the viewer opened */
	public void setPath(String path) {
		this.path = path;
	}

	/** @param parameterText the viewer's parameters */
	public void setParameterText(String parameterText) {
		this.parameterText = parameterText;
	}

	/** @param message the server's debug log of a bind */
	public void setMessage(String message) {
		this.message = message;
	}

	public void run() {
		String dir = OZLogManager.getViewerDebugLOC();
		if (dir == null || dir.length() == 0 || processorID == null || processorID.length() == 0) {
			return;
		}
		String sep = System.getProperty("line.separator");
		StringBuffer text = new StringBuffer();
		if (kind == VIEWER) {
			text.append("###parameter_start###").append(sep);
			text.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).append(sep);
			text.append(path == null ? "" : path).append(sep);
			if (parameterText != null && parameterText.length() > 0) {
				text.append(parameterText).append(sep);
			}
			text.append("###parameter_end###").append(sep);
		} else {
			text.append(message == null ? "" : message);
		}
		synchronized (lock) {
			Writer out = null;
			try {
				File d = new File(dir);
				d.mkdirs();
				File file = new File(d, processorID.replaceAll("[\\\\/:*?\"<>|]", "_") + ".log");
				boolean isNew = !file.exists();
				out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
				if (isNew) {
					out.write(processorID + sep);
				}
				out.write(text.toString());
			} catch (IOException e) {
				logger.warn("Fail to write the viewer debug log of " + processorID + " : " + e.getMessage());
			} finally {
				try {
					if (out != null) out.close();
				} catch (IOException ignore) {
				}
			}
		}
	}
}
