package oz.scheduler;

import java.io.IOException;
import java.io.Serializable;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.scheduler.cp.IMessageConst;

/**
 * Result of an immediate export (messages 81 and 95): success, the task ID, the files written and the error.
 */
public class DirectExportResult implements Serializable {
	public boolean isSuccessful = false;
	public String taskID = "";
	public String[] exportFileList = new String[0];
	public String errorMsg = "";

	public void write(OZDataOutputStream os, int ver) throws IOException {
		os.writeBoolean(isSuccessful);
		os.writeString(taskID);
		os.writeInt(exportFileList.length);
		for (int i = 0; i < exportFileList.length; i++) {
			os.writeString(exportFileList[i]);
		}
		if (ver >= IMessageConst.SCHEDULER_CP_ERRORMESSAGE) {
			os.writeString(errorMsg);
		}
	}

	public void read(OZDataInputStream is, int ver) throws IOException {
		isSuccessful = is.readBoolean();
		taskID = is.readString();
		exportFileList = new String[is.readInt()];
		for (int i = 0; i < exportFileList.length; i++) {
			exportFileList[i] = is.readString();
		}
		if (ver >= IMessageConst.SCHEDULER_CP_ERRORMESSAGE) {
			errorMsg = is.readString();
		}
	}
}
