package oz.framework.repositoryex.adapter.impl;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repositoryex.info.IOZCategoryInfo;

public class OZCategoryInfoImpl implements IOZCategoryInfo {

	private String categoryID = "";
	private String categoryName = "";
	private String parentCategoryID = "";
	private String parentCategoryName = "";
	private String desc = "";
	private String comment = "";
	private String createUserID = "";
	private String createUserName = "";
	private int perm = 0;
	private long updateTime = 0L;

	public OZCategoryInfoImpl() {
	}

	public OZCategoryInfoImpl(IOZCategoryInfo info) {
		categoryID = info.getCategoryID();
		categoryName = info.getCategoryName();
		parentCategoryID = info.getParentCategoryID();
		parentCategoryName = info.getParentCategoryName();
		desc = info.getDesc();
		comment = info.getComment();
		createUserID = info.getCreateUserID();
		createUserName = info.getCreateUserName();
		perm = info.getPerm();
		updateTime = info.getUpdateTime();
	}

	public String getCategoryID() { return categoryID; }
	public void setCategoryID(String categoryID) { this.categoryID = categoryID; }

	public String getCategoryName() { return categoryName; }
	public void setCategoryName(String categoryName) { this.categoryName = categoryName; }

	public String getParentCategoryID() { return parentCategoryID; }
	public void setParentCategoryID(String parentCategoryID) { this.parentCategoryID = parentCategoryID; }

	public String getParentCategoryName() { return parentCategoryName; }
	public void setParentCategoryName(String parentCategoryName) { this.parentCategoryName = parentCategoryName; }

	public String getDesc() { return desc; }
	public void setDesc(String desc) { this.desc = desc; }

	public String getComment() { return comment; }
	public void setComment(String comment) { this.comment = comment; }

	public String getCreateUserID() { return createUserID; }
	public void setCreateUserID(String createUserID) { this.createUserID = createUserID; }

	public String getCreateUserName() { return createUserName; }
	public void setCreateUserName(String createUserName) { this.createUserName = createUserName; }

	public int getPerm() { return perm; }
	public void setPerm(int perm) { this.perm = perm; }

	public long getUpdateTime() { return updateTime; }
	public void setUpdateTime(long updateTime) { this.updateTime = updateTime; }

	public void write(OZDataOutputStream out) throws IOException {
		out.writeString(categoryID);
		out.writeString(categoryName);
		out.writeString(parentCategoryID);
		out.writeString(parentCategoryName);
		out.writeString(desc);
		out.writeString(comment);
		out.writeString(createUserID);
		out.writeString(createUserName);
		out.writeInt(perm);
		out.writeLong(updateTime);
	}

	public void read(OZDataInputStream in) throws IOException {
		categoryID = in.readString();
		categoryName = in.readString();
		parentCategoryID = in.readString();
		parentCategoryName = in.readString();
		desc = in.readString();
		comment = in.readString();
		createUserID = in.readString();
		createUserName = in.readString();
		perm = in.readInt();
		updateTime = in.readLong();
	}
}
