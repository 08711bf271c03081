package oz.framework.repositoryex.info;

public interface IOZGroupInfoList {

	public IOZGroupInfo getGroupInfo(int idx);
	public int getSize();
	public IOZGroupInfo[] getGroupInfos();
}
