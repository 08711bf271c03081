/*
 * Handles one scheduler request message whose integer type code decides both the wire layout and
 * the action taken. read consumes the common header from the base class, then the type, then a
 * ServerInfo, then only the fields that type carries; write emits the same sequence, so the two
 * switches must stay in step. fetchMessage runs after read and works on the fields read filled in.
 * It picks a logger from exportMap, applies the license checks, then hands the work to
 * ClientManager, TaskManager, the framework scheduler API, FileSystemHelper or MigrationUtil.
 * Finally it sends back an OZSCHDResponseTaskInfo carrying the request's version and type plus any
 * result.
 */
package oz.scheduler.cp.message;

import com.forcs.log4oz.OZLog;

import java.io.IOException;

import oz.OZThreadLocal;
import oz.framework.cp.OZCPException;
import oz.framework.cp.client.OZFrameworkSchedulerAPI;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.scheduler.FileSystemHelper;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.cp.ClientManager;
import oz.scheduler.cp.IMessageConst;
import oz.scheduler.export.MigrationUtil;
import oz.scheduler.main.OZScheduler;
import oz.scheduler.main.TaskManager;
import oz.scheduler.thread.PeriodicCheckThread;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.version.OZSCHEDULERVER;

/**
 * Request carrying task, task-group and file parameters; which fields hold meaningful values
 * depends entirely on type, and fields not used by the current type keep whatever they held
 * before.
 */
public class OZSCHDRequestTaskInfo extends OZSCHDRequestAbstract implements IMessageConst {

