package oz.framework.repositoryex.info;

public interface IOZItemInfo {

	public String getItemID();
	public String getItemName();
	public String getCategoryID();
	public String getCategoryName();
	public String getDesc();
	public String getComment();
	public String getCreateUserID();
	public String getCreateUserName();
	public boolean isCheckOut();
	public String getCheckOutUser();
	public String getCheckOutLocalPath();
	public boolean isDeletable();
	/** 1: view, 2: read, 4: write */
	public int getPerm();
	public long getUpdateTime();
	public long getSize();
}
