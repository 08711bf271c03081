package oz.scheduler.udl.impl;

import oz.scheduler.udl.OZSchedulerUDLTarget;
import oz.util.SortProperties;

/**
 * A request to the scheduler: a task made or edited (config type new or edit) or an HTML5 viewer call.
 */
public class OZRequestTargetImpl implements OZSchedulerUDLTarget {
	private String taskID = "";
	private String svgType = "";
	private String configType = "";
	private SortProperties exportMap = new SortProperties();

	public String getTaskID() { return taskID; }
	public void setTaskID(String taskID) { this.taskID = taskID; }
	public String getSVGType() { return svgType; }
	public void setSVGType(String svgType) { this.svgType = svgType; }
	public SortProperties getExportMap() { return exportMap; }
	public void setExportMap(SortProperties exportMap) { this.exportMap = exportMap; }
	/** new or edit */
	public String getConfigType() { return configType; }
	public void setConfigType(String configType) { this.configType = configType; }
}
