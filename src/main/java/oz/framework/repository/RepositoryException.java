/*
 * Checked exception carrying a message and an integer error code, which stays zero when the
 * one-argument constructor is used. Both toString and getMessage pass the stored message through
 * CPExceptionFactory.resolveMessage instead of returning it as given.
 */
package oz.framework.repository;

import oz.framework.policy.CPExceptionFactory;

/**
 * 서버 공유자원과 관련한 예외 처리 개체
 */
public class RepositoryException extends Exception
{

	private String message = "";

	private int errorCode = 0;

	public RepositoryException(String p_message)
	{
		message = p_message;
	}

	public RepositoryException(int p_errorCode, String p_message)
	{
		errorCode = p_errorCode;
		message = p_message;
	}

	/**
	 * @return Returns the errorCode.
	 */
	public int getErrorCode()
	{
		return errorCode;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// Unlike Throwable's default, the result carries no class-name prefix.
		return CPExceptionFactory.resolveMessage(message);
	}

	/**
	 * @see java.lang.Throwable#getMessage()
	 */
	@Override
	public String getMessage()
	{
		return CPExceptionFactory.resolveMessage(message);
	}

}
