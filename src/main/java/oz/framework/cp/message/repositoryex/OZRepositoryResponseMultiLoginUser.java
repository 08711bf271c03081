package oz.framework.cp.message.repositoryex;

import com.forcs.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPResponseAbstract;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Answer to OZRepositoryRequestMultiLoginUser: class name, Environment, int type, then
 * 4: boolean whether the user may log in; 1 (disable) and 2 (enable) nothing.
 */
public class OZRepositoryResponseMultiLoginUser extends OZCPResponseAbstract {
	private static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRepositoryResponseMultiLoginUser");

	private boolean loginable;

	public OZRepositoryResponseMultiLoginUser() {
		setClassName("oz.framework.cp.message.repositoryex.OZRepositoryResponseMultiLoginUser");
	}

	public void setLoginable(boolean loginable) {
		this.loginable = loginable;
	}

	public boolean isLoginable() {
		return loginable;
	}

	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());
			if (type == 4) {
				loginable = in.readBoolean();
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
			if (type == 4) {
				out.writeBoolean(loginable);
			}
			out.flush();
		} catch (IOException e) {
			cat.error("Error occured in writing Message on network", e);
			throw e;
		}
	}
}
