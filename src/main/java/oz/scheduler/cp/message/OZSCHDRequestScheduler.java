package oz.scheduler.cp.message;

import com.forcs.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.cp.ClientManager;
import oz.scheduler.cp.IMessageConst;
import oz.scheduler.holiday.TaskHolidayGroupInfo;
import oz.scheduler.holiday.TaskHolidayInfo;
import oz.scheduler.holiday.TaskHolidayLoader;
import oz.util.SortProperties;
import oz.version.OZSCHEDULERVER;

/**
 * The IMessageConst messages of the client API (oz.scheduler.cp.client.OutterAPI, PublishAPI) that the
 * other request classes do not serve: 14 a published file, 16 a task's properties, 17 the scheduler
 * configuration, 29 the task results of the result log, 61/62 the holidays and holiday groups, 71-76 their changes, 79 saving them,
 * 100 stop (no answer: the scheduler ends) and 101 restart.
 * <p>
 * After the header: the type (int) and the ServerInfo; then 14 the path, 16 the task ID, 100 the wait flag
 * (boolean), 71/74 a holiday/group, 72/75 the old name and a holiday/group, 73 a count and names, 76 a name,
 * 29 the task ID pattern and (as 73) the start and end dates (yyyy-MM-dd, empty for no limit).
 */
public class OZSCHDRequestScheduler extends OZSCHDRequestAbstract implements IMessageConst {
	private static final OZLog logger = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".OZSCHDRequestScheduler");
	/** The task results (the code left free between pause 28 and resume 30 of IMessageConst) */
	public static final int GET_TASKRESULTLIST = 29;

	private int type;
	private ServerInfo serverInfo = new ServerInfo();
	private String name = "";
	private boolean flag;
	private String[] names = new String[0];
	private TaskHolidayInfo holiday;
	private TaskHolidayGroupInfo holidayGroup;

	public OZSCHDRequestScheduler() {
		setClassName("oz.scheduler.cp.message.OZSCHDRequestScheduler");
	}

	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public ServerInfo getServerInfo() { return serverInfo; }
	public void setServerInfo(ServerInfo serverInfo) { this.serverInfo = serverInfo; }
	/** The path (14), task ID (16) or the (old) holiday or group name (72, 75, 76) */
	public void setName(String name) { this.name = name; }
	/** The wait flag of a stop (100) */
	public void setFlag(boolean flag) { this.flag = flag; }
	/** The holidays to delete (73), the start and end dates (29) */
	public void setNames(String[] names) { this.names = names; }
	public void setHoliday(TaskHolidayInfo holiday) { this.holiday = holiday; }
	public void setHolidayGroup(TaskHolidayGroupInfo holidayGroup) { this.holidayGroup = holidayGroup; }

	@Override
	public void read(OZDataInputStream is) throws IOException {
		super.read(is);
		type = is.readInt();
		serverInfo.read(is);
		switch (type) {
		case 14:
		case 16:
		case 76:
			name = is.readString();
			break;
		case 100:
			flag = is.readBoolean();
			break;
		case 71:
			holiday = TaskHolidayInfo.read(is);
			break;
		case 72:
			name = is.readString();
			holiday = TaskHolidayInfo.read(is);
			break;
		case 29:
			name = is.readString();
		case 73:
			names = new String[is.readInt()];
			for (int i = 0; i < names.length; i++) {
				names[i] = is.readString();
			}
			break;
		case 74:
			holidayGroup = TaskHolidayGroupInfo.read(is);
			break;
		case 75:
			name = is.readString();
			holidayGroup = TaskHolidayGroupInfo.read(is);
			break;
		}
	}

	@Override
	public void write(OZDataOutputStream os) throws IOException {
		super.write(os);
		os.writeInt(type);
		serverInfo.write(os);
		switch (type) {
		case 14:
		case 16:
		case 76:
			os.writeString(name);
			break;
		case 100:
			os.writeBoolean(flag);
			break;
		case 71:
			holiday.write(os);
			break;
		case 72:
			os.writeString(name);
			holiday.write(os);
			break;
		case 29:
			os.writeString(name);
		case 73:
			os.writeInt(names.length);
			for (int i = 0; i < names.length; i++) {
				os.writeString(names[i]);
			}
			break;
		case 74:
			holidayGroup.write(os);
			break;
		case 75:
			os.writeString(name);
			holidayGroup.write(os);
			break;
		}
	}

	@Override
	public void fetchMessage(OZDataOutputStream os) throws SchedulerException, IOException {
		logger.debug("Function Type [" + getTypeName(type) + "]");
		ClientManager manager = ClientManager.getInstance();
		OZSCHDResponseScheduler response = new OZSCHDResponseScheduler();
		response.setVersion(getVersion());
		response.setType(type);
		switch (type) {
		case 14:
			response.setBytes(manager.getFile(serverInfo, name));
			break;
		case 16:
			response.setProperties(manager.getTaskInfo(serverInfo, name));
			break;
		case 17:
			response.setProperties(new SortProperties[] { manager.getSchedulerConfig(serverInfo) });
			break;
		case 29:
			response.setTaskResults(manager.getTaskResultList(serverInfo, names[0], names[1], name));
			break;
		case 61:
			response.setHolidays(TaskHolidayLoader.getInstance().getHolidays());
			break;
		case 62:
			response.setHolidayGroups(TaskHolidayLoader.getInstance().getHolidayGroups());
			break;
		case 71:
			TaskHolidayLoader.getInstance().addHoliday(holiday);
			break;
		case 72:
			TaskHolidayLoader.getInstance().updateHoliday(name, holiday);
			break;
		case 73:
			TaskHolidayLoader.getInstance().removeHolidays(names);
			break;
		case 74:
			TaskHolidayLoader.getInstance().addHolidayGroup(holidayGroup);
			break;
		case 75:
			TaskHolidayLoader.getInstance().updateHolidayGroup(name, holidayGroup);
			break;
		case 76:
			TaskHolidayLoader.getInstance().removeHolidayGroup(name);
			break;
		case 79:
			TaskHolidayLoader.getInstance().save();
			break;
		case 100:
			// the scheduler ends here; the client sees the connection close
			manager.stopScheduler(serverInfo, flag);
			break;
		case 101:
			manager.restartScheduler(serverInfo);
			break;
		default:
			throw new SchedulerException(20701000, "Message type " + type + " is not served by " + getClassName() + ".");
		}
		response.write(os);
		os.flush();
	}
}
