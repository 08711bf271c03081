/*
 * Turns files into slash-style relative paths and deletes directory contents, with each operation
 * given for both java.io.File and OZFileWapper. All paths go through PathNormalizer before a
 * prefix is cut off by length. The cut can be made relative to a file's parent, to the root fixed
 * at construction, or to a root passed in per call. Deletion recurses depth-first through
 * subdirectories, and the static helpers round modification times down to whole seconds.
 */
package oz.framework.repositoryex.adapter.local;

import java.io.File;
import java.io.IOException;

import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZFileWapper;
import oz.framework.webdav.OZWebDAVManager;
import oz.util.path.PathNormalizer;

public class RelativePathResolver {

	private String rootPath = "";
	
	/**
	 * resource에 해당하는 서버스 루트 경로를 지정한다.
	 * ex) <BR>
	 * 		resource path : /foo/bar/data
	 *      root path : /foo
	 * <BR>
	 * 이경우 root로 부터의 resource 상대 경로는 /bar/data가 된다.
	 * @param rootPath
	 */
	public RelativePathResolver(String rootPath) {
		// Normalized once here so its length lines up with the normalized absolute paths that
		// getPathFromRoot cuts it from.
		this.rootPath = PathNormalizer.normalize(rootPath);
	}

	/**
	 * file 객체의 immediate parent directory로 부터의 상대 이름을 구한다.
	 */
	public final String getRelativeName(File file) {
		
		// File.getParent returns null when the path names no parent, such as a bare file name, and
		// "/" is returned then.
		String parent = file.getParent();
		if(parent == null) {
			return "/";
		}
		parent = PathNormalizer.normalize(parent);
		String fileName = PathNormalizer.normalize(file.getAbsolutePath());
		
		// If the path is not longer than the parent plus one separator, nothing would be left
		// after the cut. For example, parent /foo/bar (length 8) and path /foo/bar/data.txt give a
		// substring from index 9, which is data.txt, if normalizing leaves both unchanged.
		if((parent.length() + 1) >= fileName.length()) {
			return "/";
		}
		
		String relativeName = fileName.substring(parent.length() + 1);
		if(relativeName == null || "".equals(relativeName)) {
			relativeName = "/";
		} else {
			relativeName = PathNormalizer.normalize(relativeName);
		}
		
		return relativeName; 
	}

	/**
	 * file 객체의 immediate parent directory로 부터의 상대 이름을 구한다.
	 */
	public final String getRelativeName(OZFileWapper file) {
		
		// Same steps as the File overload, with the parent and absolute path taken from the
		// wrapper.
		String parent = file.getParent();
		if(parent == null) {
			return "/";
		}
		parent = PathNormalizer.normalize(parent);
		String fileName = PathNormalizer.normalize(file.getAbsolutePath());
		
		if((parent.length() + 1) >= fileName.length()) {
			return "/";
		}
		
		String relativeName = fileName.substring(parent.length() + 1);
		if(relativeName == null || "".equals(relativeName)) {
			relativeName = "/";
		} else {
			relativeName = PathNormalizer.normalize(relativeName);
		}
		
		return relativeName; 
	}
	
	
	/**
	 * path from webdav root
	 */
	public final String getPathFromRoot(File file) {
		
		// The file is expected to lie under rootPath. The prefix is removed by length alone,
		// without comparing characters.
		String pathFromRoot = PathNormalizer.normalize(file.getAbsolutePath());

		if(rootPath.length() >= pathFromRoot.length()) {
			return  "/";
		}
		
		// For example, root /foo (length 4) and path /foo/bar/data leave /bar/data, as in the
		// constructor's note.
		pathFromRoot = pathFromRoot.substring(rootPath.length()); 
		
		if(pathFromRoot == null || "".equals(pathFromRoot)) {
			pathFromRoot = "/";
		} else {
			// When the root ends in a separator the remainder lacks a leading slash, so one is put
			// back before normalizing.
			if(!pathFromRoot.startsWith("/")) {
				pathFromRoot = "/" + pathFromRoot;
			}
			pathFromRoot = PathNormalizer.normalize(pathFromRoot);
			// If normalizing leaves an empty string, "/" is returned so callers always get a
			// non-empty path.
			if("".equals(pathFromRoot)) {
				pathFromRoot = "/";
			}
		}
		
		return pathFromRoot;
	} //end of getPathFromRoot()

