/*
 * Performs file operations confined to a caller-supplied root directory, plus static helpers for
 * scheduler .ozs task files. Each public instance method first passes its path through
 * validatePath, directly or via checkPathWithinRoot. validatePath canonicalizes the root and the
 * target and rejects targets outside the root; the directory-changing methods pass needPath=true
 * so that the root itself cannot be the target. The static methods resolve paths under the
 * scheduler home from PropertiesManager, collect .ozs files recursively and return them with that
 * home prefix cut off.
 */
package oz.scheduler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import oz.scheduler.main.PropertiesManager;
import oz.util.path.PathNormalizer;

public class FileSystemHelper 
{
	public FileInfo[] listDirectory(String rootDir, String dir) throws IOException 
	{
		checkPathWithinRoot(rootDir, dir);

		// 루트 디렉토리 path
		File rootDirectory = new File(rootDir, dir);
		String rootPath = rootDirectory.getPath();

		// 루트 디렉토리 하위 디렉토리 리스트 배열
		String[] subDirList = rootDirectory.list();
		// File.list returns null when the path is not a directory or cannot be read; when dir is
		// empty, meaning the root itself, that case yields an empty listing instead of an error.
		if(subDirList == null) 
		{
			// Empty String 비교시 0 반환
			if(dir.compareTo("") == 0) {
				return new FileInfo[0];
			}
			
			String msg = "[Path : " + rootPath + "] "
			           + "This pathname does not denote a directory, or an I/O error occurs.";
			throw new IOException(msg);
		}
		
		// 파일 타입 구분하기 위해 루트 디렉토리 하위 파일 리스트 생성
		File subFileList[] = new File[subDirList.length];
		
		// Sized to all entries; each entry lands in exactly one of the two passes below, so
		// directories fill the front and files the rest, each group in File.list order. For
		// example, [a.txt, sub, b.txt] becomes [sub, a.txt, b.txt].
		FileInfo[] fileList = new FileInfo[subDirList.length];
		
		// 디렉토리 먼저 생성
		int fileListCount = 0;
		for (int i = 0; i < subDirList.length; ++i) {
			subFileList[i] = new File(rootPath, subDirList[i]);

			if (subFileList[i].isDirectory()) {
				fileList[fileListCount] = new FileInfo();
				
				fileList[fileListCount].isDirectory = true;
				fileList[fileListCount].name = subDirList[i];
				fileList[fileListCount].size = subFileList[i].length();
				
				fileList[fileListCount++].setLastModified(subFileList[i].lastModified());
			}
		}
		
		// 파일 생성
		for (int i = 0; i < subDirList.length; ++i) {
			if (subFileList[i].isDirectory() == false) {
				fileList[fileListCount] = new FileInfo();
				
				fileList[fileListCount].isDirectory = false;
				fileList[fileListCount].name = subDirList[i];
				
				fileList[fileListCount].size = subFileList[i].length();
				
				fileList[fileListCount++].lastModified = subFileList[i].lastModified();
			}
		}
		
		return fileList;
	}
	
	/**
	 * User's root directory aware.
	 */
	public void deleteDirectory(String rootDir, String dir, boolean recursive) throws IOException {
		// needPath=true rejects a dir such as "" or "." that canonicalizes to the root, so the
		// root directory itself can never be removed here.
		validatePath(rootDir, dir, true);
		
		File directory = new File(rootDir, dir);
		
		// 선택 파일이 Directory가 아니면 에러처리 후 리턴
		if (directory.isDirectory() == false) {
			String msg = "Specified directory is not a 'Directory'.";
			throw new IOException(msg);
		}
		
		// Without recursion, File.delete fails on a non-empty directory and surfaces as "Removing
		// directory is failed."
		if(!recursive) {
			// 루트 디렉토리가 존재하지 않아도 에러처리
			if (directory.exists() == false) {
				String msg = "Directory doesn't exist";
				throw new IOException(msg);
			}
			if (directory.delete() == false) {
				String msg = "Removing directory is failed.";
				throw new IOException(msg);
			}
		}
		else {
			// Contents must be removed first because File.delete cannot remove a directory that
			// still has entries.
			deleteSubDirectories(directory);
			
			if (directory.delete() == false) {
				String msg = "Removing directory is failed.";
				throw new IOException(msg);
			}
		}
	}
	
