package oz.scheduler.cp.message;

import java.io.IOException;
import java.util.Iterator;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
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

	public OZSCHDResponseScheduler() {
		setClassName("oz.scheduler.cp.message.OZSCHDResponseScheduler");
	}

	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public byte[] getBytes() { return bytes; }
	public void setBytes(byte[] bytes) { this.bytes = bytes; }
	public SortProperties[] getProperties() { return properties; }
	public void setProperties(SortProperties[] properties) { this.properties = properties; }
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
