/*
 * Serializes a scheduler web-console response whose body layout is picked by the integer type
 * written right after the base header, so read and write must keep the same field order for each
 * type. Most types carry one JSON string. Types 226, 252/254 and 262 carry result, errMsg,
 * optionally a gzip flag, and a file name, then an int length and the raw bytes of a file on disk.
 * Type 256 adds a thread-dump string instead. The setHashTable variants fill these fields before
 * write; on read, file bytes are left in the stream for the caller.
 */
package oz.scheduler.cp.message;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.scheduler.cp.IMessageConst;
import oz.util.StreamUtil;
import oz.util.StringUtil2;
import oz.webconsole.json.JsonObject;
import oz.webconsole.util.CloseUtil;
import oz.webconsole.util.GzipUtil;
import net.bull.javamelody.internal.common.Parameters;

public class OZSCHDResponseWebConsoleFile extends OZSCHDResponseAbstract implements IMessageConst {


	/**
	 * @return the _type
	 */
	public int getType() {
		return _type;
	}

	/**
	 * @param _type the _type to set
	 */
	public void setType(int _type) {
		this._type = _type;
	}

	/**
	 * Filled only by setHashTable2; for type 262 it is the path actually streamed and then
	 * deleted, while fileName is only the name sent.
	 */
	private String fullPath = "";
	
	private int _type;

	private OZDataInputStream in = null;

	private String fileName = "";

	private String result;
	
	private String _threadDump;

	private String errMsg;

	byte[] content = null;
	
	
	private boolean isGzip = false;
	
	private String _jsonString;

	public String getJsonString() {
		return _jsonString;
	}

	public OZSCHDResponseWebConsoleFile() {
		super();
		super.setClassName("oz.scheduler.cp.message.OZSCHDResponseWebConsoleFile");
	}	
	
	public void setJSONObject(JsonObject jsonObj) {
		_jsonString = jsonObj.toString();
	}

	public void setThreadDump(String threadDump) {
		_threadDump = threadDump;
	}
	
