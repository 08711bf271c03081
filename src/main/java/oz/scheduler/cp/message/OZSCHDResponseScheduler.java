package oz.scheduler.cp.message;

import java.io.IOException;
import java.util.Iterator;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.scheduler.TaskResult;
import oz.scheduler.holiday.TaskHolidayGroupInfo;
import oz.scheduler.holiday.TaskHolidayInfo;
import oz.util.OZMap;
import oz.util.SortProperties;

/**
 * Response to OZSCHDRequestScheduler. After the header and the type: 14 the file (int length, bytes);
 * 16 two property sets (request, export), 17 one (the configuration), each as a count and key/value strings;
 * 61 the holidays and 62 the holiday groups (count, then each).
 */
public class OZSCHDResponseScheduler extends OZSCHDResponseAbstract {
	private int type;
	private byte[] bytes = new byte[0];
	private SortProperties[] properties = new SortProperties[0];
	private OZMap holidays = new OZMap();
	private OZMap holidayGroups = new OZMap();
	private TaskResult[] taskResults = new TaskResult[0];

	public OZSCHDResponseScheduler() {
		setClassName("oz.scheduler.cp.message.OZSCHDResponseScheduler");
	}

	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public byte[] getBytes() { return bytes; }
	public void setBytes(byte[] bytes) { this.bytes = bytes; }
	public SortProperties[] getProperties() { return properties; }
	public void setProperties(SortProperties[] properties) { this.properties = properties; }
	public TaskResult[] getTaskResults() { return taskResults; }
	public void setTaskResults(TaskResult[] taskResults) { this.taskResults = taskResults; }
	public OZMap getHolidays() { return holidays; }
	public void setHolidays(OZMap holidays) { this.holidays = holidays; }
	public OZMap getHolidayGroups() { return holidayGroups; }
	public void setHolidayGroups(OZMap holidayGroups) { this.holidayGroups = holidayGroups; }

	@Override
	public void write(OZDataOutputStream dos) throws IOException {
		super.write(dos);
		dos.writeInt(type);
		switch (type) {
		case 14:
			dos.writeInt(bytes.length);
			dos.write(bytes);
			break;
		case 16:
		case 17:
			dos.writeInt(properties.length);
			for (int i = 0; i < properties.length; i++) {
				writeProperties(dos, properties[i]);
			}
			break;
		case 29:
			dos.writeInt(taskResults.length);
			for (int i = 0; i < taskResults.length; i++) {
				TaskResult r = taskResults[i];
				String[] fields = { r.taskID, r.completedTime, r.isSuccessful, r.formFileName, r.formCategoryName, r.paramInfo,
						r.schedulingType, r.exportFileList, r.errorMsg, r.taskName, r.taskGroupName };
				for (int j = 0; j < fields.length; j++) {
					dos.writeString(fields[j] == null ? "" : fields[j]);
				}
			}
			break;
		case 61:
			dos.writeInt(count(holidays));
			for (Iterator it = holidays.keys(); it.hasNext();) {
				((TaskHolidayInfo) holidays.get((String) it.next())).write(dos);
			}
			break;
		case 62:
			dos.writeInt(count(holidayGroups));
			for (Iterator it = holidayGroups.keys(); it.hasNext();) {
				((TaskHolidayGroupInfo) holidayGroups.get((String) it.next())).write(dos);
			}
			break;
		}
	}

	private static int count(OZMap map) {
		int n = 0;
		for (Iterator it = map.keys(); it.hasNext(); it.next()) {
			n++;
		}
		return n;
	}

	@Override
	public void read(OZDataInputStream dis, int messageVer) throws IOException {
		super.read(dis, messageVer);
		type = dis.readInt();
		switch (type) {
		case 14:
			bytes = new byte[dis.readInt()];
			dis.readFully(bytes);
			break;
		case 16:
		case 17:
			properties = new SortProperties[dis.readInt()];
			for (int i = 0; i < properties.length; i++) {
				properties[i] = readProperties(dis);
			}
			break;
		case 29:
			taskResults = new TaskResult[dis.readInt()];
			for (int i = 0; i < taskResults.length; i++) {
				TaskResult r = taskResults[i] = new TaskResult();
				r.taskID = dis.readString();
				r.completedTime = dis.readString();
				r.isSuccessful = dis.readString();
				r.formFileName = dis.readString();
				r.formCategoryName = dis.readString();
				r.paramInfo = dis.readString();
				r.schedulingType = dis.readString();
				r.exportFileList = dis.readString();
				r.errorMsg = dis.readString();
				r.taskName = dis.readString();
				r.taskGroupName = dis.readString();
			}
			break;
		case 61:
			holidays = new OZMap();
			for (int i = dis.readInt(); i > 0; i--) {
				TaskHolidayInfo info = TaskHolidayInfo.read(dis);
				holidays.put(info.getName(), info);
			}
			break;
		case 62:
			holidayGroups = new OZMap();
			for (int i = dis.readInt(); i > 0; i--) {
				TaskHolidayGroupInfo info = TaskHolidayGroupInfo.read(dis);
				holidayGroups.put(info.getName(), info);
			}
			break;
		}
	}
}
