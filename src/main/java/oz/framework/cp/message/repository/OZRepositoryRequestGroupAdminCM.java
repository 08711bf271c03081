package oz.framework.cp.message.repository;

import com.forcs.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Wire half of OZRepositoryRequestGroupAdmin (numeric ids, see OZCompatiblizer):
 * class name, Environment, int type, then for 115, 305 (add), 306 (remove) and 116 (check):
 * int userId, int groupId.
 */
public class OZRepositoryRequestGroupAdminCM extends OZCPRequestAbstract {
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRepositoryRequestGroupAdmin");

	private int userId;
	private int groupId;

	public OZRepositoryRequestGroupAdminCM() {
		setClassName("oz.framework.cp.message.repository.OZRepositoryRequestGroupAdmin");
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());
			switch (type) {
			case 115:
			case 116:
			case 305:
			case 306:
				userId = in.readInt();
				groupId = in.readInt();
				serviceParameter.append("uID=" + userId + ", gID=" + groupId);
				break;
			default:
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
			case 115:
			case 116:
			case 305:
			case 306:
				out.writeInt(userId);
				out.writeInt(groupId);
				break;
			default:
			}
			out.flush();
		} catch (IOException e) {
			cat.error("Error occured in writing Message on network", e);
			throw e;
		}
	}
}
