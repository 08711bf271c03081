package oz.framework.repositoryex.info;

public interface IOZItemInfoList {

	public IOZItemInfo getItemInfo(int idx);
	public int getSize();
	public IOZItemInfo[] getItemInfos();
}
