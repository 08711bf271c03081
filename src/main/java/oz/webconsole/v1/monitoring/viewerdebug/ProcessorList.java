/*
 * Pairs a processor ID with a last modification time; both are set in the constructor, and this
 * class offers only getters.
 */
package oz.webconsole.v1.monitoring.viewerdebug;

public class ProcessorList {
	String lastModifyTime = null;
	String processorID = null;

	public ProcessorList(String processorID, String lastModifyTime) {
		this.processorID = processorID;
		this.lastModifyTime = lastModifyTime;
	}

	public String getLastModifyTime() {
		return lastModifyTime;
	}

	public String getProcessorID() {
		return processorID;
	}

}
