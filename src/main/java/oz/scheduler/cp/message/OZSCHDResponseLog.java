/*
 * Encodes and decodes one log-related message whose body depends on an int type code, with read
 * and write each switching on that code after the base header. Types 35, 42/43, 37/44, 45/46 and
 * 85 carry properties, name lists, whole file bytes, recent-log snapshots or a thread-dump string,
 * in matching field order on both sides. Types 83 and 84 turn the message into an open-ended
 * stream: write polls ClientManager every second and pushes new log text, while read prints each
 * received string until the stream fails. Callers must set the type and the field that type uses
 * before write.
 */
package oz.scheduler.cp.message;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.RecentLogData;
import oz.scheduler.cp.ClientManager;
import oz.scheduler.cp.IMessageConst;
import oz.util.SortProperties;

public class OZSCHDResponseLog extends OZSCHDResponseAbstract implements IMessageConst
{
	/**
	 * Selects the wire layout in both read and write; names with a plain or underscore prefix
	 * belong to the main log and those with Mon or m_ to the monitoring log.
	 */
	private int type;
    private byte[] logFile;
    private byte[] monLogFile;
    protected  String[] _logList;
    protected  String[] _MonlogList;
    protected long _lastSentTime;
    protected int _offset;
    protected byte[] _data;
    protected String _fileName;
    protected RecentLogData _logData;
    protected long m_lastSentTime;
    protected int m_offset;
    protected byte[] m_data;
    protected String m_fileName;
    protected RecentLogData m_logData;
    private String threadDump;
    private SortProperties property;
    
    
    public int getType()
    {
      return this.type;
    }
    
    public void setType(int type)
    {
      this.type = type;
    }
    

    /**
     * The string passed to the base matches this class's fully qualified name, so it must change
     * if the class is moved or renamed.
     */
    public OZSCHDResponseLog()
    {
        super.setClassName("oz.scheduler.cp.message.OZSCHDResponseLog");
    }

