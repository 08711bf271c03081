package oz.framework.cp.message;

import com.forcs.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.framework.log.RecentLogData;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Answer to FrameworkRequestLogEx, laid out as FrameworkResponseMonitorLog: class name, Environment, int type,
 * then by type 1300 long last sent time, int offset, int length + bytes of the recent log lines,
 * 1301 int length + bytes of the log file, 1302 int count + the log file names (Strings), 433 String thread dump,
 * 1306 the log lines as they come, one String a second ("" when there are none) until the client goes away.
 */
public class FrameworkResponseLogEx extends OZCPResponseAbstract implements OZFrameworkConst {
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".FrameworkResponseLogEx");

	protected RecentLogData _logData;
	protected byte[] _data = new byte[0];
	protected String[] _logList = new String[0];
	protected String threadDump = "";

	public FrameworkResponseLogEx() {
		setClassName("oz.framework.cp.message.FrameworkResponseLogEx");
	}

	public void setRecentLogData(RecentLogData logData) {
		_logData = logData;
	}

	public RecentLogData getRecentLogData() {
		return _logData;
	}

	public void setData(byte[] data) {
		_data = data;
	}

	public byte[] getData() {
		return _data;
	}

	public void setLogList(String[] logList) {
		_logList = logList;
	}

	public String[] getLogList() {
		return _logList;
	}

	public void setThreadDump(String threadDump) {
		this.threadDump = threadDump;
	}

	public String getThreadDump() {
		return threadDump;
	}

	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());
			switch (type) {
				case 1300:
					RecentLogData recentLogData = new RecentLogData();
					recentLogData.setLastSentTime(in.readLong());
					recentLogData.setOffset(in.readInt());
					recentLogData.setByteArray(readByteArray(in));
					setRecentLogData(recentLogData);
					break;
				case 1301:
					setData(readByteArray(in));
					break;
				case 1302:
					String[] list = new String[readLength(in)];
					for (int i = 0; i < list.length; i++) {
						list[i] = in.readString();
					}
					setLogList(list);
					break;
				case 433:
					threadDump = in.readString();
					break;
				default:
					break;
			}
		} catch (IOException e) {
			cat.error("Error occured during reading Message via network", e);
			throw e;
		}
	}

	public void write(OZDataOutputStream out) throws IOException {
		try {
			out.writeString(getClassName());
			env.write(out);
			out.writeInt(getType());
			switch (type) {
				case 1300:
					out.writeLong(_logData.getLastSentTime());
					out.writeInt(_logData.getOffset());
					writeByteArray(out, _logData.getByteArray());
					break;
				case 1301:
					writeByteArray(out, _data);
					break;
				case 1302:
					out.writeInt(_logList.length);
					for (int i = 0; i < _logList.length; i++) {
						out.writeString(_logList[i]);
					}
					break;
				case 433:
					out.writeString(threadDump);
					break;
				case 1306:
					out.flush();
					long lastSentTime = -1;
					int offset = -1;
					while (true) {
						RecentLogData logData = null;
						try {
							Thread.sleep(1000);
							logData = OZLogManager.getInstance().getRecentLogs(lastSentTime, offset, false);
						} catch (Throwable t) {
							throw new IOException(t.getLocalizedMessage());
						}
						boolean changed = logData.getLastSentTime() != lastSentTime || logData.getOffset() != offset;
						try {
							out.writeString(changed ? new String(logData.getByteArray()) : "");
							out.flush();
						} catch (Throwable t) {
							// the client has gone away: the transfer ends here
							return;
						}
						lastSentTime = logData.getLastSentTime();
						offset = logData.getOffset();
					}
				default:
					break;
			}
			out.flush();
		} catch (IOException e) {
			cat.error("Error occured in writing Message on network", e);
			throw e;
		}
	}

	private static int readLength(OZDataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 0) {
			throw new IOException("Invalid length: " + length);
		}
		return length;
	}

	private static byte[] readByteArray(OZDataInputStream in) throws IOException {
		byte[] array = new byte[readLength(in)];
		in.readFully(array);
		return array;
	}

	private static void writeByteArray(OZDataOutputStream out, byte[] array) throws IOException {
		out.writeInt(array.length);
		out.write(array);
	}
}
