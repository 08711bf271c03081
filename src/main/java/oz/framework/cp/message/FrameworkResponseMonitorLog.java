/*
 * Carries monitoring and log data for a server response and serializes it over the framework's
 * data streams, choosing the payload by an integer type code. write emits the class name, the env
 * block and the type, then that type's payload; read starts at the env block and parses the
 * matching payload into the fields the accessors expose. Byte arrays and string arrays travel as
 * an int count followed by their items, and the private helpers reject a negative count. Type 1306
 * turns both methods into open-ended streaming loops over the same connection.
 */
package oz.framework.cp.message;

import com.forcs.log4oz.OZLog;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.context.MonitorLogManager;
import oz.framework.log.OZLogManager;
import oz.framework.log.RecentLogData;
import oz.version.OZSERVERFRAMEWORKVER;

public class FrameworkResponseMonitorLog extends OZCPResponseAbstract implements OZFrameworkConst {
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".FrameworkResponseMonitorLog");
	
	/**
	 * Payload for type 406, read and written as a single string.
	 */
	protected String strConfigure;
	/**
	 * Raw bytes for type 409; write dereferences it, so it must be set before sending that type.
	 */
	protected byte[] file;
	protected int type;
	/**
	 * Payload for type 1300; write reads its time, offset and byte array, so none may be null
	 * then.
	 */
	protected RecentLogData _logData;
	protected long _lastSentTime;
	protected int _offset;
	
	/**
	 * Payload for type 1301, sent through writeByteArray.
	 */
	protected byte[] _data;
	
	protected String _fileName;
	
	/**
	 * Payload for type 1302, sent through writeStringArray.
	 */
	protected String[] _logList;
	
	
	/** Construction */
	public FrameworkResponseMonitorLog() {
		setClassName("oz.framework.cp.message.FrameworkResponseMonitorLog");
	}
	public String getConfigure(){
		return strConfigure;
	}
	public void setConfigure(String config){
		strConfigure = config;
	}
	public byte[] getBytes(){
		return file;
	}
	public void setBytes(byte[] data){
		file = data;
	}
	public int getType(){
		return type;
	}
	public void setType(int type){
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
	public void setLogList(String[] logList){
		_logList = logList;
	}
	public String[] getLogList(){
		return _logList;
	}
	
	public void read(OZDataInputStream oisIn) throws IOException {
		try {
			env.read(oisIn);
			setType(oisIn.readInt());
			// Types with no case here, including the flush-only types that write sends, carry no
			// payload and leave every field unchanged.
			switch (type) {
				case 406:
					strConfigure=oisIn.readString();
					break;
				case 409:
					// readLength turns a negative count into an IOException before any byte is
					// read.
					int size = readLength(oisIn);
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					for(int i=0;i<size;i++){
						buffer.write(oisIn.readByte()); 
					}
					file = buffer.toByteArray();
					break;
				case 1300:
					RecentLogData recentLogData = new RecentLogData();
					recentLogData.setLastSentTime(oisIn.readLong());
					recentLogData.setOffset(oisIn.readInt());
					// The time and offset come first, then the counted byte array, mirroring the
					// field order write uses for 1300.
					recentLogData.setByteArray(readByteArray(oisIn));
					setRecentLogData( recentLogData );
					break;
				case 1301	:
					setData(readByteArray(oisIn));
					break;
				case 1302 : 
					setLogList(readStringArray(oisIn));
					break;
				case 1306 :
					try{
						// Reads pushed log strings until any exception, including end of stream,
						// ends the loop; each goes to standard output with a 200 ms pause between
						// reads, and the empty keep-alive strings print nothing.
						while(true){
							String msg = oisIn.readString();
							System.out.print(msg);
							Thread.sleep(200);
						}
					}catch(Exception e){
						// socket stream closed
					}
					break;
			}
		} catch (IOException ie) {
			cat.error("Error occured during reading Message via network", ie);
			throw ie;
		}
	}

	public void write(OZDataOutputStream oosOut) throws IOException {
		try {
			// The class name leads the message; read does not consume it and begins with env.
			oosOut.writeString(getClassName());
			env.write(oosOut);
			oosOut.writeInt(getType());
			switch (type) {
				// These types carry nothing beyond the header.
				case 407 :	
				case 408 :			
				case 410 :		
				case 422 :	
				case 423 :	
					oosOut.flush();
					break;
				case 406:	
					oosOut.writeString(strConfigure);
					oosOut.flush();
					break;				
				case 409:	
					// The count comes first so read's loop knows how many single bytes follow.
					oosOut.writeInt(file.length);
					for(int i=0;i<file.length;i++){
						oosOut.writeByte(file[i]); 
					}
					oosOut.flush();
					break;
				case 1300:
					RecentLogData recentLogData = getRecentLogData();
					oosOut.writeLong(recentLogData.getLastSentTime());
					oosOut.writeInt(recentLogData.getOffset());
					oosOut.writeInt(recentLogData.getByteArray().length);
					oosOut.write(recentLogData.getByteArray()); 
					oosOut.flush();
					break;
				case 1301	:
					writeByteArray(oosOut, getData());
					oosOut.flush();
					break;
				case 1302	:
					writeStringArray(oosOut, getLogList());
					oosOut.flush();
					break;
				case 1306	:
					oosOut.flush();
					// The cursor starts at time -1 and offset -1; each poll asks MonitorLogManager
					// for logs after that cursor, and the cursor advances only after a successful
					// send.
					RecentLogData logData = null;
					long lastSentTime = -1;
					int offset = -1;
					while(true){
						try{
							Thread.sleep(1000);
							// Polls once a second; any failure here, including an interrupt during
							// sleep, is rethrown as IOException and so is logged by the outer
							// catch.
							logData = MonitorLogManager.getInstance().getRecentLogs2( lastSentTime, offset, false);
						}catch(Throwable t){
							throw new IOException( t.getLocalizedMessage() );
						}
						// Example: after the cursor -1/-1, a poll returning time T and offset 120
						// differs, so its bytes are sent and the cursor becomes T/120; a later
						// poll still returning T/120 sends an empty string instead.
						if( logData.getLastSentTime() == lastSentTime && offset == logData.getOffset() ){
							// nothing to send
							try{
								// The empty string keeps the stream moving, so a broken connection
								// shows up as a write failure, which ends the loop by returning
								// without an exception.
								oosOut.writeString("");
								oosOut.flush();
							}catch(Throwable t){
								// exception while sending data , let's finish this threads.
								return;
							}
						}else{
							//There is any change at logs
							try{
								// The bytes are decoded with the platform default charset.
								oosOut.writeString(new String(logData.getByteArray()));
								oosOut.flush();
							}catch(Throwable t){
								// exception while sending data , let's finish this threads.
								return;
							}
							lastSentTime = logData.getLastSentTime();
							offset = logData.getOffset();
						}
					}
			}
		} catch (IOException ie) {
			cat.error("Error occured in writing Message on network", ie);
			throw ie;
		}
	}

	private static int readLength( OZDataInputStream oisIn ) throws IOException {
		int length = oisIn.readInt();
		if( length < 0 ){
			throw new IOException( "Invalid length: " + length );
		}
		return length;
	}
	private byte[] readByteArray( OZDataInputStream oisIn ) throws IOException {
		int length = readLength( oisIn );
		ByteArrayOutputStream array = new ByteArrayOutputStream();
		for( int i=0; i < length; i++ ){
			// read returns -1 at end of stream, which becomes an EOFException instead of a short
			// array.
			int b = oisIn.read();
			if( b < 0 ){
				throw new EOFException();
			}
			array.write( b );
		}
		return array.toByteArray();
	}	
	private void writeByteArray( OZDataOutputStream oosOut, byte[] array ) throws IOException {
		int length = array.length;
		oosOut.writeInt( length );
		for( int i=0; i < length; i++ ){
			oosOut.write( array[i] );
		}
	}
	private String[] readStringArray( OZDataInputStream oisIn ) throws IOException {
		int length = readLength( oisIn );
		ArrayList array = new ArrayList();
		for( int i=0; i < length; i++ ){
			array.add( oisIn.readString() );
		}
		return (String[])array.toArray( new String[ array.size() ] );
	}	
	private void writeStringArray( OZDataOutputStream oosOut, String[] array ) throws IOException {
		int length = array.length;
		oosOut.writeInt( length );
		for( int i=0; i < length; i++ ){
			oosOut.writeString( array[i] );
		}
	}
}
