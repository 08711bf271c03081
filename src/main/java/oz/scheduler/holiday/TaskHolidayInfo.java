package oz.scheduler.holiday;

import java.io.IOException;
import java.util.Calendar;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

/**
 * A holiday of TaskHoliday.xml. Tasks whose task_holiday names the holiday (or a group holding it)
 * do not run on its days. The type says how start and end are read:
 * "weekly": days of the week (1 Sunday .. 7 Saturday); "monthly": days of the month;
 * any other type: dates, yyyyMMdd for a fixed period or MMdd for one that comes back every year.
 * The base day (solar or lunar calendar) is kept as given; days are compared on the solar calendar.
 */
public class TaskHolidayInfo {
	public static final String TYPE_WEEKLY = "weekly";
	public static final String TYPE_MONTHLY = "monthly";

	private String name;
	private String baseDay = "solar";
	private String type = "";
	private int start;
	private int end;

	public TaskHolidayInfo(String name) {
		this.name = name;
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getBaseDay() { return baseDay; }
	public void setBaseDay(String baseDay) { this.baseDay = baseDay == null ? "" : baseDay; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type == null ? "" : type; }
	public int getStart() { return start; }
	public void setStart(int start) { this.start = start; }
	public int getEnd() { return end; }
	public void setEnd(int end) { this.end = end; }

	/**
	 * Whether the given day falls on this holiday.
	 */
	public boolean contains(Calendar day) {
		int value;
		if (TYPE_WEEKLY.equalsIgnoreCase(type)) {
			value = day.get(Calendar.DAY_OF_WEEK);
		} else if (TYPE_MONTHLY.equalsIgnoreCase(type)) {
			value = day.get(Calendar.DAY_OF_MONTH);
		} else {
			value = (day.get(Calendar.MONTH) + 1) * 100 + day.get(Calendar.DAY_OF_MONTH);
			if (start >= 10000000) {
				value += day.get(Calendar.YEAR) * 10000;
			}
		}
		if (start <= end) {
			return start <= value && value <= end;
		}
		// a period that wraps (for example from December to January)
		return value >= start || value <= end;
	}

	public void write(OZDataOutputStream os) throws IOException {
		os.writeString(name);
		os.writeString(baseDay);
		os.writeString(type);
		os.writeInt(start);
		os.writeInt(end);
	}

	public static TaskHolidayInfo read(OZDataInputStream is) throws IOException {
		TaskHolidayInfo info = new TaskHolidayInfo(is.readString());
		info.setBaseDay(is.readString());
		info.setType(is.readString());
		info.setStart(is.readInt());
		info.setEnd(is.readInt());
		return info;
	}
}