	/**
	 * path from webdav root
	 */
	public final String getPathFromRoot(OZFileWapper file) {
		
		// Same logic as the File overload, using the wrapper's absolute path.
		String pathFromRoot = PathNormalizer.normalize(file.getAbsolutePath());

		if(rootPath.length() >= pathFromRoot.length()) {
			return  "/";
		}
		
		pathFromRoot = pathFromRoot.substring(rootPath.length()); 
		if(pathFromRoot == null || "".equals(pathFromRoot)) {
			pathFromRoot = "/";
		} else {
			if(!pathFromRoot.startsWith("/")) {
				pathFromRoot = "/" + pathFromRoot;
			}
			pathFromRoot = PathNormalizer.normalize(pathFromRoot);
			if("".equals(pathFromRoot)) {
				pathFromRoot = "/";
			}
		}
		
		return pathFromRoot;
	} //end of getPathFromRoot()

	
	public final String getPathRelativeTo(String relativeRoot, File file) {
		
		// Works like getPathFromRoot, but the root comes from the caller and is normalized on
		// every call.
		relativeRoot = PathNormalizer.normalize(relativeRoot);
		String pathFromRoot = PathNormalizer.normalize(file.getAbsolutePath());

		if(relativeRoot.length() >= pathFromRoot.length()) {
			return  "/";
		}
		
		pathFromRoot = pathFromRoot.substring(relativeRoot.length()); 
		if(pathFromRoot == null || "".equals(pathFromRoot)) {
			pathFromRoot = "/";
		} else {
			if(!pathFromRoot.startsWith("/")) {
				pathFromRoot = "/" + pathFromRoot;
			}
			pathFromRoot = PathNormalizer.normalize(pathFromRoot);
			if("".equals(pathFromRoot)) {
				pathFromRoot = "/";
			}
		}
		
		return pathFromRoot;
	} //end of getPathRelativeTo()
	
	
	/**
	 * 하부 파일도 완전히 삭제한다. 
	 */
	public final void deleteChildren(OZWebDAVManager manager, OZFileWapper dir) throws IOException {
		
		// Only the contents are removed; dir itself is left in place. The first failure throws,
		// and entries already deleted stay deleted.
		String dirName = dir.getPath();
		String[] children = dir.list();

		// Pathname does not denote a directory OR
		// an I/O error occurs
		if (children == null) {

			StringBuffer buf = new StringBuffer();

			buf.append("[Sub-Directory : ");
			buf.append(dirName);
			buf.append("] This pathname does not denote a directory, or an I/O error occurs.");

			throw new IOException(buf.toString());
		}

		for (int i = 0; i < children.length ; i++) {
			// Each child is wrapped with the same manager, so nested entries are reached through
			// it too.
			OZFileWapper file = new OZFileWapper(manager, dirName, children[i]);
			boolean isDir = file.isDirectory();
			if(isDir) {
				// A subdirectory is emptied before its own delete, since deleting a directory
				// fails while it still has entries.
				deleteChildren(manager, file);
			} //end if
			
			boolean isSuccess = file.delete();
			if (!isSuccess) {

				StringBuffer buf = new StringBuffer();

				// The message names the parent directory for a subdirectory failure, but the
				// file's own path for a file failure.
				buf.append(isDir ? 
						"[Sub-Directory : " + dirName + "] Removing sub-directory failed.\n" 
						: "[File : " + file.getPath() + "] Removing file failed.\n");
				buf.append("check if the " + (isDir ? "directory" : "file") 
						+ " is used by another process");

				throw new IOException(buf.toString());
			} //end if
		} //end for
	} //end of deleteChildren()
	
	
	/**
	 * 하부 파일도 완전히 삭제한다. 
	 */
	public final void deleteChildren(File dir) throws IOException {
		
		String dirName = dir.getPath();
		// File.list returns null when dir is not a directory or cannot be read, which the check
		// below turns into an IOException.
		String[] children = dir.list();

		// Pathname does not denote a directory OR
		// an I/O error occurs
		if (children == null) {

			StringBuffer buf = new StringBuffer();

			buf.append("[Sub-Directory : ");
			buf.append(dirName);
			buf.append("] This pathname does not denote a directory, or an I/O error occurs.");

			throw new IOException(buf.toString());
		}

		for (int i = 0; i < children.length ; i++) {
			File file = new File(dirName, children[i]);
			boolean isDir = file.isDirectory();
			if(isDir) {
				// Depth-first, for the same reason as the wrapper version: a directory must be
				// empty before File.delete can remove it.
				deleteChildren(file);
			} //end if
			
			boolean isSuccess = file.delete();
			if (!isSuccess) {

				StringBuffer buf = new StringBuffer();

				buf.append(isDir ? 
						"[Sub-Directory : " + dirName + "] Removing sub-directory failed.\n" 
						: "[File : " + file.getPath() + "] Removing file failed.\n");
				buf.append("check if the " + (isDir ? "directory" : "file") 
						+ " is used by another process");

				throw new IOException(buf.toString());
			} //end if
		} //end for
	} //end of deleteChildren()
	
	public static long getModifiedTimeSeconds(File file) throws OZRepositoryException {
		
		if(file != null && file.exists()) {
			// Integer division drops the milliseconds while the result stays in milliseconds, so
			// 1234567 becomes 1234000.
			long modifiedTime = (file.lastModified() / 1000) * 1000; 
			return modifiedTime;
		} else {
			// A null or missing file throws instead of returning File.lastModified's 0, so a zero
			// time is never confused with a real one.
			throw new OZRepositoryException(10606032, "Can't find file in system repository.");
		}
	}	
	
	public static long getModifiedTimeSeconds(OZFileWapper file) throws OZRepositoryException {
		
		if(file != null && file.exists()) {
			// Same rounding as the File version, for example 5999 becomes 5000.
			long modifiedTime = (file.lastModified() / 1000) * 1000; 
			return modifiedTime;
		} else {
			throw new OZRepositoryException(10606032, "Can't find file in system repository.");
		}
	}
}