    public void setRecentLogData(RecentLogData data){
    	_logData = data;
    }
    public void setLastSentTime(long lastSentTime){
    	_lastSentTime = lastSentTime;
    }
    public void setOffset(int offset){
    	_offset = offset;
    }
    public RecentLogData getRecentLogData(){
    	return _logData;
    }
    public void setFileName(String fileName){
    	_fileName = fileName;
    }
    public void setData(byte[] data){
    	_data = data;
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
    
    public void setMonRecentLogData(RecentLogData m_logData){
    	this.m_logData = m_logData;
    }
    public void setMonLastSentTime(long m_lastSentTime){
    	this.m_lastSentTime = m_lastSentTime;
    }
    public void setMonOffset(int m_offset){
    	this.m_offset = m_offset;
    }
    public void setMonFileName(String m_fileName){
    	this.m_fileName = m_fileName;
    }
    public void setMonData(byte[] m_data){
    	this.m_data = m_data;
    }
    public RecentLogData getMonRecentLogData(){
    	return m_logData;
    }
    public long getMonLastSentTime(){
    	return m_lastSentTime;
    }
    public int getMonOffset(){
    	return m_offset;
    }
    public String getMonFileName(){
    	return m_fileName;
    }
    public byte[] getMonData(){
    	return m_data;
    }
    
    public String getThreadDump() {
		return threadDump;
	}

	public void setThreadDumpLog(String threadDump) {
		this.threadDump = threadDump;
	}
	
	public void setLogFile(byte[] logFile)
	{
		this.logFile = logFile;
	}

	public byte[] getLogFile()
	{
		return this.logFile;
	}
	
	public void setMonLogFile(byte[] monLogFile)
	{
		this.monLogFile = monLogFile;
	}

	public byte[] getMonLogFile()
	{
		return this.monLogFile;
	}
	
	public void setLogList(String[] logList)
	{
		this._logList = logList;
	}
	
	public void setMonLogList(String[] MonlogList)
	{
		this._MonlogList = MonlogList;
	}

	public String[] getLogList()
	{
		return this._logList;
	}
	
	public String[] getMonLogList()
	{
		return this._MonlogList;
	}
	
	public SortProperties getProperty() {
		return property;
	}

	public void setProperty(SortProperties property) {
		this.property = property;
	}
	
	@Override
	public void read(OZDataInputStream istream, int messageVersion) throws IOException
    {
        super.read(istream, messageVersion);
        // The type is read right after the base header and decides how much more of the stream
        // belongs to this message; a code with no case here leaves the body unread.
        this.type = istream.readInt();
        int len = 0;
        switch (this.type) {
      case 35:
    	  this.property = readProperties(istream);
    	  break;
      case 42:
      case 43:
    	  // A count prefix is followed by that many strings; a negative count fails when the array
    	  // is created.
    	  String[] names = new String[istream.readInt()];
    	  for (int i = 0; i < names.length; i++) names[i] = istream.readString();
    	  // One branch serves both codes, so the code decides which list receives the names.
    	  if (this.type == 42) this._logList = names; else this._MonlogList = names;
    	  break;
      case 37:
    	  // A length prefix precedes the raw bytes, matching the writeInt plus write pair used for
    	  // types 37 and 44.
    	  len = istream.readInt();
    	  this.logFile = readBytes(istream, len);
    	  break;
      case 44:
    	  len = istream.readInt();
    	  this.monLogFile = readBytes(istream, len);
    	  break;
      case 45:
	    	  // Field order is long time, int offset, then length-prefixed bytes, mirroring case
	    	  // 45 in write; case 46 repeats it for the monitoring log.
	    	  RecentLogData logData = new RecentLogData();
	    	  logData.setLastSentTime(istream.readLong());
	    	  logData.setOffset(istream.readInt());
	    	  logData.setByteArray(readByteArray(istream));
	    	  setRecentLogData(logData);
	    	  break;
      case 46:
	    	  RecentLogData m_logData = new RecentLogData();
	    	  m_logData.setLastSentTime(istream.readLong());
	    	  m_logData.setOffset(istream.readInt());
	    	  m_logData.setByteArray(readByteArray(istream));
	    	  setMonRecentLogData(m_logData);
	    	  break;  
      case 85:
    	  this.threadDump = istream.readString();
    	  break;
      case 83:
      case 84:
    	  // print streamed log text until the stream ends or fails
    	  while (true) {
    		  try {
    			  String logString = istream.readString();
    			  System.out.print(logString);
    			  Thread.sleep(200L);
    		  } catch (Exception e) {
    			  break;
    		  }
          }
      }
    }

    
    @Override
    public void write(OZDataOutputStream ostream) throws IOException
    {
        super.write(ostream);
        ostream.writeInt(this.type);
        switch (this.type) {
        case 42:
      	  // The list must be set before writing type 42, and likewise for 43, or length throws a
      	  // NullPointerException.
      	  String[] logName = getLogList();
            int numberOfFile = logName.length;
            ostream.writeInt(numberOfFile);
            for (int i = 0; i < numberOfFile; i++) 
              ostream.writeString(logName[i]);
            ostream.flush();
      	  break;
        case 43:
        	String[] monLogName = getMonLogList();
            int numOfMonLogFile = monLogName.length;
            ostream.writeInt(numOfMonLogFile);
            for (int i = 0; i < numOfMonLogFile; i++) 
              ostream.writeString(monLogName[i]);
            ostream.flush();
	      	  break;
          case 35:
              writeProperties(ostream, this.property);
              ostream.flush();
              break;
          // These codes send only the type, so the receiver reads nothing more for them.
          case 36:
          case 39:
              ostream.flush();
              break;
          case 37:
              // logFile must be non-null here, as must monLogFile for type 44.
              ostream.writeInt(this.logFile.length);
              ostream.write(this.logFile, 0, this.logFile.length);
              ostream.flush();
              break;
          case 44:
              ostream.writeInt(this.monLogFile.length);
              ostream.write(this.monLogFile, 0, this.monLogFile.length);
              ostream.flush();
              break;
          case 45:
            	// Both the snapshot and its byte array must be set; the length is written before
            	// the bytes so readByteArray can size its read.
            	RecentLogData rld = getRecentLogData();
            	ostream.writeLong(rld.getLastSentTime());
            	ostream.writeInt(rld.getOffset());
            	ostream.writeInt(rld.getByteArray().length);
            	ostream.write(rld.getByteArray());
            	ostream.flush();
            	break;
          case 46:
          	RecentLogData m_rld = getMonRecentLogData();
          	ostream.writeLong(m_rld.getLastSentTime());
          	ostream.writeInt(m_rld.getOffset());
          	ostream.writeInt(m_rld.getByteArray().length);
          	ostream.write(m_rld.getByteArray());
          	ostream.flush();
            break;
      	  case 83:
          	// keep sending new log output every second until the client goes away
          	ostream.flush();
          	// Starting from -1 for both markers makes the first fetch count as new unless the
          	// source reports those same values.
          	long lastSentTime = -1L;
          	int offset = -1;
          	RecentLogData rld2 = null;
          		while (true) {
          			try {
          				Thread.sleep(1000L);
          				rld2 = ClientManager.getInstance().getRecentLogs(
          						lastSentTime, offset, false);
          			} catch (Throwable t) {
          				// A failure while sleeping or fetching ends the loop with an IOException,
          				// while a failed write below ends it with a plain return.
          				throw new IOException(t.getLocalizedMessage());
          			}
          			// An unchanged time and offset means no new output, so an empty string is sent
          			// as a keep-alive and the markers stay as they are.
          			if (rld2.getLastSentTime() == lastSentTime
          					&& offset == rld2.getOffset()) {
          				try {
          					ostream.writeString("");
          					ostream.flush();
          				} catch (Throwable e) {
          					return;
          				}
          			} else {
          				try {
          					// Bytes become text with the platform default charset, and the markers
          					// advance only after the write succeeds. The loop exits only by return
          					// or exception, so control never falls through into case 84.
          					ostream.writeString(new String(rld2.getByteArray()));
          					ostream.flush();
          				}catch (Throwable t) {
                            return;
                        }
          				lastSentTime = rld2.getLastSentTime();
          				offset = rld2.getOffset();
          			}
          			
          		}
          case 84:
              	// same as 83, for the monitoring log
              	ostream.flush();
              	// Same polling protocol as type 83, using the monitoring-log fetch and its own
              	// markers.
              	long monLastSentTime = -1L;
              	int monOffset = -1;
              	RecentLogData m_rld2 = null;
              		while (true) {
              			try {
              				Thread.sleep(1000L);
              				m_rld2 = ClientManager.getInstance().getMonRecentLogs(
              						monLastSentTime, monOffset, false);
              			} catch (Throwable t) {
              				throw new IOException(t.getLocalizedMessage());
              			}
              			if (m_rld2.getLastSentTime() == monLastSentTime
              					&& monOffset == m_rld2.getOffset()) {
              				try {
              					ostream.writeString("");
              					ostream.flush();
              				} catch (Throwable e) {
              					return;
              				}
              			} else {
              				try {
              					ostream.writeString(new String(m_rld2.getByteArray()));
              					ostream.flush();
              				}catch (Throwable t) {
                                return;
                            }
              				monLastSentTime = m_rld2.getLastSentTime();
              				monOffset = m_rld2.getOffset();
              			}
              			
              		}
       case 85:
    	  // The dump string is written as is; read restores it with a single readString.
    	  ostream.writeString(this.threadDump);
    	  ostream.flush();
    	  break;
    	  
         // Codes not listed here send just the type, so any new code needs matching cases in both
         // read and write.
         default: 
        	ostream.flush();
  			break;
        }

    }
    private byte[] readByteArray(OZDataInputStream istream2) throws IOException {
		byte[] temp = null;
		// Reads the int length written before the bytes and delegates the copy to readBytes.
		int tempLength = istream2.readInt();
		temp = readBytes(istream2, tempLength);
		return temp;
    }

    private byte[] readBytes(OZDataInputStream in, int len) throws IOException {
		// A negative length can only come from a corrupt or mismatched stream, so it is rejected
		// before any buffer is allocated.
		if (len < 0) {
			throw new IOException("Invalid length: " + len);
		}
		// The buffer is capped at 8192 bytes, so a large declared length grows the output only as
		// data actually arrives. For example, len 20000 copies 8192, 8192 and then 3616 bytes if
		// each read fills its request, and len 0 skips the loop and returns an empty array.
		int chunk = Math.min(len, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
		byte[] buf = new byte[chunk];
		int remaining = len;
		while (remaining > 0) {
			int n = in.read(buf, 0, Math.min(buf.length, remaining));
			// A stream that ends before len bytes arrive throws EOFException instead of returning
			// a short array.
			if (n < 0) {
				throw new EOFException();
			}
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
    }
}
