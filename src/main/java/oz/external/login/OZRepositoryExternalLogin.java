package oz.external.login;

/**
 * 저장소 외부 로그인 plug-in: 고객이 구현하고 repository.properties 에
 * OZ_EXTERNAL_LOGIN.Active=true, OZ_EXTERNAL_LOGIN.Class=&lt;구현 클래스&gt; 로 지정한다 (인자 없는 생성자).
 * RDB 저장소 사용자의 암호 확인을 이 plug-in 이 맡는다.
 */
public interface OZRepositoryExternalLogin {

	/**
	 * 외부 시스템에서 계정과 암호를 확인한다.
	 *
	 * @return 받아들이면 null 또는 빈 문자열, 아니면 사용자에게 보일 거절 사유
	 * @throws Exception 확인하지 못한 경우 (거절로 다룬다)
	 */
	public String login(String userId, String password) throws Exception;
}
