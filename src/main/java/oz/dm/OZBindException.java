package oz.dm;

import oz.framework.cp.OZCPException;

/**
 * Error of binding a data module (and of the managers, through ManagerException): a code, the name of the
 * component or manager it came from, a message and the cause.
 */
public class OZBindException extends OZCPException
{
	private final String name;

	public OZBindException(int errorCode, String name, String message, Throwable cause)
	{
		super(errorCode, message);
		this.name = name;
		if (cause != null)
			initCause(cause);
	}

	/**
	 * @return "[code] [name] message (cause)", the parts that are set
	 */
	public String getAllInformation()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("[").append(getErrorCode()).append("] ");
		if (name != null)
			sb.append("[").append(name).append("] ");
		sb.append(getMessage());
		if (getCause() != null)
			sb.append(" (").append(getCause()).append(")");
		return sb.toString();
	}
}
