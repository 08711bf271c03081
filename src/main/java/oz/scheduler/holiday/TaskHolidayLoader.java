package oz.scheduler.holiday;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerException;
import oz.scheduler.export.ExportConfigBase;
import oz.scheduler.main.PropertiesManager;
import oz.util.OZMap;
import oz.version.OZSCHEDULERVER;

/**
 * The holidays and holiday groups of TaskHoliday.xml (path.taskholiday.file). Every change is saved at once.
 * <pre>
 * &lt;TaskHoliday&gt;
 *   &lt;Holiday name="..." baseday="solar" type="yearly" start="1225" end="1225"/&gt;
 *   &lt;HolidayGroup name="..."&gt;&lt;Item name="(holiday name)"/&gt;&lt;/HolidayGroup&gt;
 * &lt;/TaskHoliday&gt;
 * </pre>
 */
public class TaskHolidayLoader {
	private static final OZLog logger = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".TaskHolidayLoader");
	private static TaskHolidayLoader instance = null;

	private final String filePath;
	private final Map<String, TaskHolidayInfo> holidays = new LinkedHashMap<String, TaskHolidayInfo>();
	private final Map<String, TaskHolidayGroupInfo> groups = new LinkedHashMap<String, TaskHolidayGroupInfo>();

	public TaskHolidayLoader(String filePath) {
		this.filePath = filePath;
		instance = this;
	}

	/**
	 * The loader made at the start of the scheduler; if holidays are not switched on (TaskHoliday=false),
	 * one over %SCH_HOME%/conf/TaskHoliday.xml, loaded on first use.
	 */
	public static synchronized TaskHolidayLoader getInstance() {
		if (instance == null) {
			new TaskHolidayLoader(PropertiesManager.replaceSCHHOME("%SCH_HOME%/conf/TaskHoliday.xml")).load();
		}
		return instance;
	}

	public synchronized void load() {
		holidays.clear();
		groups.clear();
		File file = new File(filePath);
		if (!file.exists()) {
			logger.info("[" + filePath + "] Task holiday file does not exist. No holidays are set.");
			return;
		}
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
			NodeList list = doc.getElementsByTagName("Holiday");
			for (int i = 0; i < list.getLength(); i++) {
				Element e = (Element) list.item(i);
				TaskHolidayInfo info = new TaskHolidayInfo(e.getAttribute("name"));
				info.setBaseDay(e.getAttribute("baseday"));
				info.setType(e.getAttribute("type"));
				info.setStart(toInt(e.getAttribute("start")));
				info.setEnd(toInt(e.getAttribute("end")));
				holidays.put(info.getName(), info);
			}
			list = doc.getElementsByTagName("HolidayGroup");
			for (int i = 0; i < list.getLength(); i++) {
				Element e = (Element) list.item(i);
				TaskHolidayGroupInfo group = new TaskHolidayGroupInfo(e.getAttribute("name"));
				NodeList items = e.getElementsByTagName("Item");
				for (int j = 0; j < items.getLength(); j++) {
					group.addReference(((Element) items.item(j)).getAttribute("name"));
				}
				groups.put(group.getName(), group);
			}
			logger.info("[" + filePath + "] " + holidays.size() + " holiday(s) and " + groups.size() + " holiday group(s) are loaded.");
		} catch (Exception e) {
			logger.error("[" + filePath + "] Can't read the task holiday file. " + e.getMessage(), e);
		}
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public synchronized void save() throws SchedulerException {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("TaskHoliday");
			doc.appendChild(root);
			for (TaskHolidayInfo info : holidays.values()) {
				Element e = doc.createElement("Holiday");
				e.setAttribute("name", info.getName());
				e.setAttribute("baseday", info.getBaseDay());
				e.setAttribute("type", info.getType());
				e.setAttribute("start", String.valueOf(info.getStart()));
				e.setAttribute("end", String.valueOf(info.getEnd()));
				root.appendChild(e);
			}
			for (TaskHolidayGroupInfo group : groups.values()) {
				Element e = doc.createElement("HolidayGroup");
				e.setAttribute("name", group.getName());
				String[] refs = group.getReferences();
				for (int i = 0; i < refs.length; i++) {
					Element item = doc.createElement("Item");
					item.setAttribute("name", refs[i]);
					e.appendChild(item);
				}
				root.appendChild(e);
			}
			File file = new File(filePath);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.transform(new DOMSource(doc), new StreamResult(file));
		} catch (Exception e) {
			throw new SchedulerException(20301005, "Can't save the task holiday file " + filePath + " : " + e.getMessage());
		}
		// the next run times of the tasks may change
		ExportConfigBase.requestRefresh();
	}

	/** Holiday name to TaskHolidayInfo */
	public synchronized OZMap getHolidays() {
		OZMap map = new OZMap();
		for (TaskHolidayInfo info : holidays.values()) {
			map.put(info.getName(), info);
		}
		return map;
	}

	/** Group name to TaskHolidayGroupInfo */
	public synchronized OZMap getHolidayGroups() {
		OZMap map = new OZMap();
		for (TaskHolidayGroupInfo group : groups.values()) {
			map.put(group.getName(), group);
		}
		return map;
	}

	public synchronized void addHoliday(TaskHolidayInfo info) throws SchedulerException {
		checkNewHolidayName(info.getName());
		holidays.put(info.getName(), info);
		save();
	}

	public synchronized void updateHoliday(String key, TaskHolidayInfo info) throws SchedulerException {
		if (!holidays.containsKey(key)) {
			throw new SchedulerException(20101000, "[" + key + "] TaskHoliday name is not exist.");
		}
		if (!key.equals(info.getName())) {
			checkNewHolidayName(info.getName());
			for (TaskHolidayGroupInfo group : groups.values()) {
				if (contains(group.getReferences(), key)) {
					group.removeReference(key);
					group.addReference(info.getName());
				}
			}
		}
		Map<String, TaskHolidayInfo> copy = new LinkedHashMap<String, TaskHolidayInfo>(holidays);
		holidays.clear();
		for (Map.Entry<String, TaskHolidayInfo> e : copy.entrySet()) {
			if (e.getKey().equals(key)) {
				holidays.put(info.getName(), info);
			} else {
				holidays.put(e.getKey(), e.getValue());
			}
		}
		save();
	}

	public synchronized void removeHolidays(String[] names) throws SchedulerException {
		for (int i = 0; i < names.length; i++) {
			holidays.remove(names[i]);
			for (TaskHolidayGroupInfo group : groups.values()) {
				group.removeReference(names[i]);
			}
		}
		save();
	}

	public synchronized void addHolidayGroup(TaskHolidayGroupInfo group) throws SchedulerException {
		checkNewGroupName(group.getName());
		groups.put(group.getName(), group);
		save();
	}

	public synchronized void updateHolidayGroup(String key, TaskHolidayGroupInfo group) throws SchedulerException {
		if (!groups.containsKey(key)) {
			throw new SchedulerException(20101000, "[" + key + "] TaskHolidayGroup name is not exist.");
		}
		if (!key.equals(group.getName())) {
			checkNewGroupName(group.getName());
		}
		checkReferences(group.getReferences());
		Map<String, TaskHolidayGroupInfo> copy = new LinkedHashMap<String, TaskHolidayGroupInfo>(groups);
		groups.clear();
		for (Map.Entry<String, TaskHolidayGroupInfo> e : copy.entrySet()) {
			if (e.getKey().equals(key)) {
				groups.put(group.getName(), group);
			} else {
				groups.put(e.getKey(), e.getValue());
			}
		}
		save();
	}

	public synchronized void removeHolidayGroup(String name) throws SchedulerException {
		if (groups.remove(name) == null) {
			throw new SchedulerException(20101000, "[" + name + "] TaskHolidayGroup name is not exist.");
		}
		save();
	}

	public synchronized void addHolidaysToGroup(String groupName, String[] names) throws SchedulerException {
		TaskHolidayGroupInfo group = groups.get(groupName);
		if (group == null) {
			throw new SchedulerException(20101000, "[" + groupName + "] TaskHolidayGroup name is not exist.");
		}
		checkReferences(names);
		for (int i = 0; i < names.length; i++) {
			group.addReference(names[i]);
		}
		save();
	}

	/**
	 * Whether the day is a holiday of the named holiday or holiday group.
	 */
	public synchronized boolean isHoliday(String name, Calendar day) {
		TaskHolidayGroupInfo group = groups.get(name);
		if (group != null) {
			String[] refs = group.getReferences();
			for (int i = 0; i < refs.length; i++) {
				TaskHolidayInfo info = holidays.get(refs[i]);
				if (info != null && info.contains(day)) {
					return true;
				}
			}
			return false;
		}
		TaskHolidayInfo info = holidays.get(name);
		return info != null && info.contains(day);
	}

	private void checkNewHolidayName(String name) throws SchedulerException {
		if (holidays.containsKey(name)) {
			throw new SchedulerException(20101000, "[" + name + "] TaskHoliday name is already exist.");
		}
		if (groups.containsKey(name)) {
			throw new SchedulerException(20101000, "[" + name + "] TaskHoliday name must not be same with TaskHolidayGroup.");
		}
	}

	private void checkNewGroupName(String name) throws SchedulerException {
		if (groups.containsKey(name)) {
			throw new SchedulerException(20101000, "[" + name + "] TaskHolidayGroup name is already exist.");
		}
		if (holidays.containsKey(name)) {
			throw new SchedulerException(20101000, "[" + name + "] HolidayGroup name must not be same with HoliydayItem.");
		}
	}

	private void checkReferences(String[] names) throws SchedulerException {
		for (int i = 0; i < names.length; i++) {
			if (!holidays.containsKey(names[i])) {
				throw new SchedulerException(20101000, "[" + names[i] + "] TaskHoliday name is not exist.");
			}
		}
	}

	private static boolean contains(String[] array, String s) {
		for (int i = 0; i < array.length; i++) {
			if (array[i].equals(s)) {
				return true;
			}
		}
		return false;
	}
}
