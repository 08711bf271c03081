package oz.framework.repositoryex.adapter.impl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repositoryex.info.IOZGroupInfo;

public class OZGroupInfoImpl implements IOZGroupInfo {

	private String groupID = "";
	private String groupName = "";
	private String parentGroupID = "";
	private String parentGroupName = "";
	private String desc = "";
	private int perm = 0;
	private long updateTime = 0L;
	private HashMap<String, String> groupAdmins = new HashMap<String, String>();

	public OZGroupInfoImpl() {
	}

	public OZGroupInfoImpl(IOZGroupInfo info) {
		groupID = info.getGroupID();
		groupName = info.getGroupName();
		parentGroupID = info.getParentGroupID();
		parentGroupName = info.getParentGroupName();
		desc = info.getDesc();
		perm = info.getPerm();
		updateTime = info.getUpdateTime();
		if (info.getGroupAdminList() != null) {
			groupAdmins.putAll(info.getGroupAdminList());
		}
	}

	public String getGroupID() { return groupID; }
	public void setGroupID(String groupID) { this.groupID = groupID; }

	public String getGroupName() { return groupName; }
	public void setGroupName(String groupName) { this.groupName = groupName; }

	public String getParentGroupID() { return parentGroupID; }
	public void setParentGroupID(String parentGroupID) { this.parentGroupID = parentGroupID; }

	public String getParentGroupName() { return parentGroupName; }
	public void setParentGroupName(String parentGroupName) { this.parentGroupName = parentGroupName; }

	public String getDesc() { return desc; }
	public void setDesc(String desc) { this.desc = desc; }

	public int getPerm() { return perm; }
	public void setPerm(int perm) { this.perm = perm; }

	public long getUpdateTime() { return updateTime; }
	public void setUpdateTime(long updateTime) { this.updateTime = updateTime; }

	public HashMap<String, String> getGroupAdminList() { return groupAdmins; }

	public void addGroupAdmin(String userID, String userName) {
		groupAdmins.put(userID, userName);
	}

	/** the fields, then the admin count and each admin's id and name */
	public void write(OZDataOutputStream out) throws IOException {
		out.writeString(groupID);
		out.writeString(groupName);
		out.writeString(parentGroupID);
		out.writeString(parentGroupName);
		out.writeString(desc);
		out.writeInt(perm);
		out.writeLong(updateTime);
		out.writeInt(groupAdmins.size());
		for (Iterator<String> it = groupAdmins.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			out.writeString(key);
			out.writeString(groupAdmins.get(key));
		}
	}

	public void read(OZDataInputStream in) throws IOException {
		groupID = in.readString();
		groupName = in.readString();
		parentGroupID = in.readString();
		parentGroupName = in.readString();
		desc = in.readString();
		perm = in.readInt();
		updateTime = in.readLong();
		groupAdmins.clear();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			String key = in.readString();
			groupAdmins.put(key, in.readString());
		}
	}
}
