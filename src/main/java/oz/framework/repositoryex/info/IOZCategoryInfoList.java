/*
 * Declares a list of category infos that can be read by index, counted, copied to an array and
 * appended to.
 */
package oz.framework.repositoryex.info;

public interface IOZCategoryInfoList {

	public IOZCategoryInfo getCategoryInfo(int idx);
	public int getSize();
	public IOZCategoryInfo[] getCategoryInfos();
	public void addCategoryInfo(IOZCategoryInfo m);
}
