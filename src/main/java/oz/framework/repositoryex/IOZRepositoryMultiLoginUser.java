package oz.framework.repositoryex;

public interface IOZRepositoryMultiLoginUser {
	public static final int ACCESS_MULTILOGIN_USER_NOT = 0x00000000;	// 비정상적인 접근
	public static final int ACCESS_DISABLE_USER_LOGIN = 0x00000001;		// 유저 로그인 금지
	public static final int ACCESS_ENABLE_USER_LOGIN = 0x00000002;		// 유저 로그인 허용
	public static final int ACCESS_IS_LOGIN_ENABLED = 0x00000004;		// 유저 로그인 허용 여부

	public int getAccessTypeMultiLoginUser ( ) ;

	public IOZRepository getOZRepository() throws OZRepositoryException;

	public void disableUserLogin ( Object userName ) throws OZRepositoryException;
	public void enableUserLogin ( Object userName ) throws OZRepositoryException;
	public boolean isLoginEnabled ( Object userName ) throws OZRepositoryException;
}
