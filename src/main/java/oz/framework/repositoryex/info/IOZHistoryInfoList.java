package oz.framework.repositoryex.info;

public interface IOZHistoryInfoList {

	public IOZHistoryInfo getHistoryInfo(int idx);
	public int getSize();
	public IOZHistoryInfo[] getHistoryInfos();
}
