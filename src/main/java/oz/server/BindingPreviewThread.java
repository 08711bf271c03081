package oz.server;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Binding preview of the bare server (OZServer.setExportBindingPreview): binds a report against the
 * given server with the report viewer (oz.api.OZReportAPI, loaded by reflection as in ServerExport)
 * and writes the exported document, or its page images, to the export directory.
 * The caller polls OZServer.isAliveThread with the thread name until it ends.
 */
public class BindingPreviewThread extends Thread {

	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".BindingPreview");

	private static Method runToServerMethod = null;

	private String previewKey;
	private String fileName;
	private String serverIP;
	private boolean imageExport;
	private String exportDir;

	/**
	 * @param previewKey name of the exported files
	 * @param fileName the report to bind
	 * @param serverIP the server that binds the data: an http(s) URL or a host[:port] of the TCP server
	 * @param imageExport true to export page images (png), false for the bound document (ozd)
	 * @param exportDir directory of the exported files
	 */
	public BindingPreviewThread(String previewKey, String fileName, String serverIP, boolean imageExport, String exportDir) {
		this.previewKey = previewKey;
		this.fileName = fileName;
		this.serverIP = serverIP;
		this.imageExport = imageExport;
		this.exportDir = exportDir;
	}

	public void run() {
		String format = imageExport ? "png" : "ozd";
		try {
			Hashtable conf = new Hashtable();
			if (serverIP != null && serverIP.toLowerCase().startsWith("http")) {
				conf.put("connection.servlet", serverIP);
			} else {
				String host = serverIP == null || serverIP.length() == 0 ? "127.0.0.1" : serverIP;
				String port = String.valueOf(OZServer.BareStandAlone_port);
				int colon = host.lastIndexOf(':');
				if (colon > 0) {
					port = host.substring(colon + 1);
					host = host.substring(0, colon);
				}
				conf.put("connection.server", host);
				conf.put("connection.port", port);
			}
			conf.put("connection.reportname", fileName);
			conf.put("export.format", format);
			conf.put("export.path", exportDir);
			conf.put("export.filename", previewKey + "." + format);
			conf.put("export.mode", "silent");
			conf.put("export.confirmsave", "false");
			conf.put("applet.mode", "export");
			conf.put("applet.useprogressbar", "false");
			conf.put("applet.showerrormessage", "false");

			Object ozreport = Class.forName("oz.api.OZReportAPI").newInstance();
			if (runToServerMethod == null) {
				runToServerMethod = ozreport.getClass().getMethod("runToServer", Object.class, Object.class, Object.class, Hashtable.class, Object.class);
			}
			Hashtable result = (Hashtable) runToServerMethod.invoke(ozreport, null, null, null, conf, logger);

			new File(exportDir).mkdirs();
			for (Enumeration keys = result.keys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				Object data = result.get(key);
				if (key.endsWith(format) && data instanceof byte[]) {
					// a result key is a three-character prefix and the file name
					writeFile(new File(exportDir, key.length() > 3 ? key.substring(3) : key), (byte[]) data);
				}
			}
			logger.debug("Binding preview [" + getName() + "] of " + fileName + " exported to " + exportDir);
		} catch (Throwable error) {
			if (error instanceof InvocationTargetException && ((InvocationTargetException) error).getTargetException() != null) {
				error = ((InvocationTargetException) error).getTargetException();
			}
			logger.error("Binding preview [" + getName() + "] of " + fileName + " failed : " + error.getMessage(), error);
		}
	}

	private static void writeFile(File file, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}
