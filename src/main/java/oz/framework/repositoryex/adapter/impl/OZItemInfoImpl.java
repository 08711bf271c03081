package oz.framework.repositoryex.adapter.impl;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repositoryex.info.IOZItemInfo;

public class OZItemInfoImpl implements IOZItemInfo {

	/** item_type of an ODI (data information) item */
	public static final int ITEM_TYPE_ODI = 10000;
	/** item_type of an OZR (report) item */
	public static final int ITEM_TYPE_OZR = 20001;

	private String itemID = "";
	private String itemName = "";
	private String categoryID = "";
	private String categoryName = "";
	private String desc = "";
	private String comment = "";
	private String createUserID = "";
	private String createUserName = "";
	private boolean checkOut = false;
	private String checkOutUser = "";
	private String checkOutLocalPath = "";
	private boolean deletable = false;
	private int perm = 0;
	private long updateTime = 0L;
	private long size = 0L;

	public OZItemInfoImpl() {
	}

	public OZItemInfoImpl(IOZItemInfo info) {
		itemID = info.getItemID();
		itemName = info.getItemName();
		categoryID = info.getCategoryID();
		categoryName = info.getCategoryName();
		desc = info.getDesc();
		comment = info.getComment();
		createUserID = info.getCreateUserID();
		createUserName = info.getCreateUserName();
		checkOut = info.isCheckOut();
		checkOutUser = info.getCheckOutUser();
		checkOutLocalPath = info.getCheckOutLocalPath();
		deletable = info.isDeletable();
		perm = info.getPerm();
		updateTime = info.getUpdateTime();
		size = info.getSize();
	}

	/**
	 * item_type stored for an item of the given name: by its extension.
	 */
	public static int getItemType(String name) {
		if (name != null) {
			String lower = name.toLowerCase();
			if (lower.endsWith(".odi")) return ITEM_TYPE_ODI;
			if (lower.endsWith(".ozr")) return ITEM_TYPE_OZR;
		}
		return 0;
	}

	public int getItemType() {
		return getItemType(itemName);
	}

	public String getItemID() { return itemID; }
	public void setItemID(String itemID) { this.itemID = itemID; }

	public String getItemName() { return itemName; }
	public void setItemName(String itemName) { this.itemName = itemName; }

	public String getCategoryID() { return categoryID; }
	public void setCategoryID(String categoryID) { this.categoryID = categoryID; }

	public String getCategoryName() { return categoryName; }
	public void setCategoryName(String categoryName) { this.categoryName = categoryName; }

	public String getDesc() { return desc; }
	public void setDesc(String desc) { this.desc = desc; }

	public String getComment() { return comment; }
	public void setComment(String comment) { this.comment = comment; }

	public String getCreateUserID() { return createUserID; }
	public void setCreateUserID(String createUserID) { this.createUserID = createUserID; }

	public String getCreateUserName() { return createUserName; }
	public void setCreateUserName(String createUserName) { this.createUserName = createUserName; }

	public boolean isCheckOut() { return checkOut; }
	public void setCheckOut(boolean checkOut) { this.checkOut = checkOut; }

	public String getCheckOutUser() { return checkOutUser; }
	public void setCheckOutUser(String checkOutUser) { this.checkOutUser = checkOutUser; }

	public String getCheckOutLocalPath() { return checkOutLocalPath; }
	public void setCheckOutLocalPath(String checkOutLocalPath) { this.checkOutLocalPath = checkOutLocalPath; }

	public boolean isDeletable() { return deletable; }
	public void setDeletable(boolean deletable) { this.deletable = deletable; }

	public int getPerm() { return perm; }
	public void setPerm(int perm) { this.perm = perm; }

	public long getUpdateTime() { return updateTime; }
	public void setUpdateTime(long updateTime) { this.updateTime = updateTime; }

	public long getSize() { return size; }
	public void setSize(long size) { this.size = size; }

	public void write(OZDataOutputStream out) throws IOException {
		out.writeString(itemID);
		out.writeString(itemName);
		out.writeString(categoryID);
		out.writeString(categoryName);
		out.writeString(desc);
		out.writeString(comment);
		out.writeString(createUserID);
		out.writeString(createUserName);
		out.writeBoolean(checkOut);
		out.writeString(checkOutUser);
		out.writeString(checkOutLocalPath);
		out.writeBoolean(deletable);
		out.writeInt(perm);
		out.writeLong(updateTime);
		out.writeLong(size);
	}

	public void read(OZDataInputStream in) throws IOException {
		itemID = in.readString();
		itemName = in.readString();
		categoryID = in.readString();
		categoryName = in.readString();
		desc = in.readString();
		comment = in.readString();
		createUserID = in.readString();
		createUserName = in.readString();
		checkOut = in.readBoolean();
		checkOutUser = in.readString();
		checkOutLocalPath = in.readString();
		deletable = in.readBoolean();
		perm = in.readInt();
		updateTime = in.readLong();
		size = in.readLong();
	}
}
