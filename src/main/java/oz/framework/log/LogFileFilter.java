package oz.framework.log;

import java.io.File;
import java.io.FileFilter;

/**
 * Filter for local scope. Make it final and internal class.
 * 
 */
final class LogFileFilter implements FileFilter {

	/**
	 * file prefix
	 */
	private String prefix;

	/**
	 * min modified time
	 */
	private long minModified = 0;

	/**
	 * 맥락 객체
	 */
	final OZLogManager manager;

	/**
	 * 생성자
	 * 
	 *@param name
	 *            화일 이름 프리픽스
	 *@param ml
	 *            화일 최소 수정 시간
	 */
	public LogFileFilter(final OZLogManager manager, String name, long ml) {
		this.manager = manager;
		this.minModified = 0;
		this.prefix = name;
		this.minModified = ml;
	}

	/**
	 * set cleared to false in defualt and true case some assercond are matched.
	 * 
	 *@param file
	 *            화일
	 */
	public boolean accept(File file) {
		boolean cleared = false;

		boolean condition1 = file.exists();
		boolean condition2 = file.getName().startsWith(prefix);
		boolean condition3 = (file.lastModified() >= minModified);

		cleared = condition1 && condition2 && condition3;

		return cleared;
	}

}
