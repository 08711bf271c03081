package oz.framework.repositoryex;

import oz.framework.repository.RepositoryException;

/**
 * 리포지토리 작업 중의 예외: 오류 코드와 메시지를 가진다.
 */
public class OZRepositoryException extends RepositoryException
{
	public OZRepositoryException(String message)
	{
		super(message);
	}

	public OZRepositoryException(int errorCode, String message)
	{
		super(errorCode, message);
	}
}
