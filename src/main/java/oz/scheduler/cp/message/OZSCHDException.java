package oz.scheduler.cp.message;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.scheduler.SchedulerException;

/**
 * The answer the scheduler sends instead of a response when a request fails:
 * the response header, then the error code (int) and the message (string).
 * SCHDTCPChannel turns it back into a SchedulerException.
 */
public class OZSCHDException extends OZSCHDResponseAbstract {
	private int errorCode;
	private String errorMessage;

	public OZSCHDException() {
		this(0, "");
	}

	public OZSCHDException(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage == null ? "" : errorMessage;
		setClassName("oz.scheduler.cp.message.OZSCHDException");
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public SchedulerException toException() {
		return new SchedulerException(errorCode, errorMessage);
	}

	@Override
	public void read(OZDataInputStream dis, int messageVer) throws IOException {
		super.read(dis, messageVer);
		errorCode = dis.readInt();
		errorMessage = dis.readString();
	}

	@Override
	public void write(OZDataOutputStream dos) throws IOException {
		super.write(dos);
		dos.writeInt(errorCode);
		dos.writeString(errorMessage);
		dos.flush();
	}
}
