/*
 * Carries web console holiday requests over the scheduler's binary protocol and runs them on the
 * receiving side. read and write handle the inherited header, an int operation type, and then only
 * the payload that type needs: either a task group name or a JSON string. fetchMessage maps the
 * type to a holiday, holiday group or group item action. It stores the action's result in a
 * response that echoes this request's version and type, writes that response to the given stream
 * and flushes. read and write must stay in step case by case, because only the type tells the
 * reader which fields follow.
 */
package oz.scheduler.cp.message;

import com.forcs.log4oz.OZLog;

import java.io.IOException;
import java.io.InputStream;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerException;
import oz.scheduler.cp.IMessageConst;
import oz.scheduler.holidayweb.HolidayGroupItemAction;
import oz.scheduler.holidayweb.HolidayAction;
import oz.scheduler.holidayweb.HolidayGroupAction;
import oz.scheduler.holidayweb.HolidayGroupListAction;
import oz.scheduler.holidayweb.HolidayListAction;
import oz.version.OZSCHEDULERVER;

public class OZSCHDRequestWebConsoleHoliday extends OZSCHDRequestAbstract implements IMessageConst {
	
	private static final OZLog logger = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".OZSCHDRequestWebConsoleHoliday");

	/**
	 * Operation code, for example 231 to look up holidays by task group or 236 to add a holiday
	 * group. It chooses both the payload sent on the wire and the action fetchMessage runs.
	 */
	private int type;
	
	
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * Sent only for types 231 and 235. It starts empty, so writing those types without setting it
	 * sends an empty string.
	 */
	private String taskGroupName = "";
	
	private String serverURL = "";
	
	private boolean isRecursive = true;
	
	private String itemType = "";
	
	private String directory = "";
	
	private String fileName = "";
	
	private InputStream inputStream = null;
	
	byte[] bytes = null;
	
	/**
	 * Request body for types 232 to 234, 236 to 238 and 250. Unlike the other strings it has no
	 * default, so it stays null until it is set or read.
	 */
	private String jsonString;

	/**
	 * @param jsonString the jsonString to set
	 */
	public void setJsonString(String jsonString) {
		this.jsonString = jsonString;
	}

	/**
	 * @return the jsonString
	 */
	public String getJsonString() {
		return jsonString;
	}

	public void setTaskGroupName(String taskGroupName) {
		this.taskGroupName = taskGroupName;
	}
	
	public String getTaskGroupName() {
		return this.taskGroupName;
	}
	
	public void setServerURL(String serverURL) {
		this.serverURL = serverURL;
	}
	
	public String getServerURL() {
		return this.serverURL;
	}
	
	public void setIsRecursive(boolean isRecursive) {
		this.isRecursive = isRecursive;
	}
	
	public boolean getIsRecursive() {
		return this.isRecursive;
	}
	
	public void setItemType(String itemType) {
		this.itemType = itemType;
	}
	
	public String getItemType() {
		return this.itemType;
	} 
	
	public void setDirectory(String directory) {
		this.directory = directory;
	}
	
	public String getDirectory() {
		return this.directory;
	}
	
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public String getFileName() {
		return this.fileName;
	}
	
	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}
	
	public InputStream getInputStream() {
		return this.inputStream;
	}
	
	
	
	/**
	 * The class name is a literal rather than derived from the class, so moving or renaming the
	 * class leaves it stale.
	 */
	public OZSCHDRequestWebConsoleHoliday() {
		super();
		this.setClassName("oz.scheduler.cp.message.OZSCHDRequestWebConsoleHoliday");
	}

	public void fetchMessage(OZDataOutputStream dos) throws SchedulerException,
			IOException {

		try {
			try {
				logger.debug("Reading Message is successfully completed");
				OZSCHDResponseWebConsoleHoliday holidayRespMsg = new OZSCHDResponseWebConsoleHoliday();
				holidayRespMsg.setVersion(this.getVersion());
				holidayRespMsg.setType(this.getType());
				
				logger.debug("Function Type [" + getTypeName(this.getType()) + "]");
				// A type with no case here, such as an unknown code, leaves the response without a
				// JSON object, but the response is still written below.
				switch (type) {

					case 231:// get Holiday list
						holidayRespMsg.setJSONObject(new HolidayAction().getHoliday(this.taskGroupName));
						break;
					case 232:// add holiday
						holidayRespMsg.setJSONObject(new HolidayAction().addHoliday(this.jsonString));
						break;
					case 233:// modify holiday
						holidayRespMsg.setJSONObject(new HolidayAction().updateHoliday(this.jsonString));
						break;
					case 234:// delete holiday
						holidayRespMsg.setJSONObject(new HolidayAction().deleteHolidays(this.jsonString));
						break;
					case 235:// get holiday group
						holidayRespMsg.setJSONObject(new HolidayGroupAction().getHolidayGroup(this.taskGroupName));
						break;
					case 236:// add holiday group
						holidayRespMsg.setJSONObject(new HolidayGroupAction().addHolidayGroup(this.jsonString));
						break;
					case 237:// modify holiday group
						holidayRespMsg.setJSONObject(new HolidayGroupAction().updateHolidayGroup(this.jsonString));
						break;
					case 238:// delete holiday group
						holidayRespMsg.setJSONObject(new HolidayGroupAction().deleteHolidayGroup(this.jsonString));										
						break;
					// Unlike 231, this lists holidays with no input, so read and write carry no
					// payload for 239 or 240.
					case 239:// get Holiday list
						holidayRespMsg.setJSONObject(new HolidayListAction().listHolidays());
						break;
					case 240:// get Holiday Group list
						holidayRespMsg.setJSONObject(new HolidayGroupListAction().listHolidayGroups());
						break;
					case 250://add group items
						holidayRespMsg.setJSONObject(new HolidayGroupItemAction().addGroupItems(this.jsonString));
						break;
				}

					
				// Writing and flushing sit inside the try, so a failure while sending is reported
				// the same way as a failing action.
				holidayRespMsg.write(dos);
				dos.flush();
			} catch (Exception e) {
				logger.error("Exception occured during fetching", e);
				// Every exception is logged in full and then replaced by SchedulerException
				// 20701000, which holds only the original message text.
				throw new SchedulerException(20701000, e.getMessage());
			}
		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * Reads the inherited header, then the type, then that type's fields, in the order write
	 * produced them. For example, 235 reads one string into taskGroupName, while 239 reads nothing
	 * more and the other fields keep whatever they held.
	 */
	public void read(OZDataInputStream dis) throws IOException {
		try {
			super.read(dis);
			type = dis.readInt();
			switch (type) {
				case 231 :
				case 235:
					this.taskGroupName = dis.readString();
					break;
				case 232 :
				case 233 :
				case 234 :		
				case 236:
				case 237:
				case 238:
				case 250:
					this.jsonString = dis.readString();
					break;
		
			}
		} catch (IOException ie) {
			logger.error("Error occured during reading Message via network", ie);
			throw ie;
		}
	}

	/**
	 * Mirrors read: header, type, then the type's payload. Types without a case, such as 239 and
	 * 240, end right after the type.
	 */
	public void write(OZDataOutputStream dos) throws IOException {
		super.write(dos);
		dos.writeInt(type);

		switch (type) {

		case 231 :// get Holiday list
		case 235:
		{
			dos.writeString(this.taskGroupName);
			break;
		}
		case 232:// add holiday 
		case 233:// modify holiday
		case 234:// delete holiday
		case 236:// add holiday group
		case 237:// modify holiday group
		case 238:// delete holiday group
		case 250:
		{
			dos.writeString(this.jsonString);
			break;
		}


		}
	}
}
