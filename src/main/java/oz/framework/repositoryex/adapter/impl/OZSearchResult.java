package oz.framework.repositoryex.adapter.impl;

import oz.framework.repositoryex.info.IOZHistoryInfo;
import oz.framework.repositoryex.info.IOZItemInfo;
import oz.framework.repositoryex.info.ISearchResult;

/**
 * 검색 결과 한 건: 아이템 정보 또는 이력 정보 중 하나를 가진다.
 */
public class OZSearchResult implements ISearchResult {

	private IOZItemInfo itemInfo = null;
	private IOZHistoryInfo historyInfo = null;

	public OZSearchResult(IOZItemInfo itemInfo) {
		this.itemInfo = itemInfo;
	}

	public OZSearchResult(IOZHistoryInfo historyInfo) {
		this.historyInfo = historyInfo;
	}

	public boolean isItemInfo() {
		return itemInfo != null;
	}

	public boolean isHistoryInfo() {
		return historyInfo != null;
	}

	public IOZItemInfo getItemInfo() {
		return itemInfo;
	}

	public IOZHistoryInfo getHistoryInfo() {
		return historyInfo;
	}
}
