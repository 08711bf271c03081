package oz.framework.cp.message.repository;

import com.forcs.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPResponseAbstract;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Answer to OZRepositoryRequestGroupAdmin: class name, Environment, int type, then
 * 116: boolean whether the user administers the group; the other types nothing.
 */
public class OZRepositoryResponseGroupAdmin extends OZCPResponseAbstract {
	private static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRepositoryResponseGroupAdmin");

	private boolean checkAdmin;

	public OZRepositoryResponseGroupAdmin() {
		setClassName("oz.framework.cp.message.repository.OZRepositoryResponseGroupAdmin");
	}

	public boolean isCheckAdmin() {
		return checkAdmin;
	}

	public void setCheckAdmin(boolean checkAdmin) {
		this.checkAdmin = checkAdmin;
	}

	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());
			if (type == 116) {
				checkAdmin = in.readBoolean();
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
			if (type == 116) {
				out.writeBoolean(checkAdmin);
			}
			out.flush();
		} catch (IOException e) {
			cat.error("Error occured in writing Message on network", e);
			throw e;
		}
	}
}
