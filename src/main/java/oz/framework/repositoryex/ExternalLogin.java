package oz.framework.repositoryex;

/**
 * 외부 시스템 사용자 인증 (OZ_EXTERNAL_LOGIN.Class 로 지정한 plug-in) 에 대한 접근.
 */
public interface ExternalLogin {

	/** 외부 인증 plug-in 이 설정되어 있으면 true */
	public boolean isEnabled ( ) ;

	/**
	 * 외부 인증으로 암호를 확인한다.
	 * @return 인증되면 사용자 아이디, 아니면 빈 문자열
	 */
	public String login ( Object session, String userId, String password ) throws OZRepositoryException;

	/**
	 * 외부 인증으로 암호를 확인한다.
	 * @return 인증되면 빈 문자열, 아니면 실패 사유
	 */
	public String checkLogin ( Object session, String userId, String password ) throws OZRepositoryException;

	/** 외부 인증을 쓰는 저장소의 그룹 안에 사용자를 만든다. 만든 사용자 아이디를 돌려준다. */
	public String createGroupUser ( Object session, String userId, String password, String groupId, String desc, String remark ) throws OZRepositoryException;
}
