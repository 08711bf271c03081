/*
 * Holds a scheduler response that carries a JSON string for certain type codes, plus result, file
 * name, error text and raw content kept only in memory. read and write mirror each other: after
 * the parent's fields comes an int type code, then the JSON string only when the code is in the
 * listed set. The result, fileName, errMsg and content fields are not written to the stream.
 */
package oz.scheduler.cp.message;

import java.io.IOException;
import java.util.Hashtable;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.scheduler.cp.IMessageConst;
import oz.webconsole.json.JsonObject;

public class OZSCHDResponseWebConsoleHoliday extends OZSCHDResponseAbstract implements IMessageConst {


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

	private String fileName = "";

	private String result;

	private String errMsg;

	byte[] content = null;
	
	private String _jsonString;

	public String getJsonString() {
		return _jsonString;
	}

	public OZSCHDResponseWebConsoleHoliday() {
		super();
		super.setClassName("oz.scheduler.cp.message.OZSCHDResponseWebConsoleHoliday");
	}	
	
	public void setJSONObject(JsonObject jsonObj) {
		// The object is turned into text at this point, so later changes to jsonObj do not reach
		// the message.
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
	 * Missing keys set the field to null, and a non-String value throws ClassCastException.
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
		case 231:
		case 232:
		case 233:
		case 234:
		case 235:
		case 236:
		case 237:
		case 238:
		case 239:
		case 240:
		case 250:
			// For any other code, _jsonString keeps whatever it held before.
			_jsonString = in.readString();
			break;
		}
		
	}
	

	@Override
	 public void write(OZDataOutputStream out) throws IOException {
	        super.write(out);
	        out.writeInt(_type);
	        // This case list must match the one in read, or the reader will get out of step with
	        // the stream.
	        switch (_type) {
			case 231:
			case 232:
			case 233:
			case 234:
			case 235:
			case 236:
			case 237:
			case 238:
			case 239:
			case 240:
			case 250:
				out.writeString(_jsonString);
				break;
			}
		}
}
