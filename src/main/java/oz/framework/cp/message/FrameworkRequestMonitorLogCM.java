/*
 * Carries monitor-log requests over the framework's data streams. write emits the class name, the
 * env block, an int type code and then a payload chosen by that code, and read parses the same
 * layout back but begins at the env block rather than the class name. Four codes carry a payload:
 * 408 a property string, 410 a priority string, 1300 a long time plus an int offset, and 1301 a
 * file name. Any other code carries the type alone. The byte arrays, Properties, log list and
 * RecentLogData are held only through accessors and are not serialized by read or write.
 */
package oz.framework.cp.message;

import com.forcs.log4oz.OZLog;

import java.io.IOException;
import java.util.Properties;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.framework.log.RecentLogData;
import oz.version.OZSERVERFRAMEWORKVER;

public class FrameworkRequestMonitorLogCM extends OZCPRequestAbstract implements OZFrameworkConst {
	
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".FrameworkRequestMonitorLogCM");	
	
	public FrameworkRequestMonitorLogCM() {
		super();
		// The name set here differs from this class's own name, and it is what write sends first
		// on the stream.
		setClassName("oz.framework.cp.message.FrameworkRequestMonitorLog");
	}
	
	protected Properties prop = null;
	public void setProperty(Properties prop){
		this.prop = prop;
	}
	
	public Properties getProperty(){
		return prop;
	}
	
	protected String priority = "";
	public void setPriority(String str){
		this.priority = str;
	}
	
	public String getPriority(){
		return priority;
	}
	
	protected String strProp = "";
	protected byte[] file;
	protected int type;
	protected long _lastSentTime;
	protected int _offset;
	protected byte[] _data;
	protected String _fileName;
	protected String[] _logList;
	protected RecentLogData _logData;
	
	public void setPropertyString(String str){
		this.strProp = str;
	}
	
	public String getPropertyString(){
		return strProp;
	}
	
	public byte[] getBytes() {
		return file;
	}
	
	public void setBytes(byte[] b) {
		this.file = b;
	}
	
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public void setRecentLogData(RecentLogData logData) {
		this._logData = logData;
	}
	
	public void setLastSentTime(long l) {
		this._lastSentTime = l;
	}
	
	public void setOffset(int l) {
		this._offset = l;
	}
	
	public void setFileName(String str) {
		this._fileName = str;
	}
	
	public void setData(byte[] b) {
		this._data = b;
	}
	
	public RecentLogData getRecentLogData() {
		return _logData;
	}
	
	public long getLastSentTime() {
		return _lastSentTime;
	}
	
	public int getOffset() {
		return _offset;
	}
	
	public String getFileName() {
		return _fileName;
	}
	
	public byte[] getData() {
		return _data;
	}
	
	public void setLogList(String[] strList) {
		_logList = strList;
	}
	
	public String[] getLogList() {
		return _logList;
	}
	
	public void read(OZDataInputStream idis) throws IOException {
		
		try {
			env.read(idis);
			
			setType(idis.readInt());
						
			// The type is read first because it selects which fields follow; an unrecognised code
			// leaves every payload field unchanged.
			switch(type){
				case 408:
					// For 408 only a label is appended to serviceParameter, not the string itself,
					// and 410 appends nothing at all.
					strProp = idis.readString();
					serviceParameter.append("MonitorLog property String");
					serviceParameter.append(";");
					break;
				case 410:
					setPriority(idis.readString());
					break;
				// With time 500 and offset 20, serviceParameter gains "MonitorLog last sent
				// time;500MonitorLog last read amount;20".
				case 1300:
					setLastSentTime(idis.readLong());
					setOffset(idis.readInt());
					serviceParameter.append("MonitorLog last sent time");
					serviceParameter.append(";");
					serviceParameter.append(getLastSentTime());
					serviceParameter.append("MonitorLog last read amount");
					serviceParameter.append(";");
					serviceParameter.append(getOffset());
					break;
				case 1301:
					setFileName(idis.readString());
					serviceParameter.append("MonitorLog file name");
					serviceParameter.append(";");
					serviceParameter.append(getFileName());
					break;
			}
		} catch (IOException e) {
			// The error is logged and the same exception is rethrown, so callers still see it, and
			// any fields already set stay set.
			cat.error("Error occured during reading Message via network", e);
			
			throw e;
		}
		
		return ;
	}

	public void write(OZDataOutputStream idos) throws IOException {
		try {
			idos.writeString(getClassName());
			
			env.write(idos);
			
			idos.writeInt(getType());
			
			// The field order in each case must match read exactly, because the stream has no
			// field markers or lengths to resynchronise on.
			switch(type) {
				case 408 : {
					idos.writeString(strProp);
				}
				break;				
				case 410 : {
					idos.writeString(getPriority());
				}
				break;
				case 1300 : {
					idos.writeLong(getLastSentTime());
					idos.writeInt(getOffset());
				}
				break;
				case 1301 : {
					idos.writeString(getFileName());
				}
				break;
			}

			// Flushing here pushes the whole message out at once, so a buffered stream does not
			// hold a partial request.
			idos.flush();
			
		} catch (IOException e) {
			cat.error("Error occured in writing Message on network", e);
			
			throw e;
		}
		
		return ;
	}
	
}
