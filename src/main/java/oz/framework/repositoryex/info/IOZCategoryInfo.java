package oz.framework.repositoryex.info;

public interface IOZCategoryInfo {

	public String getCategoryID();
	public String getCategoryName();
	public String getParentCategoryID();
	public String getParentCategoryName();
	public String getDesc();
	public String getComment();
	public String getCreateUserID();
	public String getCreateUserName();
	/** 1: view, 2: read, 4: write */
	public int getPerm();
	public long getUpdateTime();
}
