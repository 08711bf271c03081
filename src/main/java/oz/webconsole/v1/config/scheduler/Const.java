/*
 * Holds the parameter key strings used for scheduler configuration; as interface fields they are
 * implicitly public, static and final.
 */
package oz.webconsole.v1.config.scheduler;

public interface Const {
	public static final String IP					= "ip";
	public static final String PORT					= "port";
	public static final String TASK_ID				= "taskID";
	public static final String TASK_GROUP_NAME		= "taskGroupName";
	public static final String NEW_TASK_GROUP_NAME	= "newTaskGroupName";
	public static final String GROUP_NAME			= "groupName";
}
