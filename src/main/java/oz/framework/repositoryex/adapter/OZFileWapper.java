package oz.framework.repositoryex.adapter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

import oz.framework.webdav.OZWebDAVManager;

/**
 * 로컬 저장소(NONE)가 파일을 다루는 창구: java.io.File 과 같은 API 에 스트림과 이동을 더한다.
 * 경로 조각들은 '/' 로 이어 붙인다; 뒤의 조각이 앞의 경로 아래의 절대 경로이면 그 조각을 그대로 쓴다.
 * 파일은 로컬 파일 시스템에 있다; 저장소의 WebDAV 관리자는 만든 파일 객체들에 그대로 넘겨준다.
 */
public class OZFileWapper {

	private final OZWebDAVManager webdav;
	private final File file;

	public OZFileWapper(OZWebDAVManager webdav, String... paths) {
		this.webdav = webdav;
		this.file = new File(join(paths));
	}

	private OZFileWapper(OZWebDAVManager webdav, File file) {
		this.webdav = webdav;
		this.file = file;
	}

	private static String join(String[] paths) {
		String result = "";
		for (int i = 0; i < paths.length; i++) {
			if (paths[i] == null || paths[i].length() == 0) continue;
			String part = paths[i].replace('\\', '/');
			if (result.length() == 0) {
				result = part;
				continue;
			}
			String base = result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
			if (base.length() > 0 && (part.equals(base) || part.startsWith(base + "/"))) {
				result = part;
			} else {
				result = base + "/" + (part.startsWith("/") ? part.substring(1) : part);
			}
		}
		return result;
	}

	public File getFile() {
		return file;
	}

	public boolean exists() {
		return file.exists();
	}

	public boolean isDirectory() {
		return file.isDirectory();
	}

	public boolean isFile() {
		return file.isFile();
	}

	public String getName() {
		return file.getName();
	}

	public String getPath() {
		return file.getPath();
	}

	public String getAbsolutePath() {
		return file.getAbsolutePath();
	}

	public String getCanonicalPath() throws IOException {
		return file.getCanonicalPath();
	}

	public String getParent() {
		return file.getParent();
	}

	public OZFileWapper getParentFile() {
		File parent = file.getAbsoluteFile().getParentFile();
		return (parent == null) ? null : new OZFileWapper(webdav, parent);
	}

	public long lastModified() {
		return file.lastModified();
	}

	public long length() {
		return file.length();
	}

	public boolean mkdirs() {
		return file.mkdirs();
	}

	public boolean delete() {
		return file.delete();
	}

	/** names of the children in name order, null when this is not a directory */
	public String[] list() {
		String[] names = file.list();
		if (names != null) Arrays.sort(names);
		return names;
	}

	/** the children in name order; none when this is not a directory */
	public OZFileWapper[] listFiles() {
		return wrap(file.listFiles());
	}

	/**
	 * the children the filter accepts; those named <code>prefix</code> followed by a number
	 * come in the order of that number, after the others.
	 */
	public OZFileWapper[] listFiles(FilenameFilter filter, final String prefix) {
		File[] files = file.listFiles(filter);
		if (files == null) return new OZFileWapper[0];
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				long na = numberAfter(a.getName(), prefix);
				long nb = numberAfter(b.getName(), prefix);
				if (na != nb) return (na < nb) ? -1 : 1;
				return a.getName().compareTo(b.getName());
			}
		});
		OZFileWapper[] result = new OZFileWapper[files.length];
		for (int i = 0; i < files.length; i++) {
			result[i] = new OZFileWapper(webdav, files[i]);
		}
		return result;
	}

	private static long numberAfter(String name, String prefix) {
		if (prefix != null && name.startsWith(prefix)) {
			try {
				return Long.parseLong(name.substring(prefix.length()));
			} catch (NumberFormatException e) {
			}
		}
		return -1L;
	}

	private OZFileWapper[] wrap(File[] files) {
		if (files == null) return new OZFileWapper[0];
		Arrays.sort(files);
		OZFileWapper[] result = new OZFileWapper[files.length];
		for (int i = 0; i < files.length; i++) {
			result[i] = new OZFileWapper(webdav, files[i]);
		}
		return result;
	}

	public InputStream getInputStream() throws IOException {
		return new BufferedInputStream(new FileInputStream(file));
	}

	/** writes the file anew */
	public OutputStream getOutputStream() throws IOException {
		return new BufferedOutputStream(new FileOutputStream(file, false));
	}

	/** moves this directory to <code>dest</code>, making the parent of <code>dest</code> */
	public boolean renameToDir(OZFileWapper dest) {
		File parent = dest.file.getAbsoluteFile().getParentFile();
		if (parent != null) parent.mkdirs();
		return file.renameTo(dest.file);
	}

	/** moves this file to <code>dest</code>, replacing it; copies when a rename is not possible */
	public boolean renameToFile(OZFileWapper dest) {
		if (!file.isFile()) return false;
		File parent = dest.file.getAbsoluteFile().getParentFile();
		if (parent != null) parent.mkdirs();
		if (dest.file.isFile()) dest.file.delete();
		if (file.renameTo(dest.file)) return true;
		try {
			InputStream in = getInputStream();
			OutputStream out = dest.getOutputStream();
			try {
				byte[] buf = new byte[8192];
				for (int len; (len = in.read(buf)) >= 0;) {
					out.write(buf, 0, len);
				}
			} finally {
				in.close();
				out.close();
			}
			return file.delete();
		} catch (IOException e) {
			return false;
		}
	}

	public String toString() {
		return file.getPath();
	}
}
