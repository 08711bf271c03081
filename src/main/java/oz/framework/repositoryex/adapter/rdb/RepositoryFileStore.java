package oz.framework.repositoryex.adapter.rdb;

import com.forcs.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oz.framework.repositoryex.OZRepositoryException;

/**
 * RDB 저장소의 아이템 본문 파일.
 * 아이템 하나의 파일들은 <code>&lt;root&gt;/&lt;floorDiv(id, perDir)&gt;/&lt;id&gt;/</code> 에 있다 (한 디렉토리에 아이템 디렉토리 perDir 개까지):
 * 버전 n 은 <code>v&lt;n&gt;</code>, 최신 본문(버전 -1)은 <code>latest</code>.
 */
public class RepositoryFileStore {

	/** the version number of the latest body */
	public static final int LATEST = -1;

	private OZLog log = null;
	private File root = null;
	private int itemsPerDirectory = 500;
	private int bufferSize = 8192;

	public RepositoryFileStore(OZLog log, String rootPath, int itemsPerDirectory, int bufferSize) {
		this.log = log;
		this.root = new File(rootPath);
		if (itemsPerDirectory > 0) this.itemsPerDirectory = itemsPerDirectory;
		if (bufferSize > 0) this.bufferSize = bufferSize;
	}

	/**
	 * @return { the directory of the item, the file name of the version }
	 */
	public String[] getItemPaths(int id, int version) {
		File dir = new File(new File(root, String.valueOf(Math.floorDiv(id, itemsPerDirectory))), String.valueOf(id));
		String name = (version < 0) ? "latest" : "v" + version;
		return new String[] { dir.getPath(), name };
	}

	public String[] getRealFileNameEx(int id, int version) {
		return getItemPaths(id, version);
	}

	/**
	 * writes a version of an item
	 * @param itemPath the item the body belongs to (for messages)
	 */
	public void writeFile(String dir, String name, InputStream in, String itemPath) throws OZRepositoryException {
		File target = new File(dir, name);
		OutputStream out = null;
		try {
			target.getParentFile().mkdirs();
			out = new BufferedOutputStream(new FileOutputStream(target, false), bufferSize);
			byte[] buf = new byte[bufferSize];
			for (int len; in != null && (len = in.read(buf)) >= 0;) {
				out.write(buf, 0, len);
			}
			out.close();
		} catch (IOException e) {
			log.error("fail to write item file of '" + itemPath + "': " + target.getPath(), e);
			throw new OZRepositoryException(10606001, "fail to write item file of '" + itemPath + "': " + e.getMessage());
		} finally {
			if (out != null) try { out.close(); } catch (IOException e) {}
		}
	}

	public void writeItemFile(String dir, String name, InputStream in, String itemPath) throws OZRepositoryException {
		writeFile(dir, name, in, itemPath);
	}

	public void copyFile(String source, String target) throws OZRepositoryException {
		InputStream in = getInputStream(source);
		try {
			File targetFile = new File(target);
			writeFile(targetFile.getParent(), targetFile.getName(), in, source);
		} finally {
			try { in.close(); } catch (IOException e) {}
		}
	}

	public void copyItem(String source, String target) throws OZRepositoryException {
		copyFile(source, target);
	}

	/**
	 * moves a stored file, replacing the target; a missing source (an expired version) is left out
	 * @param type the item type (not used for the place of the file)
	 * @return false when there was no source
	 */
	public boolean moveFile(String source, String target, int type) throws OZRepositoryException {
		File from = new File(source);
		if (!from.isFile()) return false;
		File to = new File(target);
		to.getParentFile().mkdirs();
		if (to.isFile()) to.delete();
		if (!from.renameTo(to)) {
			copyFile(source, target);
			from.delete();
		}
		removeDirectory(from.getParentFile());
		return true;
	}

	public boolean moveItemFile(String source, String target, int type) throws OZRepositoryException {
		return moveFile(source, target, type);
	}

	/** deletes the files of the versions from..to of an item */
	public void deleteHistoryFiles(int id, int fromVersion, int toVersion) {
		for (int version = Math.max(0, fromVersion); version <= toVersion; version++) {
			String[] paths = getItemPaths(id, version);
			File file = new File(paths[0], paths[1]);
			if (file.isFile() && !file.delete()) {
				log.warn("fail to delete history file: " + file.getPath());
			}
		}
	}

	public InputStream getInputStream(String path) throws OZRepositoryException {
		try {
			return new BufferedInputStream(new FileInputStream(path), bufferSize);
		} catch (IOException e) {
			throw new OZRepositoryException(10606004, "File Not Found :" + path);
		}
	}

	/** deletes the directory and its parents up to the root while they are empty */
	public void removeDirectory(File dir) {
		File rootFile = root.getAbsoluteFile();
		File current = (dir == null) ? null : dir.getAbsoluteFile();
		while (current != null && !current.equals(rootFile) && current.getPath().startsWith(rootFile.getPath())) {
			String[] children = current.list();
			if (children == null) {
				current = current.getParentFile();
				continue;
			}
			if (children.length > 0 || !current.delete()) break;
			current = current.getParentFile();
		}
	}
}
