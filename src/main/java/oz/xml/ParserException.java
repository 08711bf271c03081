package oz.xml;

/**
 * An XML parser can not be made.
 */
public class ParserException extends Exception
{
	private final int errorCode;

	public ParserException(String message)
	{
		this(-1, message, null);
	}

	public ParserException(int errorCode, String message, Throwable cause)
	{
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
