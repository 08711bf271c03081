package oz.framework.repositoryex.info;

/**
 * 사용자 작업 이력 (oz_user_history 한 행)
 */
public interface IOZUserHistoryInfo {

	public long getCreateDate();
	public String getTaskCategory();
	public String getTaskContent();
	public String getIp();
	public String getUserid();
}
