package oz.scheduler.export;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.Vector;

import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.util.SortProperties;

/**
 * Task folders and task files.
 * <p>
 * The tasks of an OZ Server live in &lt;SchedulingInfoFilePath&gt;/&lt;getDirName(server)&gt;&lt;group&gt;/&lt;task ID&gt;.
 * A task file is UTF-8 text in the java.util.Properties syntax: each request (cfg) property as
 * "request.KEY=VALUE", each export (viewer) property as "export.KEY=VALUE", in their order.
 * The owner and the server of the task are request properties (scheduler.owner, scheduler.server_*);
 * passwords are not kept.
 */
public class ServerInfoUtil {
	private static final String REQUEST_PREFIX = "request.";
	private static final String EXPORT_PREFIX = "export.";
	private static final ServerInfoUtil instance = new ServerInfoUtil();

	public static ServerInfoUtil getInstance() {
		return instance;
	}

	/**
	 * Name of the server's folder: "IP_port" for a daemon, the URL without its scheme for a servlet,
	 * with the characters a file name can't hold replaced by '_'.
	 */
	public static String getDirName(ServerInfo info) {
		String name;
		if (info.getIsDaemon()) {
			name = info.getIP() + "_" + info.getPortNo();
		} else {
			name = info.getURL();
			int scheme = name.indexOf("://");
			if (scheme >= 0) {
				name = name.substring(scheme + 3);
			}
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			sb.append(Character.isLetterOrDigit(c) || c == '.' || c == '-' ? c : '_');
		}
		return sb.length() == 0 ? "_" : sb.toString();
	}

	public static String getServerDirName(ServerInfo info) {
		return getDirName(info);
	}

	/**
	 * Makes the task of the given properties. The owner and the server are written into the request properties.
	 * A request whose task_type is SDM makes a user-form task, any other a report task.
	 */
	public ExportConfigBase createTask(ServerInfo info, SortProperties request, SortProperties export) throws SchedulerException {
		if (info != null) {
			if (request.getProperty(ExportConfigBase.KEY_OWNER) == null) {
				request.setProperty(ExportConfigBase.KEY_OWNER, info.getID());
			}
			request.setProperty(ExportConfigBase.KEY_SERVER_URL, info.getURL());
			request.setProperty(ExportConfigBase.KEY_SERVER_IP, info.getIP());
			request.setProperty(ExportConfigBase.KEY_SERVER_PORT, String.valueOf(info.getPortNo()));
			request.setProperty(ExportConfigBase.KEY_SERVER_DAEMON, String.valueOf(info.getIsDaemon()));
		}
		ExportSettings task = "SDM".equalsIgnoreCase(request.getProperty("task_type", "")) ? new UserFormHdmSettings() : new ExportSettings();
		task.init(info, request, export);
		Vector keys = export.propertyNames();
		for (int i = 0; i < keys.size(); i++) {
			String key = (String) keys.elementAt(i);
			String value = export.getProperty(key, "");
			task.addProperty(export, key, value);
			task.markMailEntry(export, key, value);
			task.recordExternalProgram(key, value);
		}
		keys = request.propertyNames();
		for (int i = 0; i < keys.size(); i++) {
			String key = (String) keys.elementAt(i);
			task.recordExternalProgram(key, request.getProperty(key, ""));
		}
		return task;
	}

	/**
	 * The server a task file names (request properties scheduler.server_*).
	 */
	public static ServerInfo serverOf(SortProperties request) {
		ServerInfo info = new ServerInfo();
		info.setURL(request.getProperty(ExportConfigBase.KEY_SERVER_URL, ""));
		info.setIP(request.getProperty(ExportConfigBase.KEY_SERVER_IP, ""));
		try {
			info.setPortNo(Integer.parseInt(request.getProperty(ExportConfigBase.KEY_SERVER_PORT, "0")));
		} catch (NumberFormatException e) {
		}
		info.setIsDaemon("true".equalsIgnoreCase(request.getProperty(ExportConfigBase.KEY_SERVER_DAEMON, "false")));
		info.setID(request.getProperty(ExportConfigBase.KEY_OWNER, ""));
		return info;
	}

	/**
	 * The bytes of a task file.
	 */
	public byte[] serialize(SortProperties request, SortProperties export) {
		StringBuffer sb = new StringBuffer();
		append(sb, REQUEST_PREFIX, request);
		append(sb, EXPORT_PREFIX, export);
		try {
			return sb.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return sb.toString().getBytes();
		}
	}

	private static void append(StringBuffer sb, String prefix, SortProperties props) {
		Vector keys = props.propertyNames();
		for (int i = 0; i < keys.size(); i++) {
			String key = (String) keys.elementAt(i);
			sb.append(escape(prefix + key, true)).append('=').append(escape(props.getProperty(key, ""), false)).append('\n');
		}
	}

	/** The escapes of java.util.Properties: backslash, line ends, tab, and in keys '=', ':', '#', '!' and spaces */
	private static String escape(String s, boolean key) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			case '\f': sb.append("\\f"); break;
			case '=': case ':': case '#': case '!':
				if (key) {
					sb.append('\\');
				}
				sb.append(c);
				break;
			case ' ':
				if (key || i == 0) {
					sb.append('\\');
				}
				sb.append(c);
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Reads a task file into the request and export properties, in the order of the file.
	 */
	public void loadTaskInfo(final SortProperties request, final SortProperties export, String path) throws SchedulerException {
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			Properties reader = new Properties() {
				@Override
				public synchronized Object put(Object k, Object v) {
					String key = (String) k;
					if (key.startsWith(REQUEST_PREFIX)) {
						request.setProperty(key.substring(REQUEST_PREFIX.length()), (String) v);
					} else if (key.startsWith(EXPORT_PREFIX)) {
						export.setProperty(key.substring(EXPORT_PREFIX.length()), (String) v);
					}
					return null;
				}
			};
			reader.load(new InputStreamReader(in, "UTF-8"));
		} catch (IOException e) {
			throw new SchedulerException(20101006, "[File name : " + path + "] Can't read scheduled task file. " + e.getMessage());
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
	}

	public static byte[] readFile(String path) throws IOException {
		File file = new File(path);
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