	/**
	 * Depth-first: each subdirectory is emptied before it is deleted. The first failure throws,
	 * and entries already removed stay removed.
	 */
	private final void deleteSubDirectories(File dir) throws IOException {
		String dirPath = dir.getPath();
		
		// 루트 디렉토리 하위 디렉토리 리스트 배열
		String[] subFileList = dir.list();
		
		if(subFileList == null) {
			String msg = "[Sub-Directory : " + dirPath + "] "
					   + "This pathname does not denote a directory, or an I/O error occurs.";
			throw new IOException(msg);
		}
		
		File file;
		for (int i = 0; i < subFileList.length; ++i) {
			// Delete file
			file = new File(dirPath, subFileList[i]);
			
			boolean isDir = file.isDirectory();
			// Recursive
			if(isDir) {
				deleteSubDirectories(file);
			}
			
			// Remove File or Directory
			if (file.delete() == false) {
				String msg = null;
				if(isDir) { 
					msg = "[Sub-Directory : " + dirPath + "] Removing sub-directory is failed.";
				}
				else {
					msg = "[File : " + file.getPath() + "] Removing file is failed.";
				}
				
				throw new IOException(msg);
			}
		}
	}
	
	public void createDirectory(String rootDir, String dir) throws IOException {
		validatePath(rootDir, dir, true);

		// Create
		String dirPath = PathNormalizer.normalize( rootDir + "/" + dir );
		File directory = new File( dirPath );
		
		// File exists...
		if( directory.exists() ){
			throw new IOException("Directory already exists.");
		}
		
		// mkdirs also creates any missing intermediate directories and returns false when creation
		// does not succeed.
		if ( !directory.mkdirs() ) {
			throw new IOException("Creating directory is failed.");
		}
	}
	
	/**
	 * Only the parent of filePath is validated. For example, "a/b.txt" checks "a", while a bare
	 * "b.txt" has no parent and checks "", which is the root and is allowed because needPath is
	 * false.
	 */
	public byte[] readFileBytes(String rootDir, String filePath) throws FileNotFoundException, IOException {
		File file = new File(filePath);
		String path = file.getParent();
		if(path == null) { path = ""; }
		checkPathWithinRoot(rootDir, path);
		
		BufferedInputStream bis = null;
		try {
			file = new File(rootDir, filePath);
			
			bis = new BufferedInputStream( new FileInputStream(file) );
			byte[] b = new byte[(int)file.length()];
			
			bis.read(b);
			return b;
		}
		finally {
			if(bis != null) {
				bis.close();
			}
		}
	}
	
	/**
	 * Applies the same parent check, then builds the File without touching the disk.
	 */
	public File getFile(String rootDir, String filePath) throws FileNotFoundException, IOException {
		File file = new File(filePath);
		String path = file.getParent();
		if(path == null) { path = ""; }
		checkPathWithinRoot(rootDir, path);
		
		return new File(rootDir, filePath);
	}
	
	public void deleteFiles(String rootDir, String dir, String[] fileNames) throws IOException {
		checkPathWithinRoot(rootDir, dir);

		File parentDir = new File(rootDir, dir);
		
		File file;
		for (int i = 0; i < fileNames.length; ++i) {
			// Each name is checked together with dir, so a name such as "../x" that climbs above
			// the root is rejected. Deletion stops at the first missing or undeletable file, and
			// earlier files stay deleted.
			checkPathWithinRoot(rootDir, new File(dir, fileNames[i]).getPath());
			file = new File(parentDir, fileNames[i]);

			// 파일이 없을 때 예외처리
			if (file.exists() == false) {
				String msg = "[File Not Found : " + file.getAbsolutePath() + "] Removing file is failed.";
				throw new IOException(msg);
			}

			if (file.delete() == false) {
				String msg = "[File : " + file.getAbsolutePath() + "] Removing file is failed.";
				throw new IOException(msg);
			}
		}
	}
	
	
	public void writeFileBytes(String rootDir, String filePath, byte[] b) throws FileNotFoundException, IOException {
		File file = new File(filePath);
		String path = file.getParent();
		if(path == null) { path = ""; }
		checkPathWithinRoot(rootDir, path);
		
		file = new File(rootDir, filePath);

		BufferedOutputStream bos = null;
		try {
			// FileOutputStream creates or truncates the file, and the parent directory must
			// already exist. Closing in finally also flushes the buffered bytes.
			bos = new BufferedOutputStream( new FileOutputStream(file) );
			bos.write(b);
		}
		finally {
			if(bos != null) {
				bos.close();
			}
		}
	}
	
	/**
	 * dir path is relavent path from user's root directory
	 * @param rootDir
	 * @param dir
	 * @throws IOException
	 */
	private void checkPathWithinRoot(String rootDir, String dir) throws IOException {
		// needPath=false accepts the root itself as the target.
		validatePath(rootDir, dir, false);
	}
	