	public String getThreadDump() {
		return _threadDump;
	}
	public OZDataInputStream getInputStream() {
		return in;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public byte[] getContent() {
		return content;
	}
	
	public void setGzip(boolean isGzip) {
		this.isGzip = isGzip;
	}

	public boolean getGzip() {
		return this.isGzip;
	}

	/**
	 * Leaves fullPath and the thread dump untouched, so it suits types 226 and 252/254; pick
	 * setHashTable2 for 262 and setHashTable3 for 256.
	 */
	public void setHashTable(Hashtable t) {
		this.result = (String) t.get("result");
		this.fileName = (String) t.get("fileName");
		this.errMsg = (String) t.get("errMsg");
		
		// isGzip changes only when the key is present; a parse failure is ignored and keeps the
		// earlier value.
		if( t.containsKey("isGzip")) {
			try {
				this.isGzip = StringUtil2.parseBoolean((String) t.get("isGzip"));
			} catch (Exception e) {}
		}
	}
	
	public void setHashTable2(Hashtable t) {
		this.result = (String) t.get("result");
		this.fileName = (String) t.get("fileName");
		this.fullPath = (String) t.get("fullPath");
		this.errMsg = (String) t.get("errMsg");
	}
	
	public void setHashTable3(Hashtable t) {
		this.result = (String) t.get("result");
		this.fileName = (String) t.get("fileName");
		this._threadDump = (String) t.get("dump");
		this.errMsg = (String) t.get("errMsg");
	}

	public String getResult() {
		return result;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public String getFileName() {
		return fileName;
	}

	@Override
	public void read(OZDataInputStream in, int length) throws IOException {
		super.read(in, length);
		// The type is read before anything else, and an unlisted type reads no further fields.
		_type = in.readInt();
		switch (_type) {
		case 222:
		case 223:
		case 224:
		case 225:
		case 227:
		case 228:
		case 229:
		case 230:
		case 251:
		case 253:
		case 255:
		case 257:
		case 258:
		case 259:
		case 260:
		case 261:
			_jsonString = in.readString();
			break;
		case 226:
			this.result = in.readString();
			this.errMsg = in.readString();
			this.fileName = in.readString();		
			if ("true".equalsIgnoreCase(this.result)) {
				// the file content follows in the stream and is read by the caller
				this.in = in;
			}
			break;
		case 252:
		case 254:
			// Order must match write: result, errMsg, gzip flag, then file name.
			this.result = in.readString();
			this.errMsg = in.readString();
			this.isGzip = in.readBoolean();
			this.fileName = in.readString();	
			// The int length and the bytes are only written when the sender had result "true", so
			// the stream is kept just in that case.
			if ("true".equalsIgnoreCase(this.result)) {
				this.in = in;
			}
			break;
			
		case 256:
			this.result = in.readString();
			this.errMsg = in.readString();
			this.fileName = in.readString();
			this._threadDump = in.readString();
			break;
		
		case 262:
			this.result = in.readString();
			this.errMsg = in.readString();
			this.fileName = in.readString();		
			if ("true".equalsIgnoreCase(this.result)) {
				this.in = in;
			}
			break;
		}
		
	}
	

	@Override
	 public void write(OZDataOutputStream out) throws IOException {
	        super.write(out);
	        // An unlisted type writes only this int and nothing more.
	        out.writeInt(_type);
	        FileInputStream fis = null;
	        InputStream in = null;
	        File tmpFileForZip = null;
	        File fileForZipFile = null;
	        switch (_type) {
			case 222:
			case 223:
			case 224:
			case 225:
			case 227:
			case 228:
			case 229:
			case 230:
			case 251:
			case 253:
			case 255:
			case 257:
			case 258:
			case 259:
			case 260:
			case 261:
				
				out.writeString(_jsonString);
				break;
			case 226:
				out.writeString(this.result);
				out.writeString(this.errMsg);
				out.writeString(this.fileName);
				try{
					// A file is streamed whenever fileName is non-empty, as an int from
					// available() followed by the copied bytes.
					if(!StringUtil2.isEmpty(this.fileName)){ 
						File downloadFile = new File(fileName);
						fis = new FileInputStream(downloadFile);
						out.writeInt(fis.available());
						StreamUtil.copy(fis, out);
					}
				}catch (Exception e) {
					if ("true".equalsIgnoreCase(this.result)) {
						throw new IOException(e.getMessage(), e);
					}
				}	
				finally {
					CloseUtil.closeQuietly(fis);		
				}
				break;
			case 252:
			case 254:
				out.writeString(this.result);
				out.writeString(this.errMsg);
				out.writeBoolean(this.isGzip);
				out.writeString(this.fileName);	
				try{
					if(!StringUtil2.isEmpty(this.fileName)) {
						fileForZipFile = new File(this.fileName);
						// The temporary directory comes from the JavaMelody parameters.
						String tmpPath = Parameters.TEMPORARY_DIRECTORY.getPath();
						if (isGzip) {
							// For example fileName "/logs/a.log" gives "<temp dir>/a.log.zip",
							// which is streamed and removed in the finally block.
							tmpFileForZip = new File(tmpPath, fileForZipFile.getName() + ".zip");
							GzipUtil.gzipFile(new File(this.fileName), tmpFileForZip);
							in = new BufferedInputStream(new FileInputStream(tmpFileForZip));
						} else {
							fileForZipFile =new File(this.fileName);
							in = new BufferedInputStream(new FileInputStream(fileForZipFile));
						}
						
						out.writeInt(in.available());	
						StreamUtil.copy(in, out, 8192);
						out.flush();
					}
				}catch (Exception e) {
					if ("true".equalsIgnoreCase(this.result)) {
						throw new IOException(e.getMessage(), e);
					}
				}
				finally {
					CloseUtil.closeQuietly(in);	
					// The temporary copy is deleted whether sending worked or not.
					if (tmpFileForZip != null && tmpFileForZip.exists()) {
						tmpFileForZip.delete();
					}
					// When not gzipping, a source file whose name has ".zip" past its first
					// character, such as "out/report.zip", is deleted after sending; "a.log" is
					// kept.
					if (!isGzip && fileForZipFile != null && fileName.lastIndexOf(".zip") > 0 && fileForZipFile.exists()) {
						fileForZipFile.delete();
					}							
				}
				break;
			
			case 256:
				out.writeString(this.result);
				out.writeString(this.errMsg);
				out.writeString(this.fileName);	
				out.writeString(this._threadDump);
				break;
				
			case 262:
				out.writeString(this.result);
				out.writeString(this.errMsg);
				out.writeString(this.fileName);
				try{
					// Unlike 226, this is gated by result rather than fileName, and it reads from
					// fullPath.
					if("true".equalsIgnoreCase(this.result)){ 
						fis = new FileInputStream(this.fullPath);
						out.writeInt(fis.available());
						StreamUtil.copy(fis, out);
					}
				}catch (Exception e) {	
					e.printStackTrace();
					if ("true".equalsIgnoreCase(this.result)) {
						throw new IOException(e.getMessage(), e);
					}
				}	
				finally {
					CloseUtil.closeQuietly(fis);
				    // The fullPath file is removed once the send is tried, even on failure.
				    if( !StringUtil2.isEmpty(this.fullPath) ) {
				    	File downloadFile = new File(this.fullPath);
				    	if(downloadFile.exists()){
				    		downloadFile.delete();
				    	}
				    }
				}
			}
		}

}
