package oz.helper;

import com.forcs.log4oz.ICategory;

import oz.framework.log.OZLogManager;
import oz.server.servlet.OZServletException;
import oz.util.OZServerSystem;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 *  설명 : Log4oz 의 설정정보를 관리하는 Class
 */
public class LogConfigurator {
	/**
	 * 사용자 설정에 따른 DataModule 명을 정의
	 */
	private static String dataModuleName;

	/**
	 * Log Configure를 수행하는 메소드
	 */
	public static void configure() throws OZServletException
	{
		configure("[DATA MODULE]");
	}

	/**
	 * Log Configure를 수행하는 메소드
	 * @param dataModuleName DataModule 명
	 */
	public static void configure(String dataModuleName) throws OZServletException
	{
		LogConfigurator.dataModuleName = dataModuleName;

		try
		{
			// 등록된 로거가 없으면 서버 시스템에서 카테고리를 가져온다
			ICategory category = (ICategory) OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer());
			if (category == null)
			{
				category = (ICategory) OZServerSystem.getCategory(OZSERVERFRAMEWORKVER.getLogVer());
			}
		}
		catch(Throwable e)
		{
			String errMsg = "java.lang.NoClassDefFoundError: org/apache/log4j/Category";
			throw new OZServletException(errMsg);
		}
	}

	public static void setPriority(int userPriority)
	{

	}

	public static void main(String[] args) throws Exception
	{
	}
}
