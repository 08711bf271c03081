package oz.scheduler;

import java.io.Serializable;

/**
 * One record of a task's result log (OutterProcAPI.getTaskResultList reads it, TaskRunner writes it).
 */
public class TaskResult implements Serializable {
	public String taskID = "";
	/** "yyyy-MM-dd HH:mm:ss (elapsed)" */
	public String completedTime = "";
	/** "true" or "false" */
	public String isSuccessful = "";
	public String formFileName = "";
	public String formCategoryName = "";
	public String paramInfo = "";
	public String schedulingType = "";
	public String exportFileList = "";
	public String errorMsg = "";
	public String taskName = "";
	public String taskGroupName = "";
}
