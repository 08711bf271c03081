/*
 * Stand-in for the OZ licence library (oz.system2, a separate jar of the maker).
 * The exception the licence check and the framework loader raise.
 */
package oz.system2;

public class LicenseException extends Exception
{
	private final int errorCode;

	public LicenseException(int errorCode, String message)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	/**
	 * code, message and, if any, the cause in one line.
	 */
	public String getAllInformation()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("[").append(errorCode).append("] ").append(getMessage());
		if (getCause() != null)
			sb.append(" : ").append(getCause());
		return sb.toString();
	}
}
