package oz.framework.cp.message.repositoryex;

import com.forcs.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPResponseAbstract;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.impl.OZGroupInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZGroupInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZUserInfoListImpl;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Answer to OZRepositoryRequestGroup: class name, Environment, int type, then by type
 * <pre>
 * 1, 2, 1024                        String group id
 * 16                                String user id
 * 4, 8, 32, 2048, 4096, 32768       boolean success
 * 8192                              boolean whether the user administers the group
 * 64, 16384                         the user info list
 * 128, 512                          the group info
 * 256, 65536, 131072                the group info list
 * </pre>
 */
public class OZRepositoryResponseGroup extends OZCPResponseAbstract {
	private static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRepositoryResponseGroup");

	private String groupID;
	private String userID;
	private boolean successable;
	private boolean groupable;
	private OZGroupInfoImpl groupInfo;
	private OZGroupInfoListImpl groupInfoList;
	private OZUserInfoListImpl userInfoList;

	public OZRepositoryResponseGroup() {
		setClassName("oz.framework.cp.message.repositoryex.OZRepositoryResponseGroup");
	}

	public void setGroupID(String groupID) { this.groupID = groupID; }
	public String getGroupID() { return groupID; }

	public void setUserID(String userID) { this.userID = userID; }
	public String getUserID() { return userID; }

	public void setSuccessable(boolean successable) { this.successable = successable; }
	public boolean isSuccessable() { return successable; }

	public void setGroupable(boolean groupable) { this.groupable = groupable; }
	public boolean isGroupable() { return groupable; }

	public void setGroupInfo(OZGroupInfoImpl groupInfo) { this.groupInfo = groupInfo; }
	public OZGroupInfoImpl getGroupInfo() { return groupInfo; }

	public void setGroupInfoList(OZGroupInfoListImpl groupInfoList) { this.groupInfoList = groupInfoList; }
	public OZGroupInfoListImpl getGroupInfoList() { return groupInfoList; }

	public void setUserInfoList(OZUserInfoListImpl userInfoList) { this.userInfoList = userInfoList; }
	public OZUserInfoListImpl getUserInfoList() { return userInfoList; }

	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());
			switch (type) {
			case 1:
			case 2:
			case 1024:
				groupID = in.readString();
				break;
			case 16:
				userID = in.readString();
				break;
			case 4:
			case 8:
			case 32:
			case 2048:
			case 4096:
			case 32768:
				successable = in.readBoolean();
				break;
			case 8192:
				groupable = in.readBoolean();
				break;
			case 64:
			case 16384:
				userInfoList = new OZUserInfoListImpl();
				userInfoList.read(in);
				break;
			case 128:
			case 512:
				groupInfo = new OZGroupInfoImpl();
				groupInfo.read(in);
				break;
			case 256:
			case 65536:
			case 131072:
				groupInfoList = new OZGroupInfoListImpl();
				groupInfoList.read(in);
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
			case 1:
			case 2:
			case 1024:
				out.writeString(groupID);
				break;
			case 16:
				out.writeString(userID);
				break;
			case 4:
			case 8:
			case 32:
			case 2048:
			case 4096:
			case 32768:
				out.writeBoolean(successable);
				break;
			case 8192:
				out.writeBoolean(groupable);
				break;
			case 64:
			case 16384:
				(userInfoList == null ? new OZUserInfoListImpl() : userInfoList).write(out);
				break;
			case 128:
			case 512:
				(groupInfo == null ? new OZGroupInfoImpl() : groupInfo).write(out);
				break;
			case 256:
			case 65536:
			case 131072:
				(groupInfoList == null ? new OZGroupInfoListImpl() : groupInfoList).write(out);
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
