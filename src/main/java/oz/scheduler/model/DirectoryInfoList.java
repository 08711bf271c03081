package oz.scheduler.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Task group folders in the order they were found.
 */
public class DirectoryInfoList {
	private final List<DirectoryInfo> list = new ArrayList<DirectoryInfo>();

	public void add(DirectoryInfo info) {
		list.add(info);
	}

	public List<DirectoryInfo> getList() {
		return list;
	}
}
