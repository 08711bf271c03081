package oz.framework.cp.message.repository;

import com.forcs.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Wire half of OZRepositoryRequestGroup (numeric ids, see OZCompatiblizer):
 * class name, Environment, int type, then
 * 113, 304 (create): String groupName, int upperGroupId, String description;
 * 114 (delete): int groupId;
 * 117 (move): int groupId, int upperGroupId;
 * 144 (rename): int groupId, String groupName;
 * 406 (register an id): String groupName (the group's path).
 */
public class OZRepositoryRequestGroupCM extends OZCPRequestAbstract {
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRepositoryRequestGroup");

	private int groupId;
	private int upperGroupId;
	private String groupName;
	private String description;

	public OZRepositoryRequestGroupCM() {
		setClassName("oz.framework.cp.message.repository.OZRepositoryRequestGroup");
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public int getUpperGroupId() {
		return upperGroupId;
	}

	public void setUpperGroupId(int upperGroupId) {
		this.upperGroupId = upperGroupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());
			switch (type) {
			case 113:
			case 304:
				groupName = in.readString();
				upperGroupId = in.readInt();
				description = in.readString();
				break;
			case 114:
				groupId = in.readInt();
				break;
			case 117:
				groupId = in.readInt();
				upperGroupId = in.readInt();
				break;
			case 144:
				groupId = in.readInt();
				groupName = in.readString();
				break;
			case 406:
				groupName = in.readString();
				break;
			default:
			}
			serviceParameter.append("gID=" + groupId + ", upperGID=" + upperGroupId + ", gName=" + groupName + ", desc=" + description);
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
			case 113:
			case 304:
				out.writeString(groupName);
				out.writeInt(upperGroupId);
				out.writeString(description);
				break;
			case 114:
				out.writeInt(groupId);
				break;
			case 117:
				out.writeInt(groupId);
				out.writeInt(upperGroupId);
				break;
			case 144:
				out.writeInt(groupId);
				out.writeString(groupName);
				break;
			case 406:
				out.writeString(groupName);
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
