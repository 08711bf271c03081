package oz.framework.repositoryex.adapter.local;

import java.util.Comparator;

import oz.framework.repositoryex.adapter.impl.OZHistoryInfoImpl;

/**
 * 이력 정보를 버전 순으로 정렬한다.
 */
public class VersionComparator implements Comparator<OZHistoryInfoImpl> {

	public VersionComparator(LocalBackUpHistory history) {
	}

	public int compare(OZHistoryInfoImpl a, OZHistoryInfoImpl b) {
		return Integer.compare(a.getHistoryItemVersion(), b.getHistoryItemVersion());
	}
}
