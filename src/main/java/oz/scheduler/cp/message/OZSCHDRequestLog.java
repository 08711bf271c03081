/*
 * Request message for the scheduler's log functions, carrying a type code, a ServerInfo and a
 * payload that depends on the type. After it is read, it builds and writes an OZSCHDResponseLog.
 * read and write use the same order (base header, type, ServerInfo, then the per-type payload), so
 * their two switches must stay in step. fetchMessage sends each type to a ClientManager call and
 * copies the result into the response. Two parallel field groups, one reached through accessors
 * with Mon in their names, keep separate file names and separate time and offset values.
 */
package oz.scheduler.cp.message;

import com.forcs.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.framework.log.RecentLogData;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.cp.ClientManager;
import oz.scheduler.cp.IMessageConst;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.version.OZSCHEDULERVER;

public class OZSCHDRequestLog extends OZSCHDRequestAbstract implements IMessageConst {

	private static final OZLog logger	= OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION+".OZSCHDRequestLog");

	/**
	 * write calls serverInfo.write with no null check, so this must be set before writing; read
	 * replaces it with a new instance each time.
	 */
	private ServerInfo serverInfo;


	public OZSCHDRequestLog() {
		setClassName("oz.scheduler.cp.message.OZSCHDRequestLog");
	}
	
	public ServerInfo getServerInfo()
	{
		return serverInfo;
	}
	public void setServerInfo(ServerInfo serverInfo)
	{
		this.serverInfo = serverInfo;
	}

	/**
	 * Selects which payload read and write handle and which action fetchMessage takes.
	 */
	private int type;
	private SortProperties property;
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public SortProperties getProperty() {
		return property;
	}
	public void setProperty(SortProperties property) {
		this.property = property;
	}
	
	
	/**
	 * Of this group, only _lastSentTime and _offset cross the wire here, with _fileName; _logData,
	 * _data and _logList are only held for callers through the accessors.
	 */
	protected RecentLogData _logData;
	protected long _lastSentTime;
	protected int _offset;
	protected byte _data[];
	protected String[] _logList;	
	
	public void setRecentLogData(RecentLogData logData){
		this._logData = logData;
	}
	
	public void setLastSentTime(long lastSentTime){
		this._lastSentTime = lastSentTime;
	}
	
	public void setOffset(int offset){
		this._offset = offset;
	}
	
	public void setData(byte data[]){
		this._data = data;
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
	
	public byte[] getData(){
		return _data;
	}
	
	
	/**
	 * Counterparts of the fields above; types 44 and 46 use them for the Mon file name, time and
	 * offset.
	 */
	protected RecentLogData m_logData;
	protected long m_lastSentTime;
	protected int m_offset;
	protected byte m_data[];
	protected String[] m_logList;	
	
	public void setMonRecentLogData(RecentLogData monlogData){
		this.m_logData = monlogData;
	}	
	public void setMonLastSentTime(long lastSentTime){
		this.m_lastSentTime = lastSentTime;
	}	
	public void setMonOffset(int offset){
		this.m_offset = offset;
	}	
	public void setMonData(byte data[]){
		this.m_data = data;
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
	public byte[] getMonData(){
		return m_data;
	}

	public void setLogList(String[] logList)
	{
		_logList = logList;
	}	


	public String[] getLogList()
	{
		return _logList;
	}	
	
	protected String _fileName;

	public void setFileName(String fileName) {
		this._fileName = fileName;
	}

	public String getFileName()	{
		return _fileName;
	}
	
	protected String _MonfileName;

	public void setMonFileName(String fileName) {
		this._MonfileName = fileName;
	}

	public String getMonFileName()	{
		return _MonfileName;
	}	
	
	
	public void read(OZDataInputStream is) throws IOException  {

		try
		{
			super.read(is);
			type =	is.readInt();

			// ServerInfo follows the type for every code, even codes with no further payload.
			serverInfo = new ServerInfo();
			serverInfo.read(is);

			// message type codes as defined in IMessageConst
			switch(type) {
			// Only these five codes carry a payload; any other code ends the message after
			// ServerInfo, which matches what write sends.
			case 36			:
				property = readProperties(is);
				break;
			case 37		:
				 setFileName(is.readString());
				break;
			case 44		:
				 setMonFileName(is.readString());
				break;

			case 45		:
				// The long time comes before the int offset, the same order write uses.
				setLastSentTime(is.readLong());
				setOffset(is.readInt());
				break;				
			case 46		:
				setMonLastSentTime(is.readLong());
				setMonOffset(is.readInt());
				break;
			}
		}catch(IOException ioex) {
			// The error is logged and rethrown unchanged, so readMe can still convert it.
			logger.error("Error occured during reading Message via network", ioex);	
			throw ioex;
		}
	}
	
	public void write(OZDataOutputStream os) throws IOException
	{
		super.write(os);
		os.writeInt(type);

		serverInfo.write(os);
		
		// Must list the same codes with the same field order as the switch in read.
		switch(type) {
		case 36			:
			writeProperties(os, property);
			break;
		case 37		:
			os.writeString(getFileName());
			break;
		case 44		:
			os.writeString(getMonFileName());
			break;
		case 45		:
			os.writeLong(getLastSentTime());
			os.writeInt(getOffset());
			break;
		case 46		:
			os.writeLong(getMonLastSentTime());
			os.writeInt(getMonOffset());
			break;			
		}
	}

	
	/**
	 * Builds a response with this request's version and type, fills at most one response field
	 * according to type, and writes it to os; codes without a case send a response holding only
	 * those two values.
	 */
	public void fetchMessage(OZDataOutputStream os) throws SchedulerException
	{
		try
		{
			logger.debug("Reading Message is successfully completed");
			
			OZSCHDResponseLog  response = new OZSCHDResponseLog();
			response.setVersion(getVersion());
			response.setType(getType());
			logger.debug("Function Type [" + getTypeName(getType()) + "]");

			ClientManager clientManager = ClientManager.getInstance();
			
			switch(type){
			
			case 35	:
				response.setProperty(clientManager.getLogConfiguration());
				break;

			case 36	:
				// Type 36 only applies the received properties, so its response carries nothing
				// beyond version and type.
				clientManager.setLogConfiguration(getProperty());
				break;
			case 37:
				response.setLogFile(clientManager.getLogFile( getFileName()));				
				break;
			case 45	:

				response.setRecentLogData(clientManager.getRecentLogs( getLastSentTime(),  getOffset(), true));				
				
				break;
			case 42			:
				response.setLogList(clientManager.getLogFileNames());
				break;
			case 39	:
				// Writes and returns at once, which sends the same header-only response as a code
				// with no case.
				response.write(os);
				return;
			case 85 :
		      String threadDump = null;
		      // Any Throwable from the dump, errors included, becomes a SchedulerException whose
		      // text reports the running java.version.
		      try {
		    threadDump = StringUtil2.getThreadDump();

		      } catch (Throwable e) {
		    String warning = "Thread Dump is available in more than JRE1.5. your jre version is ";        
		    warning += System.getProperty("java.version")+".";              
		    throw new SchedulerException(20701000, warning);					
		      }
		      response.setThreadDumpLog(threadDump);				
				break;

			case 44:
				response.setMonLogFile(clientManager.getLogFile( getMonFileName()));				
				break;
				
			case 46	:				
				response.setMonRecentLogData(clientManager.getMonRecentLogs( getMonLastSentTime(),  getMonOffset(), true));				
				break;
			case 43			:
				response.setMonLogList(clientManager.getMonLogFileNames());
				break;
			}

			response.write(os);
		}
		catch(SchedulerException cex)
		{
			logger.error("Exception occured during fetching", cex);	
			throw cex;
		}catch(IOException ex)
		{
			logger.error("Exception occured during fetching", ex);
			// An IOException whose message contains "There is no log file." gets its own error
			// code; every other IOException gets the same code readMe uses.
			if(ex.getMessage().indexOf("There is no log file.")>=0) {
				throw new SchedulerException(20301004, ex.getMessage());
			}
			throw new SchedulerException(20701000, ex.getMessage());
		}
	}

}
