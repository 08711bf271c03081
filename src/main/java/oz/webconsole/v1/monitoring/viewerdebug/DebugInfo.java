/*
 * Groups DebugDetail records under one modification time and processor ID; addDetail appends
 * records and getDetail returns them as a new array in the order added.
 */
package oz.webconsole.v1.monitoring.viewerdebug;

import java.util.Vector;

public class DebugInfo {
	String lastModifyTime = null;
	String processorID = null;
	Vector details = null;

	public DebugInfo(String lastModifyTime) {
		this.lastModifyTime = lastModifyTime;
		details = new Vector();

	}

	public void setProcessorID(String processorID) {
		this.processorID = processorID;
	}

	public String getLastModifyTime() {
		return lastModifyTime;
	}

	public String getProcessorID() {
		return processorID;
	}

	public void addDetail(DebugDetail detail) {
		this.details.add(detail);
	}

	public DebugDetail[] getDetail() {
		return (DebugDetail[]) details
				.toArray(new DebugDetail[details.size()]);
	}

}
