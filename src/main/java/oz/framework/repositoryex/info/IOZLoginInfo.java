package oz.framework.repositoryex.info;

/**
 * 로그인 요청 정보
 */
public interface IOZLoginInfo {

	/** 요청한 클라이언트의 세션 아이디 */
	public String getSessionID();
}
