package oz.framework.repositoryex.info;

public interface IOZUserInfoList {

	public IOZUserInfo getUserInfo(int idx);
	public int getSize();
	public IOZUserInfo[] getUserInfos();
}
