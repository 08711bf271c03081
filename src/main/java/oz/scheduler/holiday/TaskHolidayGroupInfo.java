package oz.scheduler.holiday;

import java.io.IOException;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

/**
 * A holiday group of TaskHoliday.xml: a name and the names of the holidays it holds.
 */
public class TaskHolidayGroupInfo {
	private String name;
	private final Vector references = new Vector();

	public TaskHolidayGroupInfo(String name) {
		this.name = name;
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public void addReference(String holidayName) {
		if (!references.contains(holidayName)) {
			references.add(holidayName);
		}
	}

	public void removeReference(String holidayName) {
		references.remove(holidayName);
	}

	public String[] getReferences() {
		return (String[]) references.toArray(new String[references.size()]);
	}

	public void write(OZDataOutputStream os) throws IOException {
		os.writeString(name);
		String[] refs = getReferences();
		os.writeInt(refs.length);
		for (int i = 0; i < refs.length; i++) {
			os.writeString(refs[i]);
		}
	}

	public static TaskHolidayGroupInfo read(OZDataInputStream is) throws IOException {
		TaskHolidayGroupInfo info = new TaskHolidayGroupInfo(is.readString());
		int n = is.readInt();
		for (int i = 0; i < n; i++) {
			info.addReference(is.readString());
		}
		return info;
	}
}
