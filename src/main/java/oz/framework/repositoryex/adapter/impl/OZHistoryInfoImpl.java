package oz.framework.repositoryex.adapter.impl;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repositoryex.adapter.OZFileWapper;
import oz.framework.repositoryex.info.IOZHistoryInfo;

public class OZHistoryInfoImpl implements IOZHistoryInfo {

	private String itemID = "";
	private String itemName = "";
	private int historyItemVersion = 0;
	private long historyCheckInTime = 0L;
	private String historyCheckInUser = "";
	private String historyCheckInComment = "";

	/** local store only: the file of this version and its history record (not sent) */
	private OZFileWapper itemPath = null;
	private OZFileWapper commentPath = null;

	public OZHistoryInfoImpl() {
	}

	public OZHistoryInfoImpl(IOZHistoryInfo info) {
		itemID = info.getItemID();
		itemName = info.getItemName();
		historyItemVersion = info.getHistoryItemVersion();
		historyCheckInTime = info.getHistoryCheckInTime();
		historyCheckInUser = info.getHistoryCheckInUser();
		historyCheckInComment = info.getHistoryCheckInComment();
	}

	public String getItemID() { return itemID; }
	public void setItemID(String itemID) { this.itemID = itemID; }

	public String getItemName() { return itemName; }
	public void setItemName(String itemName) { this.itemName = itemName; }

	public int getHistoryItemVersion() { return historyItemVersion; }
	public void setHistoryItemVersion(int historyItemVersion) { this.historyItemVersion = historyItemVersion; }

	public long getHistoryCheckInTime() { return historyCheckInTime; }
	public void setHistoryCheckInTime(long historyCheckInTime) { this.historyCheckInTime = historyCheckInTime; }

	public String getHistoryCheckInUser() { return historyCheckInUser; }
	public void setHistoryCheckInUser(String historyCheckInUser) { this.historyCheckInUser = historyCheckInUser; }

	public String getHistoryCheckInComment() { return historyCheckInComment; }
	public void setHistoryCheckInComment(String historyCheckInComment) { this.historyCheckInComment = historyCheckInComment; }

	public OZFileWapper getItemPath() { return itemPath; }
	public void setItemPath(OZFileWapper itemPath) { this.itemPath = itemPath; }

	public OZFileWapper getCommentPath() { return commentPath; }
	public void setCommentPath(OZFileWapper commentPath) { this.commentPath = commentPath; }

	public void write(OZDataOutputStream out) throws IOException {
		out.writeString(itemID);
		out.writeString(itemName);
		out.writeInt(historyItemVersion);
		out.writeLong(historyCheckInTime);
		out.writeString(historyCheckInUser);
		out.writeString(historyCheckInComment);
	}

	public void read(OZDataInputStream in) throws IOException {
		itemID = in.readString();
		itemName = in.readString();
		historyItemVersion = in.readInt();
		historyCheckInTime = in.readLong();
		historyCheckInUser = in.readString();
		historyCheckInComment = in.readString();
	}
}
