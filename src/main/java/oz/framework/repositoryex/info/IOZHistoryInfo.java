package oz.framework.repositoryex.info;

public interface IOZHistoryInfo {

	public String getItemID();
	public String getItemName();
	public int getHistoryItemVersion();
	public long getHistoryCheckInTime();
	public String getHistoryCheckInUser();
	public String getHistoryCheckInComment();
}
