package oz.framework.repositoryex.adapter.impl;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repositoryex.info.IOZUserInfo;

public class OZUserInfoImpl implements IOZUserInfo {

	private String userID = "";
	private String userName = "";
	private String password = "";
	private String desc = "";
	private String groupID = "";
	private String groupName = "";
	private String sessionID = "";
	private boolean loggedin = false;
	private boolean loginEnabled = true;
	private String loginIP = "";
	private long lastLoginTime = 0L;
	private long updateUserTime = 0L;
	private String allowip = "";
	private int perm = 0;

	public OZUserInfoImpl() {
	}

	public OZUserInfoImpl(IOZUserInfo info) {
		userID = info.getUserID();
		userName = info.getUserName();
		password = info.getPassword();
		desc = info.getDesc();
		groupID = info.getGroupID();
		groupName = info.getGroupName();
		sessionID = info.getSessionID();
		loggedin = info.isLoggedin();
		loginEnabled = info.isLoginEnabled();
		loginIP = info.getLoginIP();
		lastLoginTime = info.getLastLoginTime();
		updateUserTime = info.getUpdateUserTime();
		allowip = info.getAllowip();
		perm = info.getPerm();
	}

	public String getUserID() { return userID; }
	public void setUserID(String userID) { this.userID = userID; }

	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }

	/** the stored (hashed) password */
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }

	public String getDesc() { return desc; }
	public void setDesc(String desc) { this.desc = desc; }

	public String getGroupID() { return groupID; }
	public void setGroupID(String groupID) { this.groupID = groupID; }

	public String getGroupName() { return groupName; }
	public void setGroupName(String groupName) { this.groupName = groupName; }

	public String getSessionID() { return sessionID; }
	public void setSessionID(String sessionID) { this.sessionID = sessionID; }

	public boolean isLoggedin() { return loggedin; }
	public void setLoggedin(boolean loggedin) { this.loggedin = loggedin; }

	public boolean isLoginEnabled() { return loginEnabled; }
	public void setLoginEnabled(boolean loginEnabled) { this.loginEnabled = loginEnabled; }

	public String getLoginIP() { return loginIP; }
	public void setLoginIP(String loginIP) { this.loginIP = loginIP; }

	public long getLastLoginTime() { return lastLoginTime; }
	public void setLastLoginTime(long lastLoginTime) { this.lastLoginTime = lastLoginTime; }

	public long getUpdateUserTime() { return updateUserTime; }
	public void setUpdateUserTime(long updateUserTime) { this.updateUserTime = updateUserTime; }

	public String getAllowip() { return allowip; }
	public void setAllowip(String allowip) { this.allowip = allowip; }

	public int getPerm() { return perm; }
	public void setPerm(int perm) { this.perm = perm; }

	/** the password hash is not sent */
	public void write(OZDataOutputStream out) throws IOException {
		out.writeString(userID);
		out.writeString(userName);
		out.writeString(desc);
		out.writeString(groupID);
		out.writeString(groupName);
		out.writeString(sessionID);
		out.writeBoolean(loggedin);
		out.writeBoolean(loginEnabled);
		out.writeString(loginIP);
		out.writeLong(lastLoginTime);
		out.writeLong(updateUserTime);
		out.writeString(allowip);
		out.writeInt(perm);
	}

	public void read(OZDataInputStream in) throws IOException {
		userID = in.readString();
		userName = in.readString();
		password = "";
		desc = in.readString();
		groupID = in.readString();
		groupName = in.readString();
		sessionID = in.readString();
		loggedin = in.readBoolean();
		loginEnabled = in.readBoolean();
		loginIP = in.readString();
		lastLoginTime = in.readLong();
		updateUserTime = in.readLong();
		allowip = in.readString();
		perm = in.readInt();
	}
}
