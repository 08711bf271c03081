package oz.framework.repositoryex.adapter.local;

import java.io.File;

/**
 * 아이템의 캐시 사본(임시 디렉토리의 <code>&lt;item&gt;.czo</code>, <code>&lt;item&gt;.obj_stream.zip</code>)을 다룬다.
 * bare 서버에서는 임시 디렉토리가 저장소 루트이므로 이 이름들을 가진 아이템은 만들 수 없다.
 */
public class BackupFileManager {

	private static final String[] BACKUP_SUFFIXES = { ".czo", ".obj_stream.zip" };

	/** true when the name is one of a cache copy */
	public boolean isProtected(String name) {
		if (name == null) return false;
		String lower = name.toLowerCase();
		for (int i = 0; i < BACKUP_SUFFIXES.length; i++) {
			if (lower.endsWith(BACKUP_SUFFIXES[i])) return true;
		}
		return false;
	}

	public boolean isProtectedFile(String name) {
		return isProtected(name);
	}

	/** deletes the cache copies of an item; true when none is left */
	public boolean removeBackupFile(String tempDirectory, String itemID) {
		if (tempDirectory == null || itemID == null) return true;
		boolean removed = true;
		for (int i = 0; i < BACKUP_SUFFIXES.length; i++) {
			File backup = new File(tempDirectory, itemID + BACKUP_SUFFIXES[i]);
			if (backup.exists() && !backup.delete()) removed = false;
		}
		return removed;
	}
}
