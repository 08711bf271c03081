package oz.scheduler.udl;

import oz.util.SortProperties;

/**
 * What a user-defined logger is told about: a request (OZRequestTargetImpl) or the end of a run (OZEndTargetImpl).
 */
public interface OZSchedulerUDLTarget {
	/** The task ID (for the HTML5 viewer: key/part;function) */
	String getTaskID();

	/** The export (viewer) properties of the request */
	SortProperties getExportMap();

	/** The HTML5 viewer function (NewFrame, GetPage, ...), empty for tasks */
	String getSVGType();
}
