package oz.framework.cp.message;

import com.forcs.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Wire half of FrameworkRequestScript: class name, Environment, int type, then
 * 1201 (report component scripts): int n, n x (String compName, String scriptcode), then the checked component;
 * 1202 (calculated field): the checked component only.
 * The checked component is String compName, String scriptcode, String[] dbFieldList
 * (int count, -1 for none, then Strings) and boolean parameterFlag.
 */
public class FrameworkRequestScriptCM extends OZCPRequestAbstract implements
		OZFrameworkConst {
	protected static final OZLog cat = OZLogManager.getLogger(
			OZSERVERFRAMEWORKVER.getLogVer()
			+ ".FrameworkRequestScriptCM");

	/** the other components of the report and their scripts (1201) */
	protected String[] compNames = new String[0];
	protected String[] scriptcodes = new String[0];

	/** the component whose script is checked */
	protected String compName = "";
	protected String scriptcode = "";
	protected String[] dbFieldList = null;
	protected boolean parameterFlag = false;

	public FrameworkRequestScriptCM() {
		super();
		setClassName("oz.framework.cp.message.FrameworkRequestScript");
	}

	public void read(final OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());
			switch (type) {
				case 1201:
					int n = in.readInt();
					if (n < 0) {
						throw new IOException("Negative count of script components");
					}
					compNames = new String[n];
					scriptcodes = new String[n];
					for (int i = 0; i < n; i++) {
						compNames[i] = in.readString();
						scriptcodes[i] = in.readString();
					}
					readComponent(in);
					break;
				case 1202:
					readComponent(in);
					break;
				default:
					break;
			}
			serviceParameter.append("component;").append(compName);
		} catch (IOException e) {
			cat.error("Error occured during reading Message via network", e);
			throw e;
		}
	}

	private void readComponent(OZDataInputStream in) throws IOException {
		compName = in.readString();
		scriptcode = in.readString();
		int n = in.readInt();
		dbFieldList = n < 0 ? null : new String[n];
		for (int i = 0; i < n; i++) {
			dbFieldList[i] = in.readString();
		}
		parameterFlag = in.readBoolean();
	}

	public void write(final OZDataOutputStream out) throws IOException {
		try {
			out.writeString(getClassName()); // Class Name
			env.write(out);
			out.writeInt(getType()); // Type
			switch (type) {
				case 1201:
					out.writeInt(compNames.length);
					for (int i = 0; i < compNames.length; i++) {
						out.writeString(compNames[i]);
						out.writeString(scriptcodes[i]);
					}
					writeComponent(out);
					break;
				case 1202:
					writeComponent(out);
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

	private void writeComponent(OZDataOutputStream out) throws IOException {
		out.writeString(compName);
		out.writeString(scriptcode);
		if (dbFieldList == null) {
			out.writeNull();
		} else {
			out.writeInt(dbFieldList.length);
			for (int i = 0; i < dbFieldList.length; i++) {
				out.writeString(dbFieldList[i]);
			}
		}
		out.writeBoolean(parameterFlag);
	}
}
