/*
 * Carries web console task requests over the scheduler's binary protocol and runs them on the
 * receiving side: listing, editing, copying, moving, pausing and resuming tasks and task groups,
 * and querying and exporting their results. read and write handle the inherited header, an int
 * type and a payload chosen by that type. The payload is either a JSON string or a fixed sequence
 * of server URL, group name, recursion flag, dates and task ID. fetchMessage sends the type to a
 * handler or service, puts the result in a response that echoes this request's version and type,
 * writes it and flushes. The type lists in read and write must match exactly, field order
 * included.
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
import oz.scheduler.task.console.FileTreeManager;
import oz.scheduler.task.console.HolidayList;
import oz.scheduler.task.console.TaskDuplicate;
import oz.scheduler.task.console.TaskPause;
import oz.scheduler.task.console.TaskResultExport;
import oz.scheduler.task.console.TaskResumeHandler;
import oz.scheduler.task.console.TaskInfoHandler;
import oz.scheduler.task.console.TaskListHandler;
import oz.scheduler.task.console.TaskTransferHandler;
import oz.scheduler.service.taskgroup.TaskDuplicateService;
import oz.scheduler.service.taskgroup.TaskGroupService;
import oz.scheduler.service.taskgroup.TaskTransferService;
import oz.version.OZSCHEDULERVER;

public class OZSCHDRequestWebConsoleTask extends OZSCHDRequestAbstract implements IMessageConst {
	
	private static final OZLog logger = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".OZSCHDRequestWebConsoleTask");

	/**
	 * Operation code; it alone decides which fields follow on the wire and which handler
	 * fetchMessage calls.
	 */
	private int type;
	
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	private String taskGroupName = "";
	
	/**
	 * Sent for types 206, 241, 209 and 246, always as the first payload field.
	 */
	private String serverURL = "";
	
	/**
	 * Read and written only for type 209, as a boolean after the server URL and group name, and
	 * passed to listTaskGroups; defaults to true.
	 */
	private boolean isRecursive = true;
	
	private String itemType = "";
	
	private String directory = "";
	
	private String fileName = "";
	/**
	 * startDate, endDate and taskID travel only with type 246, after the server URL, and go
	 * straight to queryTaskResults.
	 */
	private String startDate = "";
	private String endDate = "";
	private String taskID = "";
	
	private InputStream inputStream = null;
	
	byte[] bytes = null;
	
	/**
	 * Request body for the JSON types. It has no default, so it is null until it is set or read.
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

	
	public void setStartDate(String startDate){
		this.startDate = startDate; 
	}
	public String getStartDate(){
		return this.startDate; 
	}
	
	public void setEndDate(String endDate){
		this.endDate = endDate; 
	}
	public String getEndDate(){
		return this.endDate; 
	}
	
	public void setTaskID(String taskID){
		this.taskID = taskID; 
	}
	public String getTaskID(){
		return this.taskID; 
	}
	
	
	
	/**
	 * The class name is a literal, so moving or renaming the class leaves it stale.
	 */
	public OZSCHDRequestWebConsoleTask() {
		super();
		this.setClassName("oz.scheduler.cp.message.OZSCHDRequestWebConsoleTask");
	}

	public void fetchMessage(OZDataOutputStream dos) throws SchedulerException,
			IOException {

		try {
			try {
				logger.debug("Reading Message is successfully completed");
				OZSCHDResponseWebConsoleTask taskRespMsg = new OZSCHDResponseWebConsoleTask();
				taskRespMsg.setVersion(this.getVersion());
				taskRespMsg.setType(this.getType());
				
				logger.debug("Function Type [" + getTypeName(this.getType()) + "]");
				// Codes with no case leave the response without a result object, but the response
				// is still written. Types 204 and 249 carry no request payload and run with no
				// input.
				switch (type) {

					case 206:// get task list 
						taskRespMsg.setJSONObject(new TaskListHandler().getTaskList(this.serverURL, this.taskGroupName));
						break;
					case 210:// add task group
						taskRespMsg.setJSONObject(new TaskGroupService().createTaskGroup(this.jsonString));
						break;
					case 211:// modify task group
						taskRespMsg.setJSONObject(new TaskGroupService().renameTaskGroup(this.jsonString));
						break;
					case 212:// delete task group
						taskRespMsg.setJSONObject(new TaskGroupService().deleteTaskGroup(this.jsonString));
						break;
					case 241:// get task 
						taskRespMsg.setJSONObject(new TaskInfoHandler().getTaskInfo2(this.serverURL,this.taskGroupName));
						break;
					case 242:// create folder
					// 242 falls through to 243, so both send their JSON body to setTaskInfo.
					case 243:// change task
						taskRespMsg.setJSONObject(new TaskInfoHandler().setTaskInfo(this.jsonString));
						break;
					case 205:// rename file 
						taskRespMsg.setJSONObject(new FileTreeManager().renameFile(this.jsonString));
						break;
					case 207:// delete statement file 
						taskRespMsg.setJSONObject(new TaskInfoHandler().removeTaskInfo(this.jsonString));
						break;
					// 244 goes through TaskDuplicateService.duplicateTask, while 208 goes through
					// TaskDuplicate.duplicateTasks; both read only a JSON body.
					case 244:// duplicate task 
						taskRespMsg.setJSONObject(new TaskDuplicateService().duplicateTask(this.jsonString));
						break;
					case 208:
						taskRespMsg.setJSONObject(new TaskDuplicate().duplicateTasks(this.jsonString));
						break;
					case 245:// transfer task 
						taskRespMsg.setJSONObject(new TaskTransferService().transferTask(this.jsonString));
						break;
					case 213:
						taskRespMsg.setJSONObject(new TaskTransferHandler().transferTasks(this.jsonString));
						break;
					case 204:// task list directory
						taskRespMsg.setJSONObject(new FileTreeManager().getFileTree());
						break;
					case 209:// task group list
						taskRespMsg.setJSONObject(new TaskGroupService().listTaskGroups(this.serverURL, this.taskGroupName, this.isRecursive));
						break;
					case 214:// task pause 
						taskRespMsg.setJSONObject(new TaskPause().pauseTasks(this.jsonString));
						break;
					case 248:// task resume 
						taskRespMsg.setJSONObject(new TaskResumeHandler().resumeTask(this.jsonString));
						break;
					case 246:// query task result
						taskRespMsg.setJSONObject(new TaskResultExport().queryTaskResults(this.serverURL, this.startDate, this.endDate, this.taskID));
						break;
					case 247:// download task results
						// Only this type fills the response through setHashTable instead of
						// setJSONObject.
						taskRespMsg.setHashTable(new TaskResultExport().exportTaskResults(this.jsonString));
						break;
					case 249://sync holiday
						taskRespMsg.setJSONObject(new HolidayList().getHolidayList());
							break;
				}

					
				// Sending happens inside the try, so a write or flush failure is also logged and
				// turned into SchedulerException 20701000.
				taskRespMsg.write(dos);
				dos.flush();
			} catch (Exception e) {
				logger.error("Exception occured during fetching", e);
				throw new SchedulerException(20701000, e.getMessage());
			}
		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * Reads the inherited header, the type, then that type's fields in the order write produced
	 * them. For example, 246 reads four strings into serverURL, startDate, endDate and taskID,
	 * while 204 reads nothing and the fields keep their earlier values.
	 */
	public void read(OZDataInputStream dis) throws IOException {
		try {
			super.read(dis);
			type = dis.readInt();
			switch (type) {
				case 206 :
				case 241:
					this.serverURL = dis.readString();
					this.taskGroupName = dis.readString();				
					break;
					
				case 210:// add task group
				case 211:// modify task group
				case 212:// delete task group
				case 242:// create folder
				case 243:// change task
				case 205:// rename file 
				case 207:// delete statement file 
				case 244:// duplicate task 
				case 245:// transfer task 
				case 214:// pause task 
				case 208:// duplicate task 
				case 213:// transfer task 
				case 247:// download result
				case 248:// resumetask
					this.jsonString = dis.readString();
					break;
				// Group listing adds a boolean after the same two strings that 206 and 241 send.
				case 209:
					this.serverURL = dis.readString();
					this.taskGroupName = dis.readString();
					this.isRecursive = dis.readBoolean();
					break;
				case 246:// query task result
					this.serverURL = dis.readString();
					this.startDate = dis.readString();
					this.endDate = dis.readString();
					this.taskID = dis.readString();
					break;
			}
		} catch (IOException ie) {
			// The IOException is logged and rethrown unchanged, so callers see the original error.
			logger.error("Error occured during reading Message via network", ie);
			throw ie;
		}
	}

	/**
	 * Must stay the exact inverse of read. A field added or reordered on one side only shifts
	 * every later value the other side reads.
	 */
	public void write(OZDataOutputStream dos) throws IOException {
		super.write(dos);
		dos.writeInt(type);

		switch (type) {

		case 206:// get task list
		case 241:// get task
		{
			dos.writeString(this.serverURL);
			dos.writeString(this.taskGroupName);
			break;
		}
		case 210:// add task group
		case 211:// modify task group
		case 212:// delete task group
		case 242:// add folder
		case 243:// change task
		case 205:// rename file
		case 207:// delete statement file
		case 244:// duplicate task 
		case 245:// transfer task 
		case 214:// pause task 
		case 208:// duplicate task 
		case 213:// transfer task
		case 247:// download result
		case 248:// resumetask
		{
			dos.writeString(this.jsonString);
			break;
		}
		case 209:
			dos.writeString(this.serverURL);
			dos.writeString(this.taskGroupName);
			dos.writeBoolean(this.isRecursive);
			break;
		case 246:// query task result
			dos.writeString(this.serverURL);
			dos.writeString(this.startDate);
			dos.writeString(this.endDate);
			dos.writeString(this.taskID);
			break;
		}
	}
}
