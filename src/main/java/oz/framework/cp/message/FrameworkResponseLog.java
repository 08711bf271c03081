package oz.framework.cp.message;

import com.forcs.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Answer to FrameworkRequestLog: class name, Environment, int type, then by type
 * 406 String log settings (the text of log.properties), 409 int length + bytes of the log file;
 * 407, 408, 410, 422, 423 and 1928 carry nothing more.
 */
public class FrameworkResponseLog extends OZCPResponseAbstract implements OZFrameworkConst {
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".FrameworkResponseLog");

	protected String strConfigure = "";
	protected byte[] file = new byte[0];

	public FrameworkResponseLog() {
		setClassName("oz.framework.cp.message.FrameworkResponseLog");
	}

	public String getConfigure() {
		return strConfigure;
	}

	public void setConfigure(String config) {
		strConfigure = config;
	}

	public byte[] getBytes() {
		return file;
	}

	public void setBytes(byte[] data) {
		file = data;
	}

	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());
			switch (type) {
				case 406:
					strConfigure = in.readString();
					break;
				case 409:
					int length = in.readInt();
					if (length < 0) {
						throw new IOException("Invalid length: " + length);
					}
					file = new byte[length];
					in.readFully(file);
					break;
				default:
					break;
			}
		} catch (IOException e) {
			cat.error("Error occured during reading Message via network", e);
			throw e;
		}
	}

	public void write(OZDataOutputStream out) throws IOException {
		try {
			out.writeString(getClassName());
			env.write(out);
			out.writeInt(getType());
			switch (type) {
				case 406:
					out.writeString(strConfigure);
					break;
				case 409:
					out.writeInt(file.length);
					out.write(file);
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
