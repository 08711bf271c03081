package oz.framework.repositoryex.adapter.impl;

import java.io.IOException;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repositoryex.info.IOZUserHistoryInfo;
import oz.framework.repositoryex.info.IOZUserHistoryInfoList;

public class OZUserHistoryInfoListImpl implements IOZUserHistoryInfoList {

	/**
	 * one user history record (a row of oz_user_history)
	 */
	public static class UserHistoryInfo implements IOZUserHistoryInfo {
		private long createDate = 0L;
		private String taskCategory = "";
		private String taskContent = "";
		private String ip = "";
		private String userid = "";

		public UserHistoryInfo() {
		}

		public UserHistoryInfo(long createDate, String taskCategory, String taskContent, String ip, String userid) {
			this.createDate = createDate;
			this.taskCategory = taskCategory;
			this.taskContent = taskContent;
			this.ip = ip;
			this.userid = userid;
		}

		public long getCreateDate() { return createDate; }
		public String getTaskCategory() { return taskCategory; }
		public String getTaskContent() { return taskContent; }
		public String getIp() { return ip; }
		public String getUserid() { return userid; }
	}

	private Vector infos = new Vector();

	public OZUserHistoryInfoListImpl() {
	}

	public OZUserHistoryInfoListImpl(IOZUserHistoryInfoList list) {
		for (int i = 0; i < list.getSize(); i++) {
			infos.add(list.getUserHistoryInfo(i));
		}
	}

	public void addUserHistoryInfo(IOZUserHistoryInfo info) {
		infos.add(info);
	}

	public IOZUserHistoryInfo getUserHistoryInfo(int idx) {
		return (IOZUserHistoryInfo)infos.elementAt(idx);
	}

	public int getSize() {
		return infos.size();
	}

	public IOZUserHistoryInfo[] getUserHistoryInfos() {
		IOZUserHistoryInfo[] result = new IOZUserHistoryInfo[infos.size()];
		infos.copyInto(result);
		return result;
	}

	/** count, then each record's date, category, content, ip and user */
	public void write(OZDataOutputStream out) throws IOException {
		out.writeInt(infos.size());
		for (int i = 0; i < infos.size(); i++) {
			IOZUserHistoryInfo info = getUserHistoryInfo(i);
			out.writeLong(info.getCreateDate());
			out.writeString(info.getTaskCategory());
			out.writeString(info.getTaskContent());
			out.writeString(info.getIp());
			out.writeString(info.getUserid());
		}
	}

	public void read(OZDataInputStream in) throws IOException {
		infos.clear();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			long createDate = in.readLong();
			String taskCategory = in.readString();
			String taskContent = in.readString();
			String ip = in.readString();
			infos.add(new UserHistoryInfo(createDate, taskCategory, taskContent, ip, in.readString()));
		}
	}
}
