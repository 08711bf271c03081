package oz.framework.cp.message;

import com.forcs.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Result of a script compile (FrameworkRequestScript): class name, Environment, int type,
 * boolean success; on failure int beginLine, int beginColumn, int pos, String message, String component name.
 */
public class FrameworkResponseScript extends OZCPResponseAbstract implements OZFrameworkConst {
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".FrameworkResponseScript");

	protected boolean success;
	protected int error_beginLine;
	protected int error_beginColumn;
	protected int error_pos;
	protected String error_msg = "";
	protected String error_compname = "";

	public FrameworkResponseScript() {
		setClassName("oz.framework.cp.message.FrameworkResponseScript");
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void set_error_beginLine(int beginLine) {
		error_beginLine = beginLine;
	}

	public void set_error_beginColumn(int beginColumn) {
		error_beginColumn = beginColumn;
	}

	public void set_error_pos(int pos) {
		error_pos = pos;
	}

	public void set_error_msg(String msg) {
		error_msg = msg;
	}

	public void set_error_compname(String compname) {
		error_compname = compname;
	}

	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());
			success = in.readBoolean();
			if (!success) {
				error_beginLine = in.readInt();
				error_beginColumn = in.readInt();
				error_pos = in.readInt();
				error_msg = in.readString();
				error_compname = in.readString();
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
			out.writeBoolean(success);
			if (!success) {
				out.writeInt(error_beginLine);
				out.writeInt(error_beginColumn);
				out.writeInt(error_pos);
				out.writeString(error_msg);
				out.writeString(error_compname);
			}
			out.flush();
		} catch (IOException e) {
			cat.error("Error occured in writing Message on network", e);
			throw e;
		}
	}
}
