package oz.framework.repositoryex.adapter.local;

import java.io.File;
import java.io.FilenameFilter;

/**
 * 이력 기록 파일 <code>&lt;prefix&gt;&lt;version&gt;</code> (예: <code>item.cmt~3</code>)을 고른다.
 */
public class VersionFileFilter implements FilenameFilter {

	private final String prefix;

	public VersionFileFilter(LocalBackUpHistory history, String prefix) {
		this.prefix = prefix;
	}

	public boolean accept(File dir, String name) {
		if (name == null || !name.startsWith(prefix) || name.length() == prefix.length()) return false;
		for (int i = prefix.length(); i < name.length(); i++) {
			if (!Character.isDigit(name.charAt(i))) return false;
		}
		return true;
	}
}