    /** Logger */
    private static final OZLog logger = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".OZSCHDRequestTaskInfo");

    /** Logger */
    static final OZLog forceDebugLogger = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + OZThreadLocal.FORCEDEBUG + "OZSCHDRequestTaskInfo");

    /** Logger */
    protected OZLog cat = null;

    /**
     * Replaced by a new ServerInfo on every read; passed to each manager call and, for type 38,
     * used to choose how the framework API client connects.
     */
    protected ServerInfo info;

    public ServerInfo getServerInfo() {
        return this.info;
    }

    public void setServerInfo(ServerInfo info) {
        this.info = info;
    }

    /** Task ID */
    protected String taskId = "";

    /**
     * Selects the payload layout in read and write and the action in fetchMessage, and is copied
     * into the response so the reply carries the same code.
     */
    protected int type;

    /**
     * Sent only for type 23; under the immediately-only license its launch_type entry decides
     * whether type 23 is allowed.
     */
    protected SortProperties prop;
    /**
     * Sent only for type 23, yet fetchMessage also reads global.serverloglevel and
     * global.processorid from it; when it is null the default logger is used and no processor
     * prefix is logged.
     */
    protected SortProperties exportMap;
    /**
     * itemName, categoryName and groupName travel only with type 38, and fetchMessage passes only
     * the item and category names to getODIList.
     */
    protected String itemName;
    protected String groupName;

    protected String categoryName;

    /**
     * Used by types 52 and 53; newFilePath is used only by type 53 as the migration target.
     */
    protected String oldFilePath;
    protected String newFilePath;

    /**
     * Single group name for types 90, 91, 92 and 94, and the second string of type 87.
     */
    protected String taskGroupName;

    /**
     * Pair used by type 88 (rename) and type 96 (copy), written and read old name first.
     */
    protected String old_GroupName;
    protected String new_GroupName;

    /**
     * Used with target_GroupName by types 89 and 97; write reads its length, so it must be
     * non-null before writing either type.
     */
    protected String[] taskIDList;
    /**
     * Target group for types 87, 89 and 97; it has a setter but no getter, so it is only read
     * inside this class.
     */
    protected String target_GroupName;


    public OZSCHDRequestTaskInfo() {
        // Stores this class's fully qualified name through the base-class setter, so the string
        // must be kept in step if the class is moved or renamed.
        this.setClassName("oz.scheduler.cp.message.OZSCHDRequestTaskInfo");
    }

    /**
     * @return Task ID
     */
    public String getTaskId() {
        return this.taskId;
    }

    /**
     * @param taskId Task ID
     */
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public SortProperties getProperty() {
        return prop;
    }

    public void setProperty(SortProperties prop) {
        this.prop = prop;
    }

    public SortProperties getExportProperty() {
        return exportMap;
    }

    public void setExportProperty(SortProperties exportMap) {
        this.exportMap = exportMap;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getOldFilePath() {
        return oldFilePath;
    }

    public void setOldFilePath(String path) {
        this.oldFilePath = path;
    }

    public String getNewFilePath() {
        return newFilePath;
    }

    public void setNewFilePath(String path) {
        this.newFilePath = path;
    }

    public String getTaskGroupName() {
        return this.taskGroupName;
    }

    public void setTaskGroupName(String name) {
        this.taskGroupName = name;
    }

    public String getOldTaskGroupName() {
        return this.old_GroupName;
    }

    public void setOldTaskGroupName(String name) {
        this.old_GroupName = name;
    }

    public String getNewTaskGroupName() {
        return this.new_GroupName;
    }

    public void setNewTaskGroupName(String name) {
        this.new_GroupName = name;
    }

    public String[] getTaskIDList() {
        return taskIDList;
    }

    public void setTaskIDList(String[] taskIDList) {
        this.taskIDList = taskIDList;
    }

    public void setTargetGroupName(String name) {
        this.target_GroupName = name;
    }


    /**
     * Read object from the stream.
     * 
     * @param dataInputStream stream to read the object from
     * @throws IOException if I/O error occurs
     * @see oz.scheduler.cp.message.OZSCHDRequestAbstract#read(oz.framework.cp.io.OZDataInputStream)
     */
    @Override
    public void read(OZDataInputStream dataInputStream) throws IOException {
        try {
            // Base header is read first because write emits it first; any change in order here
            // shifts every later field.
            super.read(dataInputStream);

            // Type is read before the server info and the payload, since the switch below needs it
            // to know what follows.
            this.type = dataInputStream.readInt();

            this.info = new ServerInfo();
            // Server info is read for every type, including those with no extra payload.
            info.read(dataInputStream);

            // Types not listed, such as 24 and 132, carry nothing past the server info; a case
            // added here needs the same fields in the same order in write, or the remaining stream
            // is misread.
            switch(this.type){
                case 22:
                    this.taskId = dataInputStream.readString();
                    break;
                case 23:
                	// Two property blocks follow each other, prop first and then exportMap,
                	// matching the order in write.
                	this.prop = readProperties(dataInputStream);
                	this.exportMap = readProperties(dataInputStream);
                    break;
                case 38:
                	this.itemName = dataInputStream.readString();
                	this.categoryName = dataInputStream.readString();
                	this.groupName = dataInputStream.readString();
                	break;
                case 52:
                    this.oldFilePath = dataInputStream.readString();
                    break;
                case 53:
                    this.oldFilePath = dataInputStream.readString();
                    this.newFilePath = dataInputStream.readString();
                    break;
                case 90:
                case 91:
                case 92:
                case 94:
                    this.taskGroupName = dataInputStream.readString();
                    break;
                case 88:
                case 96:
                    this.old_GroupName = dataInputStream.readString();
                    this.new_GroupName = dataInputStream.readString();
                    break;
                case 87:
                    this.target_GroupName = dataInputStream.readString();
                    this.taskGroupName = dataInputStream.readString();
                    break;
                case 89:
                    // Count-prefixed list: a count of 2 reads two task IDs, then one more string
                    // for the target group.
                    int length = dataInputStream.readInt();
                    this.taskIDList = new String[length];
                    for ( int i = 0; i < length; i++ ) {
                        this.taskIDList[i] = dataInputStream.readString();
                    }

                    this.target_GroupName = dataInputStream.readString();
                    break;
                case 97:
                    // Same layout as type 89: count, that many task IDs, then the target group.
                    int len = dataInputStream.readInt();
                    this.taskIDList = new String[len];
                    for ( int i = 0; i < len; i++ ) {
                        this.taskIDList[i] = dataInputStream.readString();
                    }

                    this.target_GroupName = dataInputStream.readString();
                    break;
                case 131:
                    this.taskId = dataInputStream.readString();
                    break;
                default:
                    break;
            }
        } catch (IOException ioe) {
            // cat is only chosen in fetchMessage, which runs after read
            OZLog log = (cat != null) ? cat : logger;
            log.error("Error occured during reading Message via network", ioe);
            throw ioe;
        }
    }

    /**
     * Write object to the stream.
     * 
     * @param dataOutputStream stream to write the object to
     * @throws IOException if I/O error occurs
     * @see oz.scheduler.cp.message.OZSCHDRequestAbstract#write(oz.framework.cp.io.OZDataOutputStream)
     */
    @Override
    public void write(OZDataOutputStream dataOutputStream) throws IOException {
        // Same order as read: base header, type, server info, then the per-type payload.
        super.write(dataOutputStream);

        dataOutputStream.writeInt(this.type);

        // info must be set before write, because it is written for every type.
        this.info.write(dataOutputStream);

        // Each case must write exactly the fields its read case consumes; types with no case write
        // nothing more.
        switch( this.type){
            case 22:
                dataOutputStream.writeString(this.taskId);
                break;
            case 23:
                this.writeProperties(dataOutputStream, this.prop);
                this.writeProperties(dataOutputStream, this.exportMap);
                break;
            case 38:
            	dataOutputStream.writeString(this.itemName);
            	dataOutputStream.writeString(this.categoryName);
            	dataOutputStream.writeString(this.groupName);
            	break;
            case 52:
                dataOutputStream.writeString(this.oldFilePath);
                break;
            case 53:
                dataOutputStream.writeString(this.oldFilePath);
                dataOutputStream.writeString(this.newFilePath);
                break;
            case 90:
            case 91:
            case 92:
            case 94:
                dataOutputStream.writeString(this.taskGroupName);
                break;
            case 88:
            case 96:
                dataOutputStream.writeString(this.old_GroupName);
                dataOutputStream.writeString(this.new_GroupName);
                break;
            case 87:
                dataOutputStream.writeString(this.target_GroupName);
                dataOutputStream.writeString(this.taskGroupName);
                break;
            case 89:
                // The count is written before the IDs so the reader knows how many strings to take
                // before the target group.
                dataOutputStream.writeInt(this.taskIDList.length);
                for ( int i = 0; i < this.taskIDList.length; i++ ) {
                    dataOutputStream.writeString(this.taskIDList[i]);
                }
                dataOutputStream.writeString(this.target_GroupName);
                break;
            case 97:
                dataOutputStream.writeInt(this.taskIDList.length);
                for ( int i = 0; i < this.taskIDList.length; i++ ) {
                    dataOutputStream.writeString(this.taskIDList[i]);
                }
                dataOutputStream.writeString(this.target_GroupName);
                break;
            case 131:
                dataOutputStream.writeString(this.taskId);
                break;
            default:
                break;
        }
    }

    /**
     * Fetch processing of the message received.
     * 
     * @param dataOutputStream stream to write the response to
     * @throws SchedulerException when uncaught exception occurs
     * @see oz.scheduler.cp.message.OZSCHDRequestAbstract#fetchMessage(oz.framework.cp.io.OZDataOutputStream)
     */
    @Override
    public void fetchMessage(OZDataOutputStream dataOutputStream) throws SchedulerException {
        try {
        	// Only the exact lowercase value "forcedebug" switches to the force-debug logger and
        	// stores the level in the thread-local; any other value, a missing key or a null
        	// exportMap falls back to the default logger.
        	if(this.exportMap != null) {
            	String loglevel = this.exportMap.getProperty("global.serverloglevel", "");
            	if(loglevel.equals("forcedebug")){
            		OZThreadLocal.set(loglevel);
            		forceDebugLogger.setPriority("FORCEDEBUG");
            		this.cat = forceDebugLogger;
            	} else {
            		this.cat = logger;
            	}
        	} else {
        		this.cat = logger;
        	}

            // Checked before any work; the SchedulerException it throws passes through the first
            // catch, which logs it and rethrows it.
            if(OZScheduler.isSVGSERVICE()) {
                throw new SchedulerException(270006001, "Scheduler server license does not exist.");
            }

        	cat.debug("Reading Message is successfully completed");
            OZSCHDResponseTaskInfo response = new OZSCHDResponseTaskInfo();

            // Version and type are copied before dispatch, so even types that set no result return
            // a response carrying these two values.
            response.setVersion(this.getVersion());
            response.setType(this.getType());

            String procID = "";
            // Only affects log output: a processor ID of P1 becomes "[P1] ", and an empty value
            // leaves the prefix as an empty string.
            if(this.exportMap != null && this.exportMap.get("global.processorid") != null) {
                procID = this.exportMap.get("global.processorid");
                if(!StringUtil2.isEmpty(procID)) {
                	procID = "[" + procID + "] ";
                }
            }
        	// Under the immediately-only license, type 23 is allowed only when launch_type equals
        	// "immediately" (case ignored), types 52 and 53 are always refused, and every other
        	// type passes.
        	if(OZScheduler.getImmediately()){
        		switch(this.type){
        			case 23 :
        				if(!this.prop.getProperty("launch_type").equalsIgnoreCase("immediately")){
        					cat.error("Requested service is not supported in this license");
        					throw new SchedulerException(270006002, "Requested service is not supported in this license");
        				}
        				break;
        			case 53 :
        			case 52 :
        				cat.error("Requested service is not supported in this license");
        				throw new SchedulerException(270006002, "Requested service is not supported in this license");
        		}
        	}

            cat.debug(procID + "Function Type [" + OZSCHDRequestAbstract.getTypeName(this.getType()) + "]");

            ClientManager manager = ClientManager.getInstance();
            TaskManager taskManager = TaskManager.getInstance();

            // Types 22, 53, 87, 88, 90 and 96 set nothing on the response; types 24 and 132 need
            // no request payload and are still handled here.
            switch(this.type) {
                case 22:
                    manager.removeTaskInfo(this.info, this.taskId);
                    break;
                case 23:
                    response.setTaskId(manager.setTaskInfo(this.info, this.prop, this.exportMap));
                    break;
            	case 24:
            		response.setTaskList(manager.getTaskInfoList(this.info));
            		break;
                case 38:
                	OZFrameworkSchedulerAPI api = null;
            		// A daemon server is reached by IP and port, any other by URL; both clients
            		// are built with the same credentials and false as the last argument.
            		if(this.info.getIsDaemon()) {
            	        api = new OZFrameworkSchedulerAPI(
            	              this.info.getIP(),
            	              this.info.getPortNo(),
            	              this.info.getID(),
            	              this.info.getPWD(),
            	              false
            	        );
            		} else {
            			api = new OZFrameworkSchedulerAPI(
            	              this.info.getURL(),
            	              this.info.getID(),
            	              this.info.getPWD(),
            				  false);
            		}
            		response.setODIList(api.getODIList(this.itemName, this.categoryName));
            		break;
                case 52:
                    response.setOldOZSList(FileSystemHelper.listSchedulerFiles(this.oldFilePath));
                    break;
                case 53:
                    MigrationUtil.migrate(this.oldFilePath, this.newFilePath);
                    break;
                case 87:
                    taskManager.createGroup(this.info, this.target_GroupName, this.taskGroupName);
                    break;
                case 88:
                    taskManager.renameTaskGroup(this.info, this.old_GroupName, this.new_GroupName);
                    break;
                case 89:
                    response.setTaskIDList(taskManager.transferTasks(this.info, this.target_GroupName, this.taskIDList));
                    break;
                case 90:
                    taskManager.deleteGroup(this.info, this.taskGroupName);
                    break;
                case 91:
                    response.setTaskGroupInfo(taskManager.getTaskGroupInfo(this.info, this.taskGroupName));
                    break;
                case 92:
                    response.setTaskGroupInfoList(taskManager.getTaskGroupInfoList(this.info, this.taskGroupName, false));
                    break;
                case 94:
                    response.setTaskList(taskManager.getTaskList(this.info, this.taskGroupName));
                    break;
                case 96:
                    taskManager.copyGroup(this.info, this.old_GroupName, this.new_GroupName);
                    break;
                case 97:
                    response.setTaskIDList(taskManager.copyTasksById(this.info, this.target_GroupName, this.taskIDList));
                    break;
                case 131:
                    // The cast applies to the wait time before the division, so integer division
                    // truncates: a value of 2500 gives 2.
                    response.setTaskWaitTime((int)TaskManager.getTaskWaitTime(this.taskId)/1000);
                    break;
            	case 132:
            		// Reported count is the scheduler queue size plus the pending count of the
            		// periodic check thread's counter.
            		response.setTaskWaitCount(OZScheduler.queue.size() + PeriodicCheckThread.taskCounter.getPendingCount());
            		break;
            	default:
                    break;
            }

            // The response is written and flushed only after the dispatch succeeds; an exception
            // skips both, so the client receives no response from this method.
            response.write(dataOutputStream);

            dataOutputStream.flush();
        } catch (SchedulerException se) {
            cat.error("Exception occured during fetching", se);
            throw se;
        } catch (IOException ioe) {
            cat.error("Exception occured during fetching", ioe);
            throw new SchedulerException(ioe.getMessage());
        } catch (OZCPException ioe) {
            cat.error("Exception occured during fetching", ioe);
            throw new SchedulerException(20701000, ioe.getMessage());
        }
    }
}
