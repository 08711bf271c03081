/*
 * Serializes task-related web-console responses using the same layout as the file responses: an
 * integer type follows the base header and picks the body. The listed types carry a single JSON
 * string. Type 247 carries result and errMsg, then the writer may append an int length and the
 * bytes of the file named by fileName. The reader leaves those bytes in the stream for the caller.
 * The file is deleted after it is sent.
 */
package oz.scheduler.cp.message;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.scheduler.cp.IMessageConst;
import oz.util.StreamUtil;
import oz.util.StringUtil2;
import oz.webconsole.json.JsonObject;
import oz.webconsole.util.CloseUtil;

public class OZSCHDResponseWebConsoleTask extends OZSCHDResponseAbstract implements IMessageConst {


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
	
	private int _type;

	private OZDataInputStream in = null;

	/**
	 * Starts empty, which write treats as no file to send; setHashTable may replace it with
	 * whatever the table holds.
	 */
	private String fileName = "";

	private String result;

	private String errMsg;

	byte[] content = null;
	
	private String _jsonString;

	public String getJsonString() {
		return _jsonString;
	}

	public OZSCHDResponseWebConsoleTask() {
		super();
		super.setClassName("oz.scheduler.cp.message.OZSCHDResponseWebConsoleTask");
	}	
	
	public void setJSONObject(JsonObject jsonObj) {
		_jsonString = jsonObj.toString();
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

	/**
	 * Copies result, fileName and errMsg from the table, as the type 247 branch of write needs.
	 */
	public void setHashTable(Hashtable t) {
		this.result = (String) t.get("result");
		this.fileName = (String) t.get("fileName");
		this.errMsg = (String) t.get("errMsg");
	}

	public String getResult() {
		return result;
	}

	public String getErrMsg() {
		return errMsg;
	}


	@Override
	public void read(OZDataInputStream in, int length) throws IOException {
		super.read(in, length);
		_type = in.readInt();
		switch (_type) {
		case 204:
		case 205:
		case 206:
		case 207:
		case 208:
		case 209:
		case 210:
		case 211:
		case 212:
		case 213:
		case 214:
		case 241:
		case 242:
		case 243:
		case 244:
		case 245:
		case 246:
		case 248:
		case 249:
			_jsonString = in.readString();
			break;
		// No file name is read here, because write does not send one for 247.
		case 247:
			this.result = in.readString();
			this.errMsg = in.readString();
			// the file content follows in the stream and is read by the caller
			this.in = in;

			break;
		}
		
	}
	

	@Override
	 public void write(OZDataOutputStream out) throws IOException {
	        super.write(out);
	        out.writeInt(_type);
	        FileInputStream fis = null;
	        File downloadFile = null;
	        switch (_type) {
			case 204:
			case 205:
			case 206:
			case 207:
			case 208:
			case 209:
			case 210:
			case 211:
			case 212:
			case 213:
			case 214:
			case 241:
			case 242:
			case 243:
			case 244:
			case 245:
			case 246:
			case 248:
			case 249:
				out.writeString(_jsonString);
				break;
			case 247:
				out.writeString(this.result);
				out.writeString(this.errMsg);
				
				try{
					// The file is sent whenever fileName is non-empty; a failure is swallowed
					// unless result is "true".
					if(!StringUtil2.isEmpty(this.fileName)){ 
						downloadFile = new File(fileName);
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
				    // The sent file is deleted even after a failed copy, and any error from the
				    // delete is ignored.
				    if(downloadFile != null && downloadFile.exists()){
				    	try {
							downloadFile.delete();
						} catch (Exception e) {
						}	
				    }
				}
				break;
			}
		}
}
