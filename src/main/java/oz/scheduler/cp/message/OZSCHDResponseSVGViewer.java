/*
 * Carries a scheduler response for SVG viewer and export requests over the framework's data
 * streams, and its wire layout depends on the integer type. read() and write() mirror each other.
 * After the superclass fields and the type, each type carries one of three things: a single JSON
 * string; a result plus an error message or file name, then a length-prefixed file body; or a
 * properties block. The sending side fills fields through setters before write(). The receiving
 * side gets them from read(), which leaves any file body on the stream for the caller to consume.
 */
package oz.scheduler.cp.message;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;

import org.json.simple.JSONObject;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.scheduler.cp.IMessageConst;
import oz.scheduler.main.PropertiesManager;
import oz.util.SortProperties;
import oz.util.StreamUtil;
import oz.util.StringUtil2;

public class OZSCHDResponseSVGViewer extends OZSCHDResponseAbstract implements
		IMessageConst {
	/**
	 * Message subtype that selects the layout in both read() and write(). The two switches must
	 * list the same values and field order, or the peer misparses the stream.
	 */
	private int type;
	private String svg;
	private String tokenId;
	private String jsonString;
	private String result;
	private String exportFileName;
	private String errMsg;
	/**
	 * Path of a local file whose bytes write() streams after the header strings. It is set only
	 * through setContent2, setContent3 or setExportFilePath.
	 */
	private String exportFilePath;
	/**
	 * Assigned only by read() for types that carry a file body. It is the same stream read() was
	 * given, left positioned at the body's int length prefix.
	 */
	private OZDataInputStream inputStream;
	private byte[] bytes;
	/**
	 * Payload for types 119 and 120, passed to readProperties and writeProperties.
	 */
	private SortProperties property;

	public OZSCHDResponseSVGViewer() {
		super.setClassName("oz.scheduler.cp.message.OZSCHDResponseSVGViewer");
	}


	public void setJSONObject(JSONObject jsonObj) {
		this.jsonString = jsonObj.toString();
	}

	/**
	 * Expects at least two elements: index 0 becomes the result and index 1 the SVG text. A
	 * shorter array throws ArrayIndexOutOfBoundsException.
	 */
	public void setSVG(String[] content) {
		this.result = content[0];
		this.svg = content[1];
	}

	public String getSVG() {
		return this.svg;
	}

	public String getResult() {
		return result;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public String getExportFileName() {
		return exportFileName;
	}

	public void setTokenID(String tokenId) {
		this.tokenId = tokenId;
	}

	public String getTokenID() {
		return tokenId;
	}

	public String getJsonString() {
		return jsonString;
	}

	public OZDataInputStream getInputStream() {
		return inputStream;
	}

	/**
	 * Here the "file" entry is a byte array stored in bytes, whereas setContent2 and setContent3
	 * treat the same key as a path. A missing key leaves that field null.
	 */
	public void setContent(Hashtable hash) {
		this.result = (String) hash.get("result");
		setBytes((byte[]) hash.get("file"));
		this.exportFileName = (String) hash.get("fileName");
	}

	public void setContent2(Hashtable hash) {
		this.result = (String) hash.get("result");
		setExportFilePath((String) hash.get("file"));
		this.exportFileName = (String) hash.get("fileName");
	}

	/**
	 * Takes an error message instead of a file name, matching the result/errMsg header that
	 * write() sends for types 112, 128 and 130.
	 */
	public void setContent3(Hashtable hash) {
		this.result = (String) hash.get("result");
		setExportFilePath((String) hash.get("file"));
		this.errMsg = (String) hash.get("errMsg");
	}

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

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	public void setExportFilePath(String exportFilePath) {
		this.exportFilePath = exportFilePath;
	}

	/**
	 * Reads the superclass fields, then the type, then that type's fields. For file-body types
	 * (112, 115, 118, 124, 127, 128, 129, 130, 135) only the two header strings are consumed. The
	 * int length and the bytes stay on istream, which is kept in inputStream. An unknown type
	 * reads nothing past the type int.
	 */
	@Override
	public void read(OZDataInputStream istream, int messageVersion)
			throws IOException {
		super.read(istream, messageVersion);
		this.type = istream.readInt();
		switch (this.type) {
		case 110:
			jsonString = istream.readString();
			break;
		case 111:
			jsonString = istream.readString();
			break;
		case 112:
		case 128:
		case 130:
			result = istream.readString();
			errMsg = istream.readString();
			inputStream = istream;
			break;
		case 113:
			jsonString = istream.readString();
			break;
		case 114:
			jsonString = istream.readString();
			break;
		case 115:
			result = istream.readString();
			exportFileName = istream.readString();
			inputStream = istream;
			break;
		case 116:
			jsonString = istream.readString();
			break;
		case 117:
			jsonString = istream.readString();
			break;
		case 118:
			result = istream.readString();
			exportFileName = istream.readString();
			inputStream = istream;
			break;
		case 119:
		case 120:
			// Types 119 and 120 share the properties layout.
			property = readProperties(istream);
			break;
		case 122:
			jsonString = istream.readString();
			break;
		case 123:
			jsonString = istream.readString();
			break;
		case 124:
			result = istream.readString();
			exportFileName = istream.readString();
			inputStream = istream;
			break;
		case 125:
			jsonString = istream.readString();
			break;
		case 126:
			jsonString = istream.readString();
			break;
		case 127:
			result = istream.readString();
			exportFileName = istream.readString();
			inputStream = istream;
			break;
		case 129:
			result = istream.readString();
			exportFileName = istream.readString();
			inputStream = istream;
			break;
		case 133:
			jsonString = istream.readString();
			break;
		case 134:
			jsonString = istream.readString();
			break;
		case 135:
			result = istream.readString();
			exportFileName = istream.readString();
			inputStream = istream;
			break;
		default:
			break;
		}
	}

	/**
	 * Writes the superclass fields and the type, then that type's fields in the order read()
	 * expects. For file-body types, a two-string header is followed by an int length from
	 * FileInputStream.available() and the file's bytes, copied straight onto ostream.
	 */
	@Override
	public void write(OZDataOutputStream ostream) throws IOException {
		super.write(ostream);
		ostream.writeInt(type);
		File file = null;
		FileInputStream fis = null;
		switch (this.type) {
		case 110:
			ostream.writeString(jsonString);
			break;
		case 111:
			ostream.writeString(jsonString);
			break;
		case 112:
		case 128:
		case 130:
			ostream.writeString(result);
			ostream.writeString(getErrMsg());
			try {
				// For 112, 128 and 130 the body is optional. With an empty path, only the two
				// strings follow the type.
				if (!StringUtil2.isEmpty(exportFilePath)) {
					File file1 = new File(exportFilePath);
					fis = new FileInputStream(file1);
					ostream.writeInt(fis.available());
					StreamUtil.copy(fis, ostream);
				}
			} catch (Exception e) {
				// An exception from opening or copying is printed, not rethrown, so write() runs
				// the finally block and returns normally.
				e.printStackTrace();
			} finally {
				if (fis != null) {
					fis.close();
					fis = null;
				}
			}
			break;
		case 113:
			ostream.writeString(jsonString);
			break;
		case 114:
			ostream.writeString(jsonString);
			break;
		case 115:
			ostream.writeString(result);
			ostream.writeString(exportFileName);
			try {
				if (!StringUtil2.isEmpty(exportFilePath)) {
					file = new File(exportFilePath);
					fis = new FileInputStream(file);
					ostream.writeInt(fis.available());
					StreamUtil.copy(fis, ostream);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					fis.close();
					fis = null;
				}
				// When PropertiesManager.isFileImmediately() is true, the export file is deleted
				// after the copy, whether it succeeded or failed. file stays null when the path
				// was empty, so nothing is deleted then.
				if (PropertiesManager.isFileImmediately()) {
					if (file != null && file.exists()) {
						file.delete();
					}
				}
			}
			break;
		case 116:
			ostream.writeString(jsonString);
			break;
		case 117:
			ostream.writeString(jsonString);
			break;
		case 118:
			ostream.writeString(result);
			ostream.writeString(exportFileName);
			try {
				// Unlike 112, 128, 130 and 115, this case opens the path without an emptiness
				// check. A null path makes new File throw NullPointerException, which the catch
				// below prints.
				file = new File(exportFilePath);
				fis = new FileInputStream(file);
				ostream.writeInt(fis.available());
				StreamUtil.copy(fis, ostream);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					fis.close();
					fis = null;
				}
				if (PropertiesManager.isFileImmediately()) {
					if (file != null && file.exists()) {
						file.delete();
					}
				}
			}
			break;
		case 119:
		case 120:
			writeProperties(ostream, property);
			break;
		case 122:
			ostream.writeString(jsonString);
			break;
		case 123:
			ostream.writeString(jsonString);
			break;
		case 124:
			ostream.writeString(result);
			ostream.writeString(exportFileName);
			try {
				file = new File(exportFilePath);
				fis = new FileInputStream(file);
				ostream.writeInt(fis.available());
				StreamUtil.copy(fis, ostream);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					fis.close();
					fis = null;
				}
				if (PropertiesManager.isFileImmediately()) {
					if (file != null && file.exists()) {
						file.delete();
					}
				}
			}
			break;
		case 125:
			ostream.writeString(jsonString);
			break;
		case 126:
			ostream.writeString(jsonString);
			break;
		case 127:
			ostream.writeString(result);
			ostream.writeString(exportFileName);
			try {
				file = new File(exportFilePath);
				fis = new FileInputStream(file);
				ostream.writeInt(fis.available());
				StreamUtil.copy(fis, ostream);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					fis.close();
					fis = null;
				}
				if (PropertiesManager.isFileImmediately()) {
					if (file != null && file.exists()) {
						file.delete();
					}
				}
			}
			break;
		case 129:
			ostream.writeString(result);
			ostream.writeString(exportFileName);
			try {
				// No delete step follows for 129, so the export file remains after sending, as
				// with 112, 128 and 130.
				File file2 = new File(exportFilePath);
				fis = new FileInputStream(file2);
				ostream.writeInt(fis.available());
				StreamUtil.copy(fis, ostream);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					fis.close();
					fis = null;
				}
			}
			break;
		case 133:
			ostream.writeString(jsonString);
			break;
		case 134:
			ostream.writeString(jsonString);
			break;
		case 135:
			ostream.writeString(result);
			ostream.writeString(exportFileName);
			try {
				file = new File(exportFilePath);
				fis = new FileInputStream(file);
				ostream.writeInt(fis.available());
				StreamUtil.copy(fis, ostream);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					fis.close();
					fis = null;
				}
				if (PropertiesManager.isFileImmediately()) {
					if (file != null && file.exists()) {
						file.delete();
					}
				}
			}
			break;
		default:
			break;
		}
	}

}
