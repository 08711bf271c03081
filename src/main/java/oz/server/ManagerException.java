/*
 * Exception raised for manager failures, built on OZBindException and marked ImmediateError;
 * constructors without a code use -1905, and the two shortest pass null as the name.
 */
package oz.server;

import oz.ImmediateError;
import oz.dm.OZBindException;

public final class ManagerException extends OZBindException implements
		ImmediateError {

	public ManagerException(int aCode, String aName, String aMessage, Throwable aTh) {
		super(aCode, aName, aMessage, aTh);
	}
	public ManagerException(int aCode, String aName, String aMessage) {
		this(aCode, aName, aMessage, null);
	}
	public ManagerException(String aName, String aMessage, Throwable aTh) {
		this(-1905, aName, aMessage, aTh);
	}
	public ManagerException(String aName, Throwable aTh) {
		this(-1905, null, aName, aTh);
	}
	public ManagerException(String aMessage) {
		this(-1905, null, aMessage, null);
	}
}
