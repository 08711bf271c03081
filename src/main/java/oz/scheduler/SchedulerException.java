package oz.scheduler;

/**
 * Error of the OZ Scheduler, with the error code sent to clients in an OZSCHDException message.
 */
public class SchedulerException extends Exception {
	private int code = 0;

	public SchedulerException(String m) {
		super(m);
	}

	public SchedulerException(int code, String m) {
		super(m);
		this.code = code;
	}

	public SchedulerException(String m, Throwable cause) {
		super(m, cause);
	}

	public int getErrorCode() {
		return code;
	}
}
