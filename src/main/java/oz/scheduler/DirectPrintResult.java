package oz.scheduler;

import java.io.IOException;
import java.io.Serializable;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.scheduler.cp.IMessageConst;

/**
 * Result of an immediate print (message 82).
 */
public class DirectPrintResult implements Serializable {
	public boolean isSuccessful = false;
	public String taskID = "";
	public String errorMsg = "";

	public void write(OZDataOutputStream os, int ver) throws IOException {
		os.writeBoolean(isSuccessful);
		os.writeString(taskID);
		if (ver >= IMessageConst.SCHEDULER_CP_ERRORMESSAGE) {
			os.writeString(errorMsg);
		}
	}

	public void read(OZDataInputStream is, int ver) throws IOException {
		isSuccessful = is.readBoolean();
		taskID = is.readString();
		if (ver >= IMessageConst.SCHEDULER_CP_ERRORMESSAGE) {
			errorMsg = is.readString();
		}
	}
}
