package oz.framework.repositoryex.adapter.local;

import java.io.File;
import java.io.FilenameFilter;

/**
 * 배포할 아이템 이름: 캐시 사본과 실행 파일(exe, dll, ocx)은 제외한다.
 */
public class ItemNameFilter implements FilenameFilter {

	private static final String[] EXCLUDED = { ".czo", ".obj_stream.zip", ".exe", ".dll", ".ocx" };

	public boolean accept(File dir, String name) {
		if (name == null) return false;
		String lower = name.toLowerCase();
		for (int i = 0; i < EXCLUDED.length; i++) {
			if (lower.endsWith(EXCLUDED[i])) return false;
		}
		return true;
	}
}
