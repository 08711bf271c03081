/*
 * Exception that carries an optional numeric code (0 unless given) and a message that is run
 * through CPExceptionFactory.format whenever it is read.
 */
package oz.framework.svgviewer;

import oz.framework.policy.CPExceptionFactory;

public class SchedulerException2 extends Exception {
	private String message = "";
	private int code = 0;

	public SchedulerException2(String m) {
		// super() gets no message, so the overrides below supply it.
		super();
		message = m;
	}

	public SchedulerException2(int code, String m) {
		super();
		message = m;
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	@Override
	public String toString() {
		return CPExceptionFactory.format( message );
	}

	@Override
	public String getMessage() {
		return CPExceptionFactory.format( message );
	}
}
