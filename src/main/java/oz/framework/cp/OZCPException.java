package oz.framework.cp;

/**
 * Error of an OZ Common Protocol request. The code and message go back to the client as an
 * OZCPExceptionMessage.
 */
public class OZCPException extends Exception
{
	/** the code of errors made without one */
	public static final int DEFAULT_ERROR_CODE = -1905;

	private int errorCode;

	public OZCPException(String message)
	{
		this(DEFAULT_ERROR_CODE, message);
	}

	public OZCPException(int errorCode, String message)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
