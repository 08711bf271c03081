/*
 * Carries a web console configuration response. On the wire it is the superclass fields, an int
 * type and, for types 200–203 and 215–221, one JSON string. read() and write() share the same type
 * list, so both must change together. The other fields are filled by setters and are not
 * serialized here.
 */
package oz.scheduler.cp.message;

import java.io.IOException;
import java.util.Hashtable;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.scheduler.cp.IMessageConst;
import oz.webconsole.json.JsonObject;

public class OZSCHDResponseWebConsoleConfig extends OZSCHDResponseAbstract
		implements IMessageConst {
	private int type;
	private OZDataInputStream inputStream = null;
	private String fileName = "";
	private String result;
	private String errMsg;
	byte[] content = null;
	private String jsonString;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getJsonString() {
		return jsonString;
	}

	public OZSCHDResponseWebConsoleConfig() {
		super.setClassName("oz.scheduler.cp.message.OZSCHDResponseWebConsoleConfig");
	}

	/**
	 * Stores the serialized text at call time, so later changes to jsonObj are not carried.
	 */
	public void setJSONObject(JsonObject jsonObj) {
		this.jsonString = jsonObj.toString();
	}

	public OZDataInputStream getInputStream() {
		return this.inputStream;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public byte[] getContent() {
		return this.content;
	}
	
	/**
	 * Copies the result, fileName and errMsg entries. A missing key sets that field to null,
	 * replacing fileName's empty-string default.
	 */
	public void setHashTable(Hashtable hash){
		this.result = (String)hash.get("result");
		this.fileName = (String)hash.get("fileName");
		this.errMsg = (String)hash.get("errMsg");
	}
	
	public String getResult() {
		return result;
	}
	
	public String getErrMsg() {
		return errMsg;
	}

	/**
	 * Types outside the listed cases read nothing after the type int, leaving jsonString
	 * unchanged.
	 */
	@Override
	public void read(OZDataInputStream istream, int messageVersion)
			throws IOException {
		super.read(istream, messageVersion);
		this.type = istream.readInt();
		switch (this.type) {
		case 200:
		case 201:
		case 202:
		case 203:
		case 215:
		case 216:
		case 217:
		case 218:
		case 219:
		case 220:
		case 221:
			jsonString = istream.readString();
			break;
		default:
			break;
		}
	}

	/**
	 * The type goes out before any payload so the reader can pick the layout before reading
	 * further.
	 */
	@Override
	public void write(OZDataOutputStream ostream) throws IOException {
		super.write(ostream);
		ostream.writeInt(this.type);
		switch (this.type) {
		case 200:
		case 201:
		case 202:
		case 203:
		case 215:
		case 216:
		case 217:
		case 218:
		case 219:
		case 220:
		case 221:
			ostream.writeString(jsonString);
			break;
		default:
			break;
		}
	}
}
