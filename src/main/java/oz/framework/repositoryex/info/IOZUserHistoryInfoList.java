package oz.framework.repositoryex.info;

public interface IOZUserHistoryInfoList {

	public IOZUserHistoryInfo getUserHistoryInfo(int idx);
	public int getSize();
	public IOZUserHistoryInfo[] getUserHistoryInfos();
}
