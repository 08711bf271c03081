package oz.framework.repositoryex.info;

/**
 * 아이템 검색 결과 한 건: 현재 아이템이거나 아이템의 이력
 */
public interface ISearchResult {

	public boolean isItemInfo();
	public boolean isHistoryInfo();
	public IOZItemInfo getItemInfo();
	public IOZHistoryInfo getHistoryInfo();
}