	/**
	 * dir path is relavent path from user's root directory
	 * @param rootDir
	 * @param dir
	 * @throws IOException
	 */
	private void validatePath(String rootDir, String dir, boolean needPath) throws IOException {
		// Canonical paths resolve ".", ".." and symbolic links, so "sub/../../x" ends up outside
		// the root and is rejected.
		File rootDirectory = new File(rootDir, "");
		File targetDir     = new File(rootDir, dir);

		String rootPath   = rootDirectory.getCanonicalPath();
		String targetPath = targetDir.getCanonicalPath();
		// The trailing separator stops a sibling such as "/data/rootx" from matching root
		// "/data/root". A root like "/" already ends with a separator.
		String rootPrefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;

		if (!targetPath.equals(rootPath) && !targetPath.startsWith(rootPrefix)) {
			String msg = "[Root : " + rootDir + ", Directory : " + dir + "] Directory is invalid. "
					   + "Directory has to be a sub directory of the root directory.";
			throw new IOException(msg);
		}

		if(needPath) {
			if(rootPath.equals(targetPath)) { 
				String msg = "Directory : " + dir + "] Directory is not specified.";
				throw new IOException(msg);
			}
		}
	}
	
	/**
	 * 지정한 폴더 하위에 OZS Task 리스트를 생성한다.
	 * 반환하는 경로는 Scheduler Home 에 상대적인 경로이다.
	 * @param dir OZS파일 경로
	 * @return OZS 파일 경로 목록
	 */
	public static String[] listSchedulerFiles( String dir ){
		// Null or empty input yields an empty array before any path is resolved.
		if( dir == null || dir.length() == 0 ) return new String[0];
		
		// Scheduler Home 기준 경로
		dir = resolveSchedulerPath( dir );
		
		File root = new File(dir);
		if( !root.exists() ) return new String[0];
		
		ArrayList<String> taskList = new ArrayList<String>();
		//recursive 하게 ozs 파일들의 목록을 생성.
		collectOzsFiles(taskList, root);
		
		String[] ret = taskList.toArray(new String[0]);
		// Each collected absolute path is cut by the length of the normalized home path. For
		// example, home "/opt/sch" and "/opt/sch/tasks/a.ozs" give "/tasks/a.ozs".
		String homePath = PathNormalizer.normalize(PropertiesManager.getOZSchedulerHomePath());
		for(int i=0; i < ret.length; i++){
			ret[i] = ret[i].substring(homePath.length());
		}
		
		return ret;
	}
	/**
	 * 작업 파일 경로의 상위 디렉토리들을 차례로 생성한다.
	 * 
	 * @param taskFilename 작업 파일 또는 디렉토리 경로
	 */
	public static void createParentDirectories(String taskFilename){
		
		File dir = null;
				
		// Only a name ending in .ozs loses its last segment, so "/a/b/t.ozs" becomes "/a/b"; any
		// other path is treated entirely as directories.
		if( taskFilename.endsWith(".ozs") ){
			int index = taskFilename.lastIndexOf( "/" );
			if( index != -1 ){
				taskFilename = taskFilename.substring(0, index);
			}
		}

		// A leading "/" is kept so that absolute paths stay absolute; StringTokenizer skips empty
		// segments, so "a//b" yields "a/" and then "a/b/".
		String subDirPath = taskFilename.startsWith("/") ? "/" : "";
		StringTokenizer token = new StringTokenizer( taskFilename, "/" );
		while ( token.hasMoreElements() ){
			// Each iteration extends the prefix by one segment, for example "/a/" then "/a/b/",
			// and creates it with mkdir if it is missing; mkdir results are not checked.
			subDirPath += token.nextElement() + "/";
			
			dir = new File(subDirPath);
			if( !dir.exists() ){
				dir.mkdir();
			}
		}		
	}
	
	//저장된 스케줄 파일리스트를 재귀호출로 생성.
	private static void collectOzsFiles(List taskList, File parent){
		
		// Any path whose name ends in .ozs is recorded and not descended into, even if it is a
		// directory.
		if( parent.getName().endsWith(".ozs") ){
			taskList.add(parent.getAbsolutePath());
			return;
		}
		
		File[] files = parent.listFiles();
		// listFiles returns null for a non-directory or on an I/O error; both cases, and an empty
		// directory, add nothing.
		if( files == null || files.length == 0 )  return;
		
		for(int i=0; i < files.length ; i++){
			// Subdirectories recurse, so a directory named x.ozs is recorded by the check at the
			// top instead of being searched.
			if( files[i].isDirectory() ){
				collectOzsFiles(taskList, files[i]);
			}
			else{
				if( files[i].getName().endsWith(".ozs") ){
					taskList.add(files[i].getAbsolutePath());
				}
			}
		}		
	}
	
	public static String resolveSchedulerPath(String path){
		String insecurePath = "";
		
		// Relative paths get a "/" so they do not fuse with the home name. For example, home
		// "/opt/sch" and "tasks" give "/opt/sch/tasks"; a path starting with "/" is still placed
		// under home.
		if( !path.startsWith("/") ){
			insecurePath = "/";
		}
		
		insecurePath = PropertiesManager.getOZSchedulerHomePath() + insecurePath;	
		return PathNormalizer.normalize( insecurePath + path );
	}
}
