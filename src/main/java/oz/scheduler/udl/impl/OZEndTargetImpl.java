package oz.scheduler.udl.impl;

import oz.scheduler.udl.OZSchedulerUDLTarget;
import oz.util.SortProperties;

/**
 * The end of a task run or of an HTML5 viewer job: whether it succeeded and the error.
 */
public class OZEndTargetImpl implements OZSchedulerUDLTarget {
	private String taskID = "";
	private String svgType = "";
	private String successfulString = "";
	private String errorMsg = "";
	private SortProperties exportMap = new SortProperties();

	public String getTaskID() { return taskID; }
	public void setTaskID(String taskID) { this.taskID = taskID; }
	public String getSVGType() { return svgType; }
	public void setSVGType(String svgType) { this.svgType = svgType; }
	public SortProperties getExportMap() { return exportMap; }
	public void setExportMap(SortProperties exportMap) { this.exportMap = exportMap; }
	/** "true" or "false" */
	public String getSuccessfulString() { return successfulString; }
	public void setSuccessfulString(String successfulString) { this.successfulString = successfulString; }
	public String getErrorMsg() { return errorMsg; }
	public void setErrorMsg(String errorMsg) { this.errorMsg = errorMsg; }
}
