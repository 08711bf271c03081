package oz.framework.license;

import oz.system2.LicenseEntry;

/**
 * 마지막으로 확인한 라이선스의 입력 값을 보관한다 (LicenseHandler.check 가 넣는다).
 * 라이선스의 제품 항목은 라이선스 라이브러리(oz.system2)의 확인 결과이며, 여기서는 만들지 않는다.
 */
public final class RepositoryExternalLogin {

	private static String servicePack = null;
	private static String keyCode = null;
	private static String maxUser = null;

	private RepositoryExternalLogin() {
	}

	/**
	 * @param servicePack the licence file
	 * @param keyCode the product key
	 * @param maxUser the major version
	 */
	public static synchronized void setLicenseInfo(String servicePack, String keyCode, String maxUser) {
		RepositoryExternalLogin.servicePack = servicePack;
		RepositoryExternalLogin.keyCode = keyCode;
		RepositoryExternalLogin.maxUser = maxUser;
	}

	/**
	 * the product entries of the checked licence: the licence library verifies no licence here, so there are none
	 */
	public static LicenseEntry[] getLicenseEntries() {
		return new LicenseEntry[0];
	}
}
