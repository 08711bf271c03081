package oz.framework.cp.message;

import com.forcs.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Answer to FrameworkRequestUSL: class name, Environment, int type, int USL version, then by type
 * 900 String client USL class, String server USL class ("" when USL is off), 901 boolean USL on.
 */
public class FrameworkResponseUSL extends OZCPResponseAbstract implements OZFrameworkConst {
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".FrameworkResponseUSL");

	protected int uslVersion;
	protected String clientUSLName = "";
	protected String serverUSLName = "";
	protected boolean useUSL;

	public FrameworkResponseUSL() {
		setClassName("oz.framework.cp.message.FrameworkResponseUSL");
	}

	public int getUSLVersion() {
		return uslVersion;
	}

	public void setUSLVersion(int uslVersion) {
		this.uslVersion = uslVersion;
	}

	public String getClientUSLName() {
		return clientUSLName;
	}

	public void setClientUSLName(String clientUSLName) {
		this.clientUSLName = clientUSLName;
	}

	public String getServerUSLName() {
		return serverUSLName;
	}

	public void setServerUSLName(String serverUSLName) {
		this.serverUSLName = serverUSLName;
	}

	public boolean isUseUSL() {
		return useUSL;
	}

	public void setUseUSL(boolean useUSL) {
		this.useUSL = useUSL;
	}

	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());
			uslVersion = in.readInt();
			switch (type) {
				case 900:
					clientUSLName = in.readString();
					serverUSLName = in.readString();
					break;
				case 901:
					useUSL = in.readBoolean();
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
			out.writeInt(uslVersion);
			switch (type) {
				case 900:
					out.writeString(clientUSLName);
					out.writeString(serverUSLName);
					break;
				case 901:
					out.writeBoolean(useUSL);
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
