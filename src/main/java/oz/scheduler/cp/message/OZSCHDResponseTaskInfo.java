package oz.scheduler.cp.message;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.scheduler.ScheduledTask;
import oz.scheduler.cp.IMessageConst;
import oz.scheduler.model.DirectoryInfo;
import oz.scheduler.model.DirectoryInfoList;

/**
 * Response to OZSCHDRequestTaskInfo. After the header and the type:
 * 23 the new task ID; 24, 94 the tasks (count, then ScheduledTask.write);
 * 38, 52, 89, 97 a string array (count, then strings); 91 a group (id, name, parent id);
 * 92 the groups (count, then groups); 131 the wait time in seconds; 132 the wait count.
 */
public class OZSCHDResponseTaskInfo extends OZSCHDResponseAbstract implements IMessageConst {
	private int type;
	private String taskId = "";
	private ScheduledTask[] taskList = new ScheduledTask[0];
	private String[] stringList = new String[0];
	private DirectoryInfo taskGroupInfo = new DirectoryInfo();
	private DirectoryInfoList taskGroupInfoList = new DirectoryInfoList();
	private int taskWaitTime;
	private int taskWaitCount;

	public OZSCHDResponseTaskInfo() {
		setClassName("oz.scheduler.cp.message.OZSCHDResponseTaskInfo");
	}

	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public String getTaskId() { return taskId; }
	public void setTaskId(String taskId) { this.taskId = taskId; }
	public ScheduledTask[] getTaskList() { return taskList; }
	public void setTaskList(ScheduledTask[] taskList) { this.taskList = taskList; }
	/** ODI names (message 38) */
	public String[] getODIList() { return stringList; }
	public void setODIList(String[] list) { this.stringList = list; }
	/** .ozs files (message 52) */
	public String[] getOldOZSList() { return stringList; }
	public void setOldOZSList(String[] list) { this.stringList = list; }
	/** IDs of the copied tasks (messages 89, 97) */
	public String[] getTaskIDList() { return stringList; }
	public void setTaskIDList(String[] list) { this.stringList = list; }
	public DirectoryInfo getTaskGroupInfo() { return taskGroupInfo; }
	public void setTaskGroupInfo(DirectoryInfo info) { this.taskGroupInfo = info; }
	public DirectoryInfoList getTaskGroupInfoList() { return taskGroupInfoList; }
	public void setTaskGroupInfoList(DirectoryInfoList list) { this.taskGroupInfoList = list; }
	public int getTaskWaitTime() { return taskWaitTime; }
	public void setTaskWaitTime(int seconds) { this.taskWaitTime = seconds; }
	public int getTaskWaitCount() { return taskWaitCount; }
	public void setTaskWaitCount(int count) { this.taskWaitCount = count; }

	@Override
	public void write(OZDataOutputStream dos) throws IOException {
		super.write(dos);
		dos.writeInt(type);
		switch (type) {
		case 23:
			dos.writeString(taskId);
			break;
		case 24:
		case 94:
			dos.writeInt(taskList.length);
			for (int i = 0; i < taskList.length; i++) {
				taskList[i].write(dos, getVersion());
			}
			break;
		case 38:
		case 52:
		case 89:
		case 97:
			dos.writeInt(stringList.length);
			for (int i = 0; i < stringList.length; i++) {
				dos.writeString(stringList[i]);
			}
			break;
		case 91:
			writeGroup(dos, taskGroupInfo);
			break;
		case 92:
			dos.writeInt(taskGroupInfoList.getList().size());
			for (DirectoryInfo info : taskGroupInfoList.getList()) {
				writeGroup(dos, info);
			}
			break;
		case 131:
			dos.writeInt(taskWaitTime);
			break;
		case 132:
			dos.writeInt(taskWaitCount);
			break;
		}
	}

	@Override
	public void read(OZDataInputStream dis, int messageVer) throws IOException {
		super.read(dis, messageVer);
		type = dis.readInt();
		switch (type) {
		case 23:
			taskId = dis.readString();
			break;
		case 24:
		case 94:
			taskList = new ScheduledTask[dis.readInt()];
			for (int i = 0; i < taskList.length; i++) {
				taskList[i] = new ScheduledTask();
				taskList[i].read(dis, messageVer);
			}
			break;
		case 38:
		case 52:
		case 89:
		case 97:
			stringList = new String[dis.readInt()];
			for (int i = 0; i < stringList.length; i++) {
				stringList[i] = dis.readString();
			}
			break;
		case 91:
			taskGroupInfo = readGroup(dis);
			break;
		case 92:
			int n = dis.readInt();
			taskGroupInfoList = new DirectoryInfoList();
			for (int i = 0; i < n; i++) {
				taskGroupInfoList.add(readGroup(dis));
			}
			break;
		case 131:
			taskWaitTime = dis.readInt();
			break;
		case 132:
			taskWaitCount = dis.readInt();
			break;
		}
	}

	private static void writeGroup(OZDataOutputStream dos, DirectoryInfo info) throws IOException {
		dos.writeString(info.getId());
		dos.writeString(info.getName());
		dos.writeString(info.getPid());
	}

	private static DirectoryInfo readGroup(OZDataInputStream dis) throws IOException {
		DirectoryInfo info = new DirectoryInfo();
		info.setId(dis.readString());
		info.setName(dis.readString());
		info.setPid(dis.readString());
		return info;
	}
}
