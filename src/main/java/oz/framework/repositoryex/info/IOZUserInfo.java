package oz.framework.repositoryex.info;

public interface IOZUserInfo {

	public String getUserID();
	public String getUserName();
	public String getPassword();
	public String getDesc();
	public String getGroupID();
	public String getGroupName();
	public String getSessionID();
	public boolean isLoggedin();
	public boolean isLoginEnabled();
	public String getLoginIP();
	public long getLastLoginTime();
	public long getUpdateUserTime();
	public String getAllowip();
	public int getPerm();
}
