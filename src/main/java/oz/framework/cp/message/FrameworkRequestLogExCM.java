/*
 * Carries the fetch-related log requests. Type 1300 sends the last sent time as a long and then an
 * offset as an int, and type 1301 sends a file name. read() and write() keep that order, with the
 * environment and type first and a class name in front only on write. The byte arrays, the log
 * list and the RecentLogData fields are held for callers but never serialized.
 */
package oz.framework.cp.message;

import com.forcs.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.framework.log.RecentLogData;
import oz.version.OZSERVERFRAMEWORKVER;

/*
 * 로그 취급 패킷(Fetch 관련만 해당)
 */
public class FrameworkRequestLogExCM extends OZCPRequestAbstract implements
		OZFrameworkConst {
	protected static final OZLog cat = OZLogManager.getLogger(
			OZSERVERFRAMEWORKVER.getLogVer()
			+ ".FrameworkRequestLogEx");

	public FrameworkRequestLogExCM() {
		super();
		setClassName("oz.framework.cp.message.FrameworkRequestLogEx");
	}
	
	protected byte[] file;
	/**
	 * Hides the inherited type field; getType and setType are overridden to use this copy, so the
	 * header and the switches agree, but parent code that reads its own field directly sees a
	 * different value.
	 */
	protected int type;
	protected long _lastSentTime;
	protected int _offset;
	protected byte[] _data;
	protected String _fileName;
	protected String[] _logList;

	protected RecentLogData _logData;

	public byte[] getBytes() {
		return file;
	}

	public void setBytes(byte[] out) {
		this.file = out;
	}

	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}

	public void setRecentLogData(RecentLogData logData){
		_logData = logData;
	}

	public void setLastSentTime(long lastSentTime){
		_lastSentTime = lastSentTime;
	}
	public void setOffset(int offset){
		_offset = offset;
	}
	public void setFileName(String fileName){
		_fileName = fileName;
	}
	public void setData(byte[] data){
		_data = data;
	}
	public RecentLogData getRecentLogData(){
		return _logData;
	}
	public long getLastSentTime(){
		return _lastSentTime;
	}
	public int getOffset(){
		return _offset;
	}
	public String getFileName(){
		return _fileName;
	}
	public byte[] getData(){
		return _data;
	}

	public void setLogList(String[] logList) {
		_logList = logList;
	}

	public String[] getLogList() {
		return _logList;
	}

	

	public void read(final OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());
			switch (type) {
				case 1300:
					setLastSentTime(in.readLong());
					setOffset(in.readInt());
			        // Labels and values are appended with no separator after each value. For
			        // example, a time of 1000 and an offset of 20 give "Log last sent time;1000Log
			        // last read amount;20".
			        serviceParameter.append("Log last sent time;");
			        serviceParameter.append(getLastSentTime());
			        serviceParameter.append("Log last read amount;");
			        serviceParameter.append(getOffset());
					break;
				case 1301:
					setFileName(in.readString());
			        serviceParameter.append("Log file name;");
			        serviceParameter.append(getFileName());
					break;
				default:
					break;
			}	
		} catch (IOException e) {
			cat.error("Error occured during reading Message via network", e);
			throw e;
		}
	}

	/**
	 * Must stay in step with read(): a long and then an int for 1300, one string for 1301, and
	 * nothing after the type for any other value.
	 */
	public void write(final OZDataOutputStream out) throws IOException {
		try {
			out.writeString(getClassName()); // Class Name
			env.write(out);
			out.writeInt(getType()); // Type
			switch (type) {
				case 1300:
					out.writeLong(getLastSentTime());
					out.writeInt(getOffset());
					break;
				case 1301:
					out.writeString(getFileName());
					break;
				default:
					break;
			}
			out.flush();
		} catch (IOException e) {
			cat.error("Error occured in writing Message on network", e);
			throw e;
		}
	}
}
