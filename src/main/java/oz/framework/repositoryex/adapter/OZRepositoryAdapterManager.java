package oz.framework.repositoryex.adapter;

import com.forcs.file.OZCommonFileHeader;
import com.forcs.file.VERSION_INFO;
import com.forcs.log4oz.OZLog;

import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.jazzlib.ZipEntry;
import net.sf.jazzlib.ZipOutputStream;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.AttributeList;

import oz.OZThreadLocal;
import oz.dm.MemoryOutputStream;
import oz.dm.meta.DataModuleLoaderFactory;
import oz.dm.meta.OZDataModule;
import oz.dm.meta.OZDataSet;
import oz.dm.meta.OZDataStore;
import oz.dm.meta.OZField;
import oz.dm.meta.OZIncludeField;
import oz.dm.meta.OZIncludeSet;
import oz.dm.meta.OZParameterStore;
import oz.dm.meta.OZRSDataSet;
import oz.dm.meta.OZWSDAC;
import oz.dm.meta.OZWSInputField;
import oz.dm.meta.OZWSSet;
import oz.dm.meta.OZWSStore;
import oz.dm.meta.xmldtd.Base64;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.EncryptedOutputStream;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.db.Auth;
import oz.framework.db.ConnectionPool;
import oz.framework.db.OZConnection;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.ExternalLogin;
import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.IOZRepositoryCategory;
import oz.framework.repositoryex.IOZRepositoryGroup;
import oz.framework.repositoryex.IOZRepositoryItem;
import oz.framework.repositoryex.IOZRepositoryItemHistory;
import oz.framework.repositoryex.IOZRepositoryMultiLoginUser;
import oz.framework.repositoryex.IOZRepositoryUser;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.impl.OZCategoryInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZItemInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZSearchResult;
import oz.framework.repositoryex.adapter.local.ItemNameFilter;
import oz.framework.repositoryex.adapter.local.OZLocalRepositoryAdapter;
import oz.framework.repositoryex.adapter.local.RelativePathResolver;
import oz.framework.repositoryex.adapter.rdb.OZRDBRepositoryAdapter;
import oz.framework.repositoryex.adapter.rdb.RDBRepositoryItem;
import oz.framework.repositoryex.auth.IOZRepositoryAuthGroupCategory;
import oz.framework.repositoryex.auth.IOZRepositoryAuthGroupItem;
import oz.framework.repositoryex.auth.IOZRepositoryAuthUserCategory;
import oz.framework.repositoryex.auth.IOZRepositoryAuthUserItem;
import oz.framework.repositoryex.info.IOZCategoryInfo;
import oz.framework.repositoryex.info.IOZCategoryInfoList;
import oz.framework.repositoryex.info.IOZGroupInfo;
import oz.framework.repositoryex.info.IOZGroupInfoList;
import oz.framework.repositoryex.info.IOZHistoryInfo;
import oz.framework.repositoryex.info.IOZHistoryInfoList;
import oz.framework.repositoryex.info.IOZItemInfo;
import oz.framework.repositoryex.info.IOZItemInfoList;
import oz.framework.repositoryex.info.IOZUserInfo;
import oz.framework.repositoryex.info.IOZUserInfoList;
import oz.framework.repositoryex.info.ISearchResult;
import oz.framework.udr.UdrEntry;
import oz.framework.udr.UdrManager;
import oz.server.OZServer;
import oz.server.PathProperties;
import oz.server.ResourceManager;
import oz.udr.IOZUserDefinedResource;
import oz.udr.OZUDRInfo;
import oz.udr.OZUDRResult;
import oz.udr.Resource;
import oz.util.FilePathUtil;
import oz.util.OZAttributeList;
import oz.util.SortProperties;
import oz.util.StreamUtil;
import oz.util.StringListCodec;
import oz.util.StringUtil2;
import oz.util.path.PathNormalizer;
import oz.util.file.ZipUploader;
import oz.util.regex.PatternMatcher;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 *
 * 리포지토리 어댑터 매니저 클래스 - 서버에 대한 기본적인 설정과 리포지토리 프로퍼티를 설정한다.
 *
 */

public class OZRepositoryAdapterManager {

    /** 리포지토리 타입 구분 값 */
    public static final int DEFAULT = 0;
    /** 리포지토리 타입 구분 값 */
    public static final int BARE_SERVER = 1;
    /** 리포지토리 타입 구분 값 */
    public static final int FROM_SERVER = 2;

    /** none type의 파일 저장 디폴트 패스 */
	public static String DEFAULT_REPOSITORY_FILE_PATH = "%OZ_HOME%/repository_files/";

    /** hybrid type의 파일 저장 디폴트 패스 */
	public static String DEFAULT_REPOSITORY_HYBRID_PATH = "%OZ_HOME%/repository_hybrid_files/";

    /** 리포지토리 임시 디렉토리 */
	public static String DEFAULT_REPOSITORY_TEMP_DIRECTORY = "%OZ_HOME%/temp/";

	/** default none 리포지토리 클래스 */
	public static final String DEFAULT_NONE_CLASS = "oz.framework.repositoryex.adapter.local.OZLocalRepositoryAdapter";
	/** default rdb 리포지토리 클래스 */
	public static final String DEFAULT_RDB_CLASS = "oz.framework.repositoryex.adapter.rdb.OZRDBRepositoryAdapter";
	/** default hybrid 리포지토리 클래스 */
	public static final String DEFAULT_HYBRID_CLASS = "oz.framework.repositoryex.adapter.hybrid.OZHYBRIDRepositoryAdapter";

    /** NONE			: 파일타입 리포지토리 */
    public static final String OZNONE_TYPE     = "NONE";
    /** RDB				: DATABASE타입 리포지토리 */
    public static final String OZRDB_TYPE      = "RDB";
    /** BUILTIN			: 내장 DB를 사용하는 타입 리포지토리 */
    public static final String OZBUILTIN_TYPE      = "BUILTIN";
    /** USER			: 사용자가 구현한 타입의 리포지토리를 사용하는 리포지토리*/
    public static final String OZUSER_TYPE      = "USER";
    /** HYBRID			: 파일과 DATABASE를 동시에 사용하는 타입의 리포지토리 */
    public static final String OZHYBRID_TYPE   = "HYBRID";

    /** 리포지토리 타입 (NONE,RDB,BUILTIN,USER,HYBRID)문자열 */
    private static String repositoryType     = OZNONE_TYPE;

    /** 리포지토리 파일저장소 타입 - 로컬 파일저장소 */
    public static final String OZSTORAGE_FILE_TYPE    = "LOCAL";
    /** 리포지토리 파일저장소 타입 - WebDAV */
    public static final String OZSTORAGE_WEBDAV_TYPE  = "WEBDAV";
    /** 설정된 리포지토리 파일저장소 타입 */
    public static String DEFAULT_REPOSITORY_STORAGE_TYPE = OZSTORAGE_FILE_TYPE;

    /** 리포지토리 임시 디렉토리 */
	private static String tempDirectory = null;

	/** Http Get으로 Item에 접근할 수 있도록 허용하는 플래그 */
	private static boolean allowHttpGet = false;

	/** Http Get으로 접근할 때 세션을 체크할 지를 결정하는 플래그 */
    private static boolean httpGetCheckSession = false;

    /**
     * 리포지토리 임시디렉토리 패스를 설정한다.
     *
     * @param dir	임시디렉토리
     */
	public static void setTempDirectory (String dir) {
		tempDirectory = dir;
	}

    /**
     * 리포지토리 임시디렉토리 패스를 얻는다.
     *
     * @return getTempDirectory 임시디렉토리 패스
     */
	public static String getTempDirectory () {
		return tempDirectory;
	}

    /**
     * Http Get으로 Item에 접근할 수 있도록 허용할 지 하지 않을지를 체크하기 위해 사용하는 함수
     *
     * @return true : Item에 접근 가능함, false : Item에 접근 불가능 함
     */
	public static boolean isAllowedAccessByHttpGet () {
		return allowHttpGet;
	}

    /**
     * Http Get방식으로 접근함에 있어서 현재 세션을 체크하는지 하지않는지를 체크
     *
     * @return true : Check함, false : Check안함
     */
	public static boolean checkHttpSession () {
		return httpGetCheckSession;
	}

	/** 배포를 통해 아이템이 전송되어야 할 디렉토리 경로 */
	private static String distributePath = "";

    /** 리포지토리에 대한 전체적인 메소드를 가진 인터페이스 */
	private IOZRepository repository = null;
    /** 리포지토리 그룹 카테고리 권한에 대한 메소드를 가진 인터페이스 */
	private IOZRepositoryAuthGroupCategory authGroupCategory = null;
    /** 리포지토리 그룹 아이템 권한에 대한 메소드를 가진 인터페이스 */
	private IOZRepositoryAuthGroupItem authGroupItem = null;
    /** 리포지토리 사용자 카테고리 권한에 대한 메소드를 가진 인터페이스 */
	private IOZRepositoryAuthUserCategory authUserCategory = null;
    /** 리포지토리 사용자 아이템 권한에 대한 메소드를 가진 인터페이스 */
	private IOZRepositoryAuthUserItem authUserItem = null;
    /** 리포지토리의 카테고리에 대한 메소드를 가진 인터페이스 */
	private IOZRepositoryCategory repositoryCategory = null;
    /** 카테고리내의 아이템에 대한 메소드를 가진 인터페이스 */
	private IOZRepositoryItem repositoryItem = null;
    /** 리포지토리의 히스토리 정보를 얻기 위한 메소드를 가진 인터페이스*/
	private IOZRepositoryItemHistory repositoryItemHistory = null;
	/** 리포지토리의 사용자 그룹 정보를 얻기 위한 메소드를 가진 인터페이스 */
	private IOZRepositoryGroup repositoryGroup = null;
	/** 리포지토리의 사용자 정보를 얻기 위한 메소드를 가진 인터페이스 */
    private IOZRepositoryUser repositoryUser = null;
    /** 리포지토리의 사용자 다중로그인 정보를 얻기 위한 메소드를 가진 인터페이스 */
	 private IOZRepositoryMultiLoginUser repositoryMultiLoginUser = null;
    /** 구현된 외부 시스템 사용자 인증 클래스를 갖는 변수*/
	private ExternalLogin repositoryExternalLogin = null;

    /** 리포지토리 루트 패스 정보 */
	public static String ROOT_PATH = "";

	/** 기본설정 프로퍼티 */
	private SortProperties properties;
	/** 이전 기본설정 프로퍼티 */
	private SortProperties previousProperties;

	/**
	 * 리포지토리 타입을 가져온다.
	 *
	 * @return String 리포지토리 타입
	 */
	public String getRepositoryType() {
		return repositoryType;
	}

	/**
	 * 설정된 리포지토리 기본 설정 프로퍼티를 얻어온다.
	 *
	 * @return SortProperties 리포지토리 기본 설정 프로퍼티
	 */
	public SortProperties getRepositoryProperties() {
		if (properties.getProperty("REPOSITORY_HYBRID_FILE_PATH") == null) {
			properties.setProperty("REPOSITORY_HYBRID_FILE_PATH", DEFAULT_REPOSITORY_HYBRID_PATH);
		}

		if (properties.getProperty("REPOSITORY_ITEM_NUMBER_PER_DIRECTORY") == null) {
			properties.setProperty("REPOSITORY_ITEM_NUMBER_PER_DIRECTORY", "500");
		} else {
			properties.setProperty("REPOSITORY_ITEM_NUMBER_PER_DIRECTORY", getDefaultValue("REPOSITORY_ITEM_NUMBER_PER_DIRECTORY", "500"));
		}
		if (properties.getProperty("REPOSITORY_HISTORY_ITEM_VALID_DAYS") == null) {
			properties.setProperty("REPOSITORY_HISTORY_ITEM_VALID_DAYS", "30");
		} else {
			properties.setProperty("REPOSITORY_HISTORY_ITEM_VALID_DAYS", getDefaultValue("REPOSITORY_HISTORY_ITEM_VALID_DAYS", "30"));
		}

		if (properties.getProperty("REPOSITORY_QUERY_MAXBACKUPINDEX") == null) {
			properties.setProperty("REPOSITORY_QUERY_MAXBACKUPINDEX", "5");
		} else {
			properties.setProperty("REPOSITORY_QUERY_MAXBACKUPINDEX", getDefaultValue("REPOSITORY_QUERY_MAXBACKUPINDEX", "5"));
		}

		if (properties.getProperty("REPOSITORY_QUERY_MAXFILESIZE") == null) {
			properties.setProperty("REPOSITORY_QUERY_MAXFILESIZE", "10MB");
		}

		if (properties.getProperty("REPOSITORY_QUERY_IMMEDIATEFLUSH") == null) {
			properties.setProperty("REPOSITORY_QUERY_IMMEDIATEFLUSH", "true");
		} else {
			String tmpIsImmediateflush = properties.getProperty("REPOSITORY_QUERY_IMMEDIATEFLUSH", "true").trim();
			boolean isTrue = true;
			if(tmpIsImmediateflush.length() != 0){
				isTrue = tmpIsImmediateflush.equalsIgnoreCase("true") ? true : false;
			}
			properties.setProperty("REPOSITORY_QUERY_IMMEDIATEFLUSH", isTrue+"");
		}

		if (properties.getProperty("REPOSITORY_DB_ALIAS") == null) {
			properties.setProperty("REPOSITORY_DB_ALIAS", "");
		}

		/** 백업 플래그 none타입에서 사용 */
		if (properties.getProperty("REPOSITORY_NONE_BACKUP") == null) {
			properties.setProperty("REPOSITORY_NONE_BACKUP", "false");
		} else {
			String tmpIsBackUp = properties.getProperty("REPOSITORY_NONE_BACKUP", "false").trim();
			boolean isTrue = false;

			if(tmpIsBackUp.length() != 0){
				isTrue = tmpIsBackUp.equalsIgnoreCase("true") ? true : false;
			}
			properties.setProperty("REPOSITORY_NONE_BACKUP", isTrue+"");
		}

		/** 백업패스 */
		if (properties.getProperty("REPOSITORY_NONE_BACKUP_PATH") == null) {
			properties.setProperty("REPOSITORY_NONE_BACKUP_PATH", "");
		}

		/** 백업 아이템 카운팅 */
		if (properties.getProperty("REPOSITORY_NONE_BACKUP_ITEM_COUNT") == null) {
			properties.setProperty("REPOSITORY_NONE_BACKUP_ITEM_COUNT", "10");
		} else {
			properties.setProperty("REPOSITORY_NONE_BACKUP_ITEM_COUNT", getDefaultValue("REPOSITORY_NONE_BACKUP_ITEM_COUNT", "10"));
		}

		/** 백업 아이템  유효 시간 */
		if (properties.getProperty("REPOSITORY_NONE_BACKUP_ITEM_VALIDDAYS") == null) {
			properties.setProperty("REPOSITORY_NONE_BACKUP_ITEM_VALIDDAYS", "0");
		} else {
			properties.setProperty("REPOSITORY_NONE_BACKUP_ITEM_VALIDDAYS", getDefaultValue("REPOSITORY_NONE_BACKUP_ITEM_VALIDDAYS", "0"));
		}

		if (properties.getProperty("REPOSITORY_RDB_BUILTIN_GUEST_ACCESS") == null) {
			properties.setProperty("REPOSITORY_RDB_BUILTIN_GUEST_ACCESS", "true");
		} else {
            properties.setProperty("REPOSITORY_RDB_BUILTIN_GUEST_ACCESS", String.valueOf(OZRDBRepositoryAdapter.isRDBGuestAccess()));
		}

		if (properties.getProperty("OZ_EXTERNAL_LOGIN.Active") == null) {
			properties.setProperty("OZ_EXTERNAL_LOGIN.Active", "false");
			properties.setProperty("OZ_EXTERNAL_LOGIN.Class", "");
		} else {
            String tmpExternalLoginCheck = properties.getProperty("OZ_EXTERNAL_LOGIN.Active", "false").trim();
            boolean isTrue = false;

            if(tmpExternalLoginCheck.length() != 0){
                isTrue = tmpExternalLoginCheck.equalsIgnoreCase("true") ? true : false;
            }
            properties.setProperty("OZ_EXTERNAL_LOGIN.Active", isTrue+"");
		}

		if (properties.getProperty("OZ_EXTERNAL_LOGIN.Class") == null) {
			properties.setProperty("OZ_EXTERNAL_LOGIN.Class", "");
		}

		if (properties.getProperty("REPOSITORY_ITEM_CATEGORY_ACCESS_PERMISSIONS") == null) {
			properties.setProperty("REPOSITORY_ITEM_CATEGORY_ACCESS_PERMISSIONS", "true");
		} else {
			String tmpCategoryFlag = properties.getProperty("REPOSITORY_ITEM_CATEGORY_ACCESS_PERMISSIONS", "true").trim();
			boolean isTrue = true;

			if(tmpCategoryFlag.length() != 0){
				isTrue = tmpCategoryFlag.equalsIgnoreCase("true") ? true : false;
			}
			properties.setProperty("REPOSITORY_ITEM_CATEGORY_ACCESS_PERMISSIONS", isTrue+"");
		}

        /** 배포할 시 서버내부 디렉터리 패스 */
        if (properties.getProperty("REPOSITORY_DISTRIBUTE_PATH") == null) {
            properties.setProperty("REPOSITORY_DISTRIBUTE_PATH", "");
        }

		return properties;
	}

	/**
	 * 리포지토리 기본 설정 프로퍼티를 설정한다.
	 *
	 * @param properties 설정 프로퍼티
	 */
	public void setRepositoryProperties(SortProperties properties) {
		String booleanType = "REPOSITORY_DISTRIBUTE_PATH";
		String tmpCheck = properties.getProperty(booleanType, "");
        File tmpFile = new File(tmpCheck);
        if(!tmpFile.exists()){
            if (!tmpFile.mkdirs()) {
                properties.setProperty(booleanType, "");
            }
        }


		previousProperties = this.properties;
		this.properties = properties;
	}

	public String getDefaultValue(String property, String substitute) {
		String returnString = properties.getProperty(property, substitute);
		Integer tmpIntValue = null;

		try {
			returnString = Integer.parseInt(returnString)+"";
		} catch (Exception e) {
			returnString = substitute;
		}
		return returnString;
	}

	/** 일반 로거 */
    public static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".RepositoryAdapter");
    /** 고급 로거 */
    protected static final OZLog forceDebug = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + OZThreadLocal.FORCEDEBUG + "RepositoryAdapter");

    public static int SERVER_START_TIME = 0;

    public boolean enable_login_when_user_create= true;	//사용자 생성시 login이 가능하게 할 것인가?
    public boolean with_G   = true;						//상속 특성중에서 조직도에서 권한 상속 사용
    public boolean with_GIPG= true;
    public boolean with_C   = true;
    public boolean with_CIPC= true;
    public int min_passwd_length = 4;
    public int max_passwd_length = 16;

    /**
     * 리포지토리 권한 부여시의 특성을 설정한다.
     *
     * @param with_G 상속 특성중에서 조직도에서 권한 상속 사용 유무
     * @param with_GIPG
     * @param with_C 부모 카테코리  권한 상속 유무
     * @param with_CIPC 하위 카테고리 권한 상속 유무
     */
    public void setPermInheritRule(boolean with_G, boolean with_GIPG, boolean with_C, boolean with_CIPC) {
    	this.with_G	   = with_G;
    	this.with_GIPG = with_GIPG;
    	this.with_C	   = with_C;
    	this.with_CIPC = with_CIPC;
	}

    /**
     * 사용자 생성시 바로 로그인 할 수 있도록 설정한다.
     *
     * @param flag true, false
     */
    public void setLoginEnableWhenCreateUser(boolean flag){
    	this.enable_login_when_user_create=flag;
    }

    /**
     * 최소 패스워드 길이를 설정한다.
     *
     * @param mpl 패스워드 길이 값
     */
    public void setMinimumPasswordLength(int mpl){
    	this.min_passwd_length=mpl;
    }

	/**
     * 리포지토리 설정에 따른 리포지토리 클래스명 대입, 리포지토리 클래스를 인스턴스로 생성한다.
     *
     * @param properties 리포지토리의 기본 설정 프로퍼티
     * @throws OZRepositoryException 오류발생시 예외처리
	 */
	public void init(SortProperties properties) throws OZRepositoryException {
		cat.debug("Repository Manager init...");

    	this.properties = properties;

		String repositoryClass = properties.getProperty("REPOSITORY_CLASS");

		repositoryType = properties.getProperty("REPOSITORY_TYPE");

		if (OZNONE_TYPE.equalsIgnoreCase(repositoryType)) {
			//리포지토리 클래스가 지정되지 않은 경우 디폴트 클래스 채용
			if (repositoryClass == null || "".equals(repositoryClass)) {
				repositoryClass = DEFAULT_NONE_CLASS;
			}
		} else if (OZRDB_TYPE.equalsIgnoreCase(repositoryType)) {
			//리포지토리 클래스가 지정되지 않은 경우 디폴트 클래스 채용
			 if (repositoryClass == null || "".equals(repositoryClass)) {
				 repositoryClass = DEFAULT_RDB_CLASS;
			 }
		} else if (OZBUILTIN_TYPE.equalsIgnoreCase(repositoryType)) {
			//리포지토리 클래스가 지정되지 않은 경우 디폴트 클래스 채용
			 if (repositoryClass == null || "".equals(repositoryClass)) {
				 repositoryClass = DEFAULT_RDB_CLASS; //BUILTIN도 RDB Default를 따른다.
			 }
		} else if (OZHYBRID_TYPE.equalsIgnoreCase(repositoryType)) {
			//리포지토리 클래스가 지정되지 않은 경우 디폴트 클래스 채용
			 if (repositoryClass == null || "".equals(repositoryClass)) {
				 repositoryClass = DEFAULT_HYBRID_CLASS;
			 }
		} else if (OZUSER_TYPE.equalsIgnoreCase(repositoryType)) {
			//리포지토리 클래스가 지정되야 한다.
		} else {
			throw new OZRepositoryException("Repository type is unsupported :" + repositoryType);
		}

		// 리포지토리 클래스를 받았으면 클래스를 로딩한다.
		if (repositoryClass != null && !"".equals(repositoryClass)) {
			try {
				repository = (IOZRepository)Class.forName(repositoryClass).newInstance();
			} catch (Exception e) {
				cat.error("OZ Repository class loading error : " + e.getMessage(), e);
				throw new OZRepositoryException("OZ Repository class loading error : " + e.getMessage());
			}

            tempDirectory = PathProperties.getInstance().replaceOZHOME(properties.getProperty("REPOSITORY_TEMP_DIRECTORY", DEFAULT_REPOSITORY_TEMP_DIRECTORY));

            allowHttpGet = StringUtil2.toBoolean(properties.getProperty("REPOSITORY_ACCESS_BY_HTTP_GET"));

            httpGetCheckSession = StringUtil2.toBoolean(properties.getProperty("REPOSITORY_HTTP_GET_CHECK_SESSION"));

            distributePath = properties.getProperty("REPOSITORY_DISTRIBUTE_PATH", "");

            File tmpFile = new File(distributePath);
            if(!tmpFile.exists()){
	            if (!tmpFile.mkdirs()) {
	                String tmpMsg = "can not create Repository Distribute Path :" + distributePath;
	                cat.debug(tmpMsg);
                    distributePath = "";
	                properties.setProperty("REPOSITORY_DISTRIBUTE_PATH", distributePath);
	            } else {
                    tmpFile.delete();
                }
            }


        } else {
			cat.error("OZ Repository class name is null.");
			throw new OZRepositoryException("oz repository class name is null.");
		}
	}

	/**
	 * 생성된 리포지토리로부터 기능별 인터페이스와 ROOT_PATH 값을 받는다.
	 *
	 * @throws OZRepositoryException 에러발생시 예외처리
	 */
	public void setClassName() throws OZRepositoryException {
		if (repository == null) {
			throw new OZRepositoryException(10611001, "Not supported.");
		}

		authGroupCategory = repository.getRepositoryAuthGroupCategory();
		authGroupItem = repository.getRepositoryAuthGroupItem();
		authUserCategory = repository.getRepositoryAuthUserCategory();
		authUserItem = repository.getRepositoryAuthUserItem();
		repositoryCategory = repository.getRepositoryCategory();
		repositoryItem = repository.getRepositoryItem();
		repositoryItemHistory = repository.getRepositoryItemHistory();
		repositoryGroup = repository.getRepositoryGroup();
		repositoryUser = repository.getRepositoryUser();
		repositoryMultiLoginUser = repository.getRepositoryMultiLoginUser();

		if (repository instanceof OZLocalRepositoryAdapter) {
			OZLocalRepositoryAdapter tempAdapter = (OZLocalRepositoryAdapter)repository;
			ROOT_PATH = tempAdapter.ROOT_PATH;
		} else if (repository instanceof OZRDBRepositoryAdapter) {
			OZRDBRepositoryAdapter tempAdapter = (OZRDBRepositoryAdapter)repository;
			ROOT_PATH = tempAdapter.ROOT_PATH;
		}

		repositoryExternalLogin = repository.getRepositoryExternalLogin();

		return;
	}

	/**
	 * 설정된 리포지토리 클래스 인스턴스를 반환한다.
	 *
	 * @return IOZRepository 리포지토리
	 * @throws OZRepositoryException 에러발생시 예외처리
	 */
	public IOZRepository getOZRepository() throws OZRepositoryException {
		if (repository == null) {
			throw new OZRepositoryException(10611001, "Not supported.");
		}

		return repository;
	}

	/**
	 * 그룹 전용 카테고리 접근권한 정보 조회 클래스 인스턴스를 반환한다.
	 *
	 * @return IOZRepositoryAuthGroupCategory 그룹 카테고리 접근 권한 클래스 인스턴트
	 * @throws OZRepositoryException 에러 발생시 예외처리
	 */
	public IOZRepositoryAuthGroupCategory getOZRepositoryAuthGroupCategory() throws OZRepositoryException {
		if (authGroupCategory == null) {
			throw new OZRepositoryException(10611001, "Not supported.");
		}

		return authGroupCategory;
	}

	/**
	 * 그룹 전용 아이템 접근권한 정보 조회 클래스 인스턴스를 반환한다.
	 *
	 * @return IOZRepositoryAuthGroupItem 그룹 아이템 접근 권한 클래스 인스턴트
	 * @throws OZRepositoryException 에러 발생시 예외처리
	 */
	public IOZRepositoryAuthGroupItem getOZRepositoryAuthGroupItem() throws OZRepositoryException {
		if (authGroupItem == null) {
			throw new OZRepositoryException(10611001, "Not supported.");
		}

		return authGroupItem;
	}

	/**
	 * 사용자 전용 카테고리 접근권한 정보 조회 클래스 인스턴스를 반환한다.
	 *
	 * @return IOZRepositoryAuthUserCategory 사용자 카테고리 접근 권한 클래스 인스턴트
	 * @throws OZRepositoryException 에러 발생시 예외처리
	 */
	public IOZRepositoryAuthUserCategory getOZRepositoryAuthUserCategory() throws OZRepositoryException {
		if (authUserCategory == null) {
			throw new OZRepositoryException(10611001, "Not supported.");
		}

		return authUserCategory;
	}

	/**
	 * 사용자 전용 아이템 접근권한 정보 조회 클래스 인스턴스를 반환한다.
	 *
	 * @return IOZRepositoryAuthUserItem 사용자 아이템 접근 권한 클래스 인스턴트
	 * @throws OZRepositoryException 에러 발생시 예외처리
	 */
	public IOZRepositoryAuthUserItem getOZRepositoryAuthUserItem() throws OZRepositoryException {
		if (authUserItem == null) {
			throw new OZRepositoryException(10611001, "Not supported.");
		}

		return authUserItem;
	}

	/**
	 * 카테고리 조회 클래스 인스턴스를 반환한다.
	 *
	 * @return IOZRepositoryCategory 카테고리 클래스 인스턴트
	 * @throws OZRepositoryException 에러 발생시 예외처리
	 */
	public IOZRepositoryCategory getOZRepositoryCategory() throws OZRepositoryException {
		if (repositoryCategory == null) {
			throw new OZRepositoryException(10611001, "Not supported.");
		}

		return repositoryCategory;
	}

	/**
	 * 카테고리내의 아이템 조회 클래스 인스턴스를 반환한다.
	 *
	 * @return IOZRepositoryItem 아이템 클래스 인스턴트
	 * @throws OZRepositoryException 에러 발생시 예외처리
	 */
	public IOZRepositoryItem getOZRepositoryItem() throws OZRepositoryException {
		if (repositoryItem == null) {
			throw new OZRepositoryException(10611001, "Not supported.");
		}

		return repositoryItem;
	}

	/**
	 * 카테고리내의 아이템의 히스토리 정보 및 조회 클래스 인스턴스를 반환한다.
	 *
	 * @return IOZRepositoryItemHistory 히스토리 클래스 인스턴트
	 * @throws OZRepositoryException 에러 발생시 예외처리
	 */
	public IOZRepositoryItemHistory getOZRepositoryItemHistory() throws OZRepositoryException {
		if (repositoryItemHistory == null) {
			throw new OZRepositoryException(10611001, "Not supported.");
		}

		return repositoryItemHistory;
	}

	/**
	 * 그룹정보 조회 클래스 인스턴스를 반환한다.
	 *
	 * @return IOZRepositoryGroup 그룹정보 클래스 인스턴트
	 * @throws OZRepositoryException 에러 발생시 예외처리
	 */
	public IOZRepositoryGroup getOZRepositoryGroup() throws OZRepositoryException {
		if (repositoryGroup == null) {
			throw new OZRepositoryException(10611001, "Not supported.");
		}

		return repositoryGroup;
	}

	/**
	 * 사용자 관리 클래스 인스턴스를 반환한다.
	 *
	 * @return IOZRepositoryUser 사용자 관리 클래스 인스턴트
	 * @throws OZRepositoryException 에러 발생시 예외처리
	 */
	public IOZRepositoryUser getOZRepositoryUser() throws OZRepositoryException {
		if (repositoryUser == null) {
			throw new OZRepositoryException(10611001, "Not supported.");
		}

		return repositoryUser;
	}

	/**
	 * 사용자 다중로그인 관리 클래스 인스턴스를 반환한다.
	 *
	 * @return IOZRepositoryMultiLoginUser 사용자 다중로그인 관리 클래스 인스턴트
	 * @throws OZRepositoryException 에러 발생시 예외처리
	 */
	public IOZRepositoryMultiLoginUser getOZRepositoryMultiLoginUser() throws OZRepositoryException {
		if (repositoryMultiLoginUser == null) {
			throw new OZRepositoryException(10611001, "Not supported.");
		}

		return repositoryMultiLoginUser;
	}

	/**
	 * 외부 시스템 사용자 인증 클래스 인스턴스를 반환한다.
	 *
	 * @return ExternalLogin 외부 시스템 사용자 인증 클래스 인스턴트
	 * @throws OZRepositoryException 에러 발생시 예외처리
	 */
    public ExternalLogin getOZRepositoryExternalLogin () throws OZRepositoryException {
        if (repositoryExternalLogin == null) {
            throw new OZRepositoryException(10611001, "Not supported.");
        }

        return repositoryExternalLogin;
    }

	/**
	 * 외부 시스템 사용자 인증 클래스 인스턴스를 null 검사 없이 반환한다.
	 *
	 * @return ExternalLogin 외부 시스템 사용자 인증 클래스 인스턴트
     * @throws OZRepositoryException 정보 반환시 예외발생
     */
	public ExternalLogin getOZRepositoryExternalLoginEx () throws OZRepositoryException {

		return repositoryExternalLogin;
	}

    /**
     * 각 아이템의 등록 수행
     *
     * @param user 사용자객체
     * @param itemID[] 아이템아이디 배열
     * @param categoryID[] 카테고리아이디 배열
     * @param owner[] 소유권자 배열
     * @param items[] 아이템 리스트
     * @param comment 코멘트
     * @param errorCodes 등록시 에러 코드
     * @param errorMessages 등록시 에러 메시지
     * @return String[] 처리된 아이템의 아이디 배열
     * @throws OZRepositoryException 리포지토리 예외 발생시 처리
     */
    public String[] createItems(Object user, String itemID[], String categoryID[], String owner[], InputStream items[], String comment, int[] errorCodes, String[] errorMessages) throws OZRepositoryException {
        if (null != repositoryCategory) {
            return repositoryCategory.createItemInCategory(user, itemID, categoryID, owner, items, comment, errorCodes, errorMessages);
        } else if (null != repositoryItem) {
            return repositoryItem.createItem(user, itemID, categoryID, items, comment, errorCodes, errorMessages);
        }

        throw new OZRepositoryException("There's no implementation for item creation. ");
    }

    /**
     * 요청된 아이템의 스트림을 반환한다.
     *
     * @param itemID 요청 아이템 아이디
     * @return InputStream 스트림 정보
     * @throws OZRepositoryException 리포지토리 예외 발생시 예외처리
     */
	public InputStream getItem(String itemID) throws OZRepositoryException {
		itemID = PathNormalizer.normalize(itemID);

		int[] errorCodes = new int[1];
		String[] errorMessages = new String[1];
		InputStream[] result = null;

		if (getRepositoryType().equalsIgnoreCase(OZHYBRID_TYPE) || getRepositoryType().equalsIgnoreCase(OZRDB_TYPE) || getRepositoryType().equalsIgnoreCase(OZBUILTIN_TYPE)) {
			result = ((RDBRepositoryItem)repositoryItem).getItemStreams(new String[]{itemID}, errorCodes, errorMessages, 0L);
		} else {
			result = repositoryItem.getItems(null, new String[]{itemID}, errorCodes, errorMessages);
		}

		if (null == result[0]) {
			String errStr = "Failed to get item : [" + itemID + "] " + errorMessages[0];
			int idx = errorMessages[0].indexOf("//");
			if (idx > 0) {
				String errItemId = errorMessages[0].substring(0, idx);
				cat.error("Failed to get item : [" + itemID + "] " + errorMessages[0].substring(idx+2));
			} else {
				cat.error(errorMessages[0]);
			}
			throw new OZRepositoryException(errorCodes[0], errStr);
		}

		return result[0];
	}

  /**
   * 요청된 아이템의 스트림을 반환한다.
   *
   * @param user 유저정보
   * @param itemID 요청 아이템 아이디
   * @param accessType 접근 타입
   * @return InputStream 스트림 정보
   * @throws OZRepositoryException 리포지토리 예외 발생시 예외처리
   */
	public InputStream getItem(Object user, String itemID, int accessType) throws OZRepositoryException {
		return getItem(user, itemID, 0L, accessType);
	}

  /**
   * 요청된 아이템의 스트림을 반환한다.
   *
   * @param user 유저정보
   * @param itemID 요청 아이템 아이디
   * @param historyTime 히스토리정보
   * @param accessType 접근 타입
   * @return InputStream 스트림 정보
   * @throws OZRepositoryException 리포지토리 예외 발생시 예외처리
   */
	public InputStream getItem(Object user, String itemID, long historyTime, int accessType) throws OZRepositoryException {
		itemID = PathNormalizer.normalize(itemID);

		int[] errorCodes = new int[1];
		String[] errorMessages = new String[1];
		InputStream[] result = null;

		if (getRepositoryType().equalsIgnoreCase(OZHYBRID_TYPE)) {
			result = ((RDBRepositoryItem)repositoryItem).getItemStreamsByAccess(user, new String[]{itemID}, errorCodes, errorMessages, historyTime, accessType);
		}

		if (getRepositoryType().equalsIgnoreCase(OZHYBRID_TYPE)) {
			result = ((RDBRepositoryItem)repositoryItem).getItemStreamsByAccess(user, new String[]{itemID}, errorCodes, errorMessages, historyTime, accessType);
		} else if (repositoryItem instanceof OZRepositoryItem) {
			result = ((OZRepositoryItem)repositoryItem).getItems(user, new String[]{itemID}, errorCodes, errorMessages, historyTime);
		} else {
			result = repositoryItem.getItems(user, new String[]{itemID}, errorCodes, errorMessages);
		}

		if (null == result[0]) {
			String errStr = "Failed to get item : [" + itemID + "] " + errorMessages[0];
			int idx = errorMessages[0].indexOf("//");
			if (idx > 0) {
				String errItemId = errorMessages[0].substring(0, idx);
				error("Failed to get item : [" + itemID + "] " + errorMessages[0].substring(idx+2));
			} else {
				error(errorMessages[0]);
			}
			throw new OZRepositoryException(errorCodes[0], errStr);
		}

		return result[0];
	}

	/**
	 * 전달된 아이템 아이디에 해당하는 아이템 정보를 반환한다.
	 *
     * @param user 사용자객체
	 * @param items 아이템 아이디들
	 * @return IOZItemInfo[] 요청한 아이템의 정보 클래스 배열
	 * @throws OZRepositoryException 리포지토리 예외 발생시 예외처리
	 */
	public IOZItemInfo[] getItemInfos(Object user, String[] items) throws OZRepositoryException {
		IOZItemInfo[] infos = new IOZItemInfo[items.length];

		for (int i=0; i<items.length; i++) {
			infos[i] = repositoryItem.getItemInfo(user, items[i]);
		}
		return infos;
	}

	/**
	 * 요청한 아이템들의 스트림 정보를 반환한다.
	 *
     * @param user 사용자객체
	 * @param itemID 요청 아이템의 아이디
	 * @param compressFlags[] 압축된 스트림 요청 여부
  	 * @param returnObjStream[] Odi object 스트림 요청 여부
	 * @param lastSyncTimes[] 동기화 시간 배열
	 * @param errorCodes 요청시 에러 코드값
	 * @param errorMessages 요청시 에러 메세지
	 * @param accessType 접근 타입
	 * @return InputStream[] 스트림
	 * @throws OZRepositoryException 리포지토리 예외 발생시 예외처리
	 */
	public InputStream[] getItems(Object user, String[] itemID, boolean[] compressFlags, boolean[] returnObjStream, long[] lastSyncTimes,
			int[] errorCodes, String[] errorMessages, int accessType) throws OZRepositoryException {
		return getItems(user, itemID, compressFlags, returnObjStream, lastSyncTimes, errorCodes, errorMessages, 0L, accessType);
	}

	/**
	 * 요청한 아이템들의 스트림 정보를 반환한다.
	 *
     * @param user 사용자객체
	 * @param itemID 요청 아이템의 아이디
	 * @param compressFlags 압축된 스트림 요청 여부
	 * @param returnObjStream Odi object 스트림 요청 여부
	 * @param lastSyncTimes 동기화 시간 배열
	 * @param errorCodes 요청시 에러 코드값
	 * @param errorMessages 요청시 에러 메세지
	 * @param historyTime 히스토리 조회 시점
	 * @param accessType 접근 타입
	 * @return InputStream[] 스트림
	 * @throws OZRepositoryException 리포지토리 예외 발생시 예외처리
	 */
	public InputStream[] getItems(Object user, String[] itemID, boolean[] compressFlags, boolean[] returnObjStream, long[] lastSyncTimes,
		int[] errorCodes, String[] errorMessages, long historyTime, int accessType) throws OZRepositoryException {

		InputStream resultStream[];
		long compareFileModifiedTime[];

		if (null == lastSyncTimes) {
			lastSyncTimes = new long[itemID.length];
		}

		/** 히스토리가 없는 리포지토리에서는 히스토리 조회 불가 */
		if (null == repositoryItemHistory && 0 < historyTime) {
			throw new OZRepositoryException(10611001, "Not supported.");
		}

		int itemSize = itemID.length;

		compareFileModifiedTime = new long[lastSyncTimes.length];
		System.arraycopy(lastSyncTimes,0,compareFileModifiedTime,0,lastSyncTimes.length);

		IOZItemInfo[] infoList = new IOZItemInfo[itemSize];

		// request한 item에 대하여 캐시가 유효한지 검사한다.
		validateCache(user, itemID, compressFlags, returnObjStream, lastSyncTimes, infoList, historyTime, accessType);

		resultStream = null;
		if (getRepositoryType().equalsIgnoreCase(OZHYBRID_TYPE)) {
			resultStream = ((RDBRepositoryItem)repositoryItem).getItemsByAccess(user, itemID, returnObjStream, lastSyncTimes, errorCodes, errorMessages, historyTime, accessType);
		} else if (repositoryItem instanceof OZRepositoryItem) {
			resultStream = ((OZRepositoryItem)repositoryItem).getItems(user, itemID, returnObjStream, lastSyncTimes, errorCodes, errorMessages, historyTime);
		} else {
			resultStream = repositoryItem.getItems(user, itemID, returnObjStream, lastSyncTimes, errorCodes, errorMessages);
		}
		for (int i=0; i<itemSize; i++) {
			if (null == errorMessages[i]) {
				if(returnObjStream[i]) {
					//Obj스트림으로 전달되는 경우
					resultStream[i] = getCachedObjStream(user, infoList, compressFlags[i], resultStream[i], compareFileModifiedTime, lastSyncTimes, i, false);
				} else if (compressFlags[i]) {
					//압축된 아이템 스트림으로 전달되는 경우
					resultStream[i] = getCachedItemStream(infoList, resultStream[i], compareFileModifiedTime, lastSyncTimes, i);
				}
			}
		}
		return resultStream;
	}


	/**
	 * 요청 아이템들의 로컬 캐시 파일이 유효한지 검사하고, 유효하지 않으면 동기화 시간을 0으로 설정한다.
	 *
     * @param user 사용자객체
     * @param itemID 리소스 아이템 아이디
	 * @param compressFlags 압축된 스트림 요청 여부
	 * @param returnObjStream Odi object 스트림 요청 여부
	 * @param lastSyncTimes 동기화 시간 배열
	 * @param infoList 아이템의 정보클래스
	 * @param historyTime 히스토리 조회 시점
	 * @param accessType 접근 타입
	 * @throws OZRepositoryException 리포지토리 예외 발생시 예외처리
	 */
	private void validateCache(Object user, String[] itemID, boolean[] compressFlags, boolean[] returnObjStream, long[] lastSyncTimes, IOZItemInfo[] infoList, long historyTime, int accessType) throws OZRepositoryException {

		int itemSize = itemID.length;
		for (int i=0; i<itemSize; i++) {
			if (returnObjStream[i]) {
				if (getRepositoryType().equalsIgnoreCase(OZHYBRID_TYPE)) {
					infoList[i] = ((RDBRepositoryItem)repositoryItem).getItemInfoByAccess(user, itemID[i], accessType);
				} else {
					infoList[i] = repositoryItem.getItemInfo(user, itemID[i]);
				}

				/** 특정 시점의 정보 반환을 위한 정보 설정 */
				if (0 < historyTime && repositoryItemHistory instanceof OZRepositoryItemHistory) {
					((OZRepositoryItemHistory)repositoryItemHistory).setUpdateTime(user, itemID[i], infoList[i], historyTime);
				}

				String odi_obj_stream_file = FilePathUtil.join(tempDirectory, infoList[i].getItemID() + ".obj_stream" + ".zip");

				if (null != infoList[i]) {
					debug("obj stream itemID : " + infoList[i].getItemID());
				}

				if (OZServer.isBareStandAlone || 0 < historyTime) { // BareStandAlone에서는 캐시를 사용하지 않는다.
					File discardFile = new File(odi_obj_stream_file);
					discardFile.delete();
				}

				if (!(new File(odi_obj_stream_file)).exists()) {
					lastSyncTimes[i] = 0;
				} else {
					long compareFileModifiedTime = (new File(odi_obj_stream_file)).lastModified();
					long compareRepositoryUpdateTime = infoList[i].getUpdateTime();
					boolean needValidate = false;
					// 두 시간이 같지 않다면 다시 생성해야 한다.
					if( compareRepositoryUpdateTime != compareFileModifiedTime || 0 < historyTime ) {
						needValidate = true;
					} else {
						// 참조하는 아이템의 ID정보를 가져온다.
						String[] externalItemID = getIncludedInfo(infoList[i].getItemID());
						if(null == externalItemID) {
							externalItemID = getIncludeInfoFromObjstream(infoList[i].getItemID(), ZipUtil.unzipFile(odi_obj_stream_file));
							putIncludedInfo(infoList[i].getItemID(), externalItemID);
						}
						for (int m=0; m<externalItemID.length; m++) {
							IOZItemInfo ldiInfo = repositoryItem.getItemInfo(user, externalItemID[m]);

							String external_odi_obj_stream_file = FilePathUtil.join(tempDirectory, ldiInfo.getItemID() + ".obj_stream" + ".zip");
							File externalFile = new File(external_odi_obj_stream_file);
							boolean needRefresh = false;

							if (externalFile.exists()) {
								long compareItemFileModifiedTime = externalFile.lastModified();
								long compareItemUpdateTime = ldiInfo.getUpdateTime();
								if( compareItemUpdateTime != compareItemFileModifiedTime || 0 < historyTime ) {
									debug("Included odi was modified; " + externalItemID[m]);
									needRefresh = true;
								}
							} else {
								needRefresh = true;
							}
							if(needRefresh) {
								int[] errorCodes = new int[1];
								String[] errorMessages = new String[1];
								String[] subItems = new String[] {externalItemID[m]};
								boolean[] objFlag = new boolean[] {true};
								boolean[] compressFlag = new boolean[] {true};
								long[] subLastSyncTimes = new long[] {0L}; // 강제로 동기화 처리를 위해 0
								InputStream[] resultInputStreams = getItems(user, subItems, compressFlag, objFlag, subLastSyncTimes, errorCodes, errorMessages, historyTime, accessType);
								// 로컬 캐시 생성만을 위해 호출하였으므로 바로 닫는다.
								for (int z=0; z<resultInputStreams.length; z++) {
									try {
										resultInputStreams[z].close();
									} catch (IOException ex) {}
								}
								needValidate = true;
								File discardFile = new File(odi_obj_stream_file);
								if (discardFile.exists()) {
									discardFile.delete();
								}
							}
						}
					}
					if(needValidate) {
						lastSyncTimes[i] = 0;
					} else {
						if (0 == lastSyncTimes[i]) lastSyncTimes[i] = (compareFileModifiedTime / 1000) * 1000;
					}
					if( !needValidate ) {
						debug("Cached obj stream is valid; " + infoList[i].getItemID());
					}
				}
			} else if (compressFlags[i]) {
				if (itemID[i].endsWith(".zip")) {
					compressFlags[i] = false;
				} else {
					try {
						if (getRepositoryType().equalsIgnoreCase(OZHYBRID_TYPE)) {
							infoList[i] = ((RDBRepositoryItem)repositoryItem).getItemInfoByAccess(user, itemID[i], accessType);
						} else {
							infoList[i] = repositoryItem.getItemInfo(user, itemID[i]);
						}

                        /** 특정 시점의 정보 반환을 위한 정보 설정 */
                        if (0 < historyTime && repositoryItemHistory instanceof OZRepositoryItemHistory) {
                        	((OZRepositoryItemHistory)repositoryItemHistory).setUpdateTime(user, itemID[i], infoList[i], historyTime);
                        }
					} catch (Exception ex) {
						lastSyncTimes[i] = 0;
						continue;
					}

					if (null != infoList[i]) {
						debug("compress itemID : " + infoList[i].getItemID());
					}

					String czoFilePath = FilePathUtil.join(tempDirectory, infoList[i].getItemID() + ".czo");
					File czoFile = new File(czoFilePath);

					if (OZServer.isBareStandAlone || 0 < historyTime) { // BareStandAlone에서는 캐시를 사용하지 않는다.
						if (czoFile.exists()) {
							czoFile.delete();
						}

						lastSyncTimes[i] = 0;
					} else if (czoFile.exists()) {
						long lastModifiedTime = czoFile.lastModified();
						long repositoryItemUpdateTime = infoList[i].getUpdateTime();

						if (repositoryItemUpdateTime != lastModifiedTime) {
							lastSyncTimes[i] = 0;
						} else {
							if (0 == lastSyncTimes[i]) {
								lastSyncTimes[i] = (lastModifiedTime / 1000) * 1000;
							}
						}
					} else {
						lastSyncTimes[i] = 0;
					}
				} // if (itemId[i].endWith(".zip")
			} // if (compressFlag[i])
		} // for
	}

	/**
	 * 의존요소를 가진 Odi object stream을 생성한다.
	 *
     * @param user 사용자객체
	 * @param info odi아이템의 정보
	 * @param itemStream odi 아이템의 스트림
	 * @param withAttr 데이터셋 속성 포함 여부
 	 * @return InputStream 스트림정보
 	 * @throws OZRepositoryException 리포지토리 예외 발생시 예외처리
 	 */
	private InputStream buildObjStream(Object user, IOZItemInfo info, InputStream itemStream, boolean withAttr) throws OZRepositoryException {
		long noSyncTime = 0L;
		return getCachedObjStream(user, new IOZItemInfo[] {info}, true, itemStream, new long[] {noSyncTime}, new long[] {noSyncTime}, 0, withAttr);
	}

	/**
	 * file 시스템에 object stream 캐시를 생성하고 스트림을 반환한다.
	 *
     * @param user 사용자객체
	 * @param infoList odi아이템의 정보배열
	 * @param compress 압축여부
	 * @param itemStream 스트림
	 * @param compareFileModifiedTime[] 파일수정시간
	 * @param lastSyncTimes[] 동기화 시간
	 * @param index 현재컨트롤중인 아이템의 인덱스
	 * @param withAttr 데이터셋 속성 포함 여부
	 * @return InputStream 스트림
	 * @throws OZRepositoryException 리포지토리 예외 발생시 예외처리
	 */
	private InputStream getCachedObjStream(Object user, IOZItemInfo[] infoList, boolean compress, InputStream itemStream, long[] compareFileModifiedTime, long[] lastSyncTimes, int index, boolean withAttr) throws OZRepositoryException {
		String objstreamFilePath = FilePathUtil.join(tempDirectory, infoList[index].getItemID() + ".obj_stream" + ".zip");

		// 같은 경로에 대한 스레드 동기화
		Object pathLock = acquireLock(objstreamFilePath);

		synchronized (pathLock) {
			try {
				if (null != itemStream) {
					// 캐시에 일단 넣어야 하는지 검사
					boolean needCaching = false;
					File objstreamFile = new File(objstreamFilePath);
					if (objstreamFile.exists()) {
						long lastModifiedTime = objstreamFile.lastModified();
						long repositoryItemUpdateTime = infoList[index].getUpdateTime();

						if (lastModifiedTime != repositoryItemUpdateTime || OZServer.isBareStandAlone) {
							needCaching = true;
						}
					} else {
						needCaching = true;
					}
					if (needCaching) {
						debug("Rebuilding obj stream; " + infoList[index].getItemID());
						try {
							byte[] objStreamData = createObjstream(user, itemStream, infoList[index].getItemID(), withAttr);
							ByteArrayInputStream objStream = new ByteArrayInputStream(objStreamData);

							try {
								(new File(FilePathUtil.getParent(objstreamFilePath))).mkdirs();
								ZipUtil.zipToFile(objStream, objstreamFilePath,
										infoList[index].getItemName() + ".obj_stream" + ".zip",
										true, infoList[index].getUpdateTime());
							} catch (Exception ex) {
								if (OZServer.isBareStandAlone) {
									objStream.reset();
									if (compress) {
										return ZipUtil.zip(objStream, infoList[index].getItemName() + ".obj_stream" + ".zip");
									} else {
										return objStream;
									}
								} else {
									throw ex;
								}
							}
							debug("New objstream file was created");
							objStream = null;
						} catch (Exception ex) {
							String errText = "Fail to create obj stream: " + infoList[index].getItemID();
							error(errText, ex);
							throw new OZRepositoryException(errText + " " + ex.getMessage());
						} finally {
							if (null != itemStream) {
								try {
									itemStream.close();
								} catch (Exception ex) {}
							}
						}
					}
				}

				long lastModifiedTime = RelativePathResolver.getModifiedTimeSeconds(new File(objstreamFilePath));
				if (lastModifiedTime == compareFileModifiedTime[index] && 0 != compareFileModifiedTime[index]) {
					lastSyncTimes[index] = 0;
					debug("Cached objstream file is valid; " + infoList[index].getItemID());
					return null;
				} else {
					lastSyncTimes[index] = lastModifiedTime;
					try {
						return (compress) ?
								new BufferedInputStream(new ByteArrayInputStream(StreamUtil.readFully(new FileInputStream(objstreamFilePath)))) :
									new BufferedInputStream(ZipUtil.unzip(new FileInputStream(objstreamFilePath)));
					} catch (Exception ex) {
						error(ex.getMessage(), ex);
						throw new OZRepositoryException(ex.getMessage());
					}
				}
			} finally { // try
				releaseLock(objstreamFilePath);
			}
		}
	}

	/** 경로별 잠금 객체와 사용 카운트 */
	private Hashtable lockCounts = new Hashtable();

	/** 경로에 대한 잠금 객체를 얻고 사용 카운트를 증가시킨다. */
	private Object acquireLock(String path) {
		synchronized (lockCounts) {
			if (lockCounts.containsKey(path)) {
				Point p = (Point)lockCounts.get(path);
				p.x++;
				return p;
			} else {
				Point p = new Point(0, 0);
				lockCounts.put(path, p);
				return p;
			}
		}
	}

	/** 경로에 대한 사용 카운트를 줄이고, 더 이상 사용되지 않으면 제거한다. */
	private void releaseLock(String path) {
		synchronized (lockCounts) {
			if (lockCounts.containsKey(path)) {
				Point p = (Point)lockCounts.get(path);
				if (p.x < 1) {
					lockCounts.remove(path);
					return;
				}
				p.x--;
			}
		}
	}

	/**
	 *
	 * 압축된 아이템 캐시를 설정하고 스트림을 반환한다.
	 *
     * @param infoList 아이템정보
	 * @param itemStream 스트림
	 * @param compareFileModifiedTime[] 파일수정시간
	 * @param lastSyncTimes[] 동기화 시간
	 * @param index 현재컨트롤중인 아이템의 인덱스
	 * @return InputStream 스트림
	 */
	private InputStream getCachedItemStream(IOZItemInfo[] infoList, InputStream itemStream, long[] compareFileModifiedTime, long[] lastSyncTimes, int index) {
		String czoFilePath = FilePathUtil.join(tempDirectory, infoList[index].getItemID() + ".czo");

		// 같은 경로에 대한 스레드 동기화
		Object pathLock = acquireLock(czoFilePath);
		synchronized (pathLock) {
			try {
				if (null != itemStream) {
					try {
						File czoFile = new File(czoFilePath);
						if (czoFile.exists()) {
							// 캐시 파일의 시간이 아이템의 갱신 시간과 다르면 업데이트
							if (czoFile.lastModified() != infoList[index].getUpdateTime()) {
								debug("Rebuilding obj stream; " + infoList[index].getItemID());
								ZipUtil.zipToFile(itemStream, czoFilePath,
										infoList[index].getItemName(), true, infoList[index].getUpdateTime());
							} else {
								if (null != itemStream) {
									itemStream.close();
								}
							}
						} else { // 캐시 파일이 없을 경우
							debug("Rebuilding obj stream; " + infoList[index].getItemID());
							ZipUtil.zipToFile(itemStream, czoFilePath,
									infoList[index].getItemName(), true, infoList[index].getUpdateTime());
						}

						lastSyncTimes[index] = RelativePathResolver.getModifiedTimeSeconds(new File(czoFilePath));
						itemStream = new BufferedInputStream(new ByteArrayInputStream(StreamUtil.readFully(new FileInputStream(czoFilePath))));
						return itemStream;
					} catch (Exception ex) {
						error(ex.getMessage(), ex);
						return null;
					}
				}

				long lastModifiedTime = 0;

				try {
					lastModifiedTime = RelativePathResolver.getModifiedTimeSeconds(new File(czoFilePath));
				} catch (OZRepositoryException ex) {
					error(ex.getMessage() + ":" + czoFilePath, ex);
					return null;
				}

				if (lastModifiedTime == compareFileModifiedTime[index] && 0 != compareFileModifiedTime[index]) {
					lastSyncTimes[index] = 0;
					debug("Cached item file is valid; " + infoList[index].getItemID());
					return null;
				} else {
					try {
						lastSyncTimes[index] = lastModifiedTime;
						itemStream = new BufferedInputStream(new ByteArrayInputStream(StreamUtil.readFully(new FileInputStream(czoFilePath))));
						return itemStream;
					} catch (Exception ex) {
						error(ex.getMessage(), ex);
						return null;
					}
				}
			} finally {
				releaseLock(czoFilePath);
			}
		}
	}

	/** 아이템별 참조(Include) 아이템 정보 */
	private Hashtable includedInfoCache = new Hashtable();

	protected void putIncludedInfo(String itemId, String[] property) {
		if(property==null || property.length==0) return;
		includedInfoCache.put(itemId, property);
	}

	protected String[] getIncludedInfo(String itemId) {
		if( includedInfoCache.containsKey(itemId) ) {
			return (String[])includedInfoCache.get(itemId);
		} else {
			return null;
		}
	}

	/** object stream에서 참조(Include) 아이템 아이디를 읽는다. */
	protected final String[] getIncludeInfoFromObjstream(String itemID, InputStream is) throws OZRepositoryException {
		try {
			OZDataInputStream stream = new OZDataInputStream(is);
			OZAttributeList attr = new OZAttributeList();
			String[] externalItemID = null;

			// 서버 버전 정보를 읽는 형태
			stream.readBoolean();
			stream.readInt();
			//ParameterSet...
			attr.read(stream);
			// Store 정보를 처리하는 부분
			int storeSize = stream.readInt();
			for (int i = 0; i < storeSize; i++) {
				stream.readInt();
				attr.read(stream);
			}
			// Includeset정보를 처리하는 부분-시작
			stream.readInt();
			attr.read(stream);
			OZAttributeList[] ozAttr;
			OZIncludeField[] ozInclude;
			int ip = stream.readInt();

			ozAttr = new OZAttributeList[ip];
			ozInclude = new OZIncludeField[ip];
			externalItemID = new String[ip];
			for (int i = 0; i < ip; i++) {
				ozAttr[i] = new OZAttributeList();
				stream.readInt();
				ozAttr[i].read(stream);
				ozInclude[i] = new OZIncludeField();
				ozInclude[i].setAttr(ozAttr[i]);
				externalItemID[i] = ozInclude[i].getOZURL();
				externalItemID[i] = externalItemID[i].substring(6);
				if (!externalItemID[i].startsWith("/")) {
					externalItemID[i] = "/" + externalItemID[i];
				}
			}
			// Include정보를 처리하는 부분-끝
			stream.close();
			is.close();

			putIncludedInfo(itemID, externalItemID);

			if(externalItemID!=null && externalItemID.length>0) {
				cat.debug("Include ODI information has inserted [" + itemID + "=" + joinWithComma(externalItemID) + "] through obj_stream file");
			}

			return externalItemID;
		} catch (Exception ex) {
			String errText = "Failed to get ODI object stream; " + ex.getMessage();
			throw new OZRepositoryException(errText);
		}
	}

	/** Odi의 object stream을 만드는 함수 */
	public byte[] createObjstream(Object user, InputStream is, String itemId, boolean withAttr) throws OZRepositoryException {

		OZDataModule datamodule = null;
		MemoryOutputStream baos = null;
		OZDataOutputStream objstream = null;

		try {
			datamodule = DataModuleLoaderFactory.getLoader(user).getDataModule(is, true);
			baos = new MemoryOutputStream();

			objstream = new OZDataOutputStream(baos);
			// 서버 버전 정보를 쓰는 헤더 부분
			objstream.writeBoolean(true);
			objstream.writeInt(400);

			//ParameterSet...
			writeAttributeList(objstream, datamodule.getParameterSet().getAttr());
			writeDataSetFields(objstream, datamodule.getParameterSet());

			// Includeset정보를 처리하는 부분
			objstream.writeInt(208);
			OZIncludeSet ozIncludeSet = datamodule.getIncludeSet();
			if (ozIncludeSet != null) {
				writeAttributeList(objstream, ozIncludeSet.getAttr());
			} else {
				writeAttributeList(objstream, (AttributeList)null);
			}
			writeIncludeSetFields(objstream, ozIncludeSet, itemId);

			Vector stores = datamodule.getDataStores();
			Vector sets = datamodule.getDataSets();

			objstream.writeInt(stores.size() - 1);

			for (int i=0; i<stores.size(); i++) {
				OZDataStore ozDataStore = (OZDataStore)stores.elementAt(i);
				if (ozDataStore instanceof OZParameterStore) continue;

				// 이 스토어에 속한 데이터 셋을 모은다.
				ArrayList tmpDataSets = new ArrayList();
				for (int j=0; j<sets.size(); j++) {
					OZDataSet set = (OZDataSet)sets.elementAt(j);
					String dSetStoreName = set.getDataStore().getName();
					if (ozDataStore.getName().equals(dSetStoreName)) {
						tmpDataSets.add(set);
					}
				}

				objstream.writeInt(ozDataStore.getODI_ClassID());
				writeAttributeList(objstream, ozDataStore.getAttr());

				objstream.writeInt(tmpDataSets.size());
				for (int j=0; j<tmpDataSets.size(); j++) {
					OZDataSet set = (OZDataSet)tmpDataSets.get(j);
					objstream.writeInt(set.getODI_ClassID());

					if(set instanceof OZRSDataSet){
						AttributeList tmpAttr = ((OZRSDataSet)set).getAttr(withAttr);
						writeAttributeList(objstream, tmpAttr);
					} else {
						writeAttributeList(objstream, set.getAttr());
					}

					if (ozDataStore instanceof OZWSStore) {
						objstream.writeInt(-1);
						writeDataSetFields(objstream, set);

						OZWSDAC[] dacs = ((OZWSSet)set).getWSDAC();
						int dacCount = dacs.length;
						objstream.writeInt(dacCount);

						for (int k=0; k<dacCount; k++) {
							objstream.writeInt(dacs[k].getODI_ClassID());
							writeAttributeList(objstream, dacs[k].getAttr());

							// WSDAC Implements
							OZWSInputField[] inputFields = dacs[k].getInputField();
							int inputFieldsCount = inputFields.length;
							objstream.writeInt(inputFieldsCount);

							for (int m=0; m<inputFieldsCount; m++) {
								objstream.writeInt(inputFields[m].getODI_ClassID());
								writeAttributeList(objstream, inputFields[m].getAttr());
							}
						}
					} else {
						writeDataSetFields(objstream, set);
					}
				}

				objstream.writeInt(0);
			}

			AttributeList logatt = datamodule.getAttr();

			writeAttributeList(objstream, logatt);

			objstream.writeBoolean(false);

			objstream.flush();

			return baos.toByteArray();
		} catch (OZCPException ex) {
			throw new OZRepositoryException(ex.getErrorCode(), ex.getMessage());
		} catch (Exception ex) {
			String errText = "create odi object stream error : " + ex;
			cat.error(errText);
			throw new OZRepositoryException(errText);
		}
	}

	/** 데이터 셋의 필드 정보를 쓴다. */
	private void writeDataSetFields(OZDataOutputStream stream, OZDataSet set) throws Exception {
		if (set == null) {
			stream.writeInt(0); // no fields
			return;
		}
		OZField[] dataFields = set.getDataFields();
		OZField[] calcFields = set.getCalcFields();
		int count = 0;
		stream.writeInt(((dataFields == null) ? 0 : dataFields.length) + ((calcFields == null) ? 0 : calcFields.length));

		for (int i=0; i<dataFields.length;i++) {
			stream.writeInt(301);
			writeAttributeList(stream,dataFields[i].getAttr());
		}

		for (int i=0; i<calcFields.length;i++) {
			stream.writeInt(303);
			writeAttributeList(stream, calcFields[i].getAttr());
		}
	}

	/** Include 셋의 필드 정보를 쓰고, 참조 아이템 정보를 등록한다. */
	private void writeIncludeSetFields(OZDataOutputStream stream, OZDataSet set, String itemId) throws Exception {
		if (set == null) {
			stream.writeInt(0); // no fields
			return;
		}
		OZIncludeField[] includeFields = ((OZIncludeSet) set).getIncludeFields();
		int count = 0;
		stream.writeInt((includeFields == null) ? 0 : includeFields.length);

		String[] externalItemID = new String[includeFields.length];

		for (int i=0; i<includeFields.length;i++) {
			externalItemID[i] = includeFields[i].getOZURL();
			externalItemID[i] = externalItemID[i].substring(6);
			stream.writeInt(301);
			writeAttributeList(stream, includeFields[i].getAttr());
		}

		// Include 태그에서 참조하는 정보를 관리하는 부분
		if(itemId!=null && externalItemID.length>0) {
			putIncludedInfo(itemId, externalItemID);
			cat.debug("Include ODI information has inserted [" + itemId + "=" + joinWithComma(externalItemID) + "]");
		}
	}

	/** 속성 목록을 쓴다. */
	private void writeAttributeList(OZDataOutputStream stream, AttributeList attr) throws Exception {
		if (attr == null) {
			stream.writeInt(0);
			return;
		}
		int arrLen = attr.getLength();

		stream.writeInt(arrLen);
		for (int i = 0; i < arrLen; ++i) {
			stream.writeString(attr.getName(i));
			stream.writeString(attr.getValue(i));
		}
	}

	/** 문자열 배열을 쉼표로 연결한다. */
	private final String joinWithComma(String[] str) {
		if(str==null) return null;
		StringBuffer buffer = new StringBuffer();
		for(int i=0; i<str.length; i++) {
			if(i!=0) buffer.append(",");
			buffer.append(str[i]);
		}
		return buffer.toString();
	}

    /**
     * 전달된 경로에 지정된 스트림을 업로드 한다.
     *
     * @param user 사용자객체
     * @param itemID 요청 아이템 아이디
     * @param upLoadStream 업로드 될 스트림
     * @return boolean 업로드 성공유무
     * @throws OZRepositoryException 리포지토리 예외 발생시 예외처리
     */
    public boolean upLoadZipItem(Object user, String itemID, InputStream upLoadStream) throws OZRepositoryException {
    	if (OZNONE_TYPE.equalsIgnoreCase(repositoryType)) {
	     	ZipUploader uploader = new ZipUploader();

	        OZLocalRepositoryAdapter adaptor = (OZLocalRepositoryAdapter)repository;
	    	itemID = PathNormalizer.normalize(OZLocalRepositoryAdapter.ROOT_PATH + "/" + itemID );

	        try {
	        	return uploader.upload(itemID, upLoadStream);
	        } catch (IOException ex) {
	        	throw new OZRepositoryException(10603000, "IO Exception : " + ex.getMessage());
	        }
    	} else {
	    	throw new OZRepositoryException(10611001, "Not supported.");
    	}
    }

	/**
	 * 카테고리아이디와 하위카테고리 포함여부로 각 아이템을 수집한다.
	 *
     * @param user 사용자객체
	 * @param categoryID 카테고리아이디
	 * @param itemSet 검색된 카테고리가 모아지는 테이블
	 * @param items 찾아지는 아이템정보
	 * @param subCateSearch 하위 카테고리 검색여부
	 * @throws OZRepositoryException 리포지토리 예외 발생시 예외처리
	 */
	private void collectCategoryItems(Object user, String categoryID, Hashtable itemSet, Hashtable items, boolean subCateSearch) throws OZRepositoryException {
		OZCategoryInfoListImpl treeInfo = new OZCategoryInfoListImpl();

		if (categoryID.equals("/")) {
			treeInfo.addCategoryInfo(repositoryCategory.getCategoryInfo(user, categoryID));
			IOZCategoryInfoList navInfo = repositoryCategory.getCategoryListInCategory(user, categoryID, false);
			for (int i=0; i<navInfo.getSize(); i++) {
				treeInfo.addCategoryInfo(navInfo.getCategoryInfo(i));
			}
		} else {
			IOZCategoryInfoList navInfo = repositoryCategory.getCategoryListInCategory(user, categoryID, false);
			for (int i=0; i<navInfo.getSize(); i++) {
				treeInfo.addCategoryInfo(navInfo.getCategoryInfo(i));
			}
		}

		IOZItemInfoList navItem = null;

		for (int i=0; i<treeInfo.getSize(); i++) {
			if (null == itemSet.get(treeInfo.getCategoryInfo(i).getCategoryID())) {
				navItem = repositoryCategory.getItemListInCategory(user, treeInfo.getCategoryInfo(i).getCategoryID());

				for (int longIndex=0; longIndex<navItem.getSize(); longIndex++) {
					String navItemName = navItem.getItemInfo(longIndex).getItemName().toUpperCase();
					if (!navItemName.endsWith("CZO") && !navItemName.endsWith("EXE") && !navItemName.endsWith("DLL") && !navItemName.endsWith("OCX") && !navItemName.endsWith("OBJ_STREAM.ZIP")) {
						items.put(navItem.getItemInfo(longIndex).getItemID(), navItem.getItemInfo(longIndex));
						if(navItemName.endsWith("ODI")) ((OZItemInfoImpl)items.get(navItem.getItemInfo(longIndex).getItemID())).setUpdateTime(System.currentTimeMillis());
					}
				}

				if (subCateSearch) {
					itemSet.put(treeInfo.getCategoryInfo(i).getCategoryID(), treeInfo.getCategoryInfo(i).getCategoryID());
					collectCategoryItems(user, treeInfo.getCategoryInfo(i).getCategoryID(), itemSet, items, subCateSearch);
				}
			}
		}
	 }

    /**
     * 요청된 아이템들을 압축한 리포지토리 스트림을 추출한다.
     *
     * @param user 사용자객체
     * @param itemID 요청 아이템 아이디
     * @return InputStream 리포지토리 스트림 정보
     * @throws OZRepositoryException 리포지토리 예외 발생시 예외처리
     */
	public InputStream distributeRepository(Object user, String[] itemID) throws OZRepositoryException {
		ItemNameFilter filter = new ItemNameFilter();
		Hashtable itemsInfo = new Hashtable();

		for (int i=0; i<itemID.length; i++) {
			if(filter.accept(null, itemID[i])) {
				itemsInfo.put(itemID[i], getOZRepositoryItem().getItemInfo(user, itemID[i]));
				((OZItemInfoImpl)itemsInfo.get(itemID[i])).setUpdateTime(System.currentTimeMillis());
			}
		}
		return zipItems(user, itemsInfo, true);
	}

	/**
	 * Zip에 아이템을 추가
	 *
     * @param user 사용자객체
	 * @param itemInfos 아이템정보가 가진 테이블
	 * @param withAttr 데이터셋 속성 포함 여부
	 * @return InputStream ZIP 스트림 정보
	 * @throws OZRepositoryException 리포지토리 예외 발생시 예외처리
	 */
	private InputStream zipItems(Object user, Hashtable itemInfos, boolean withAttr) throws OZRepositoryException {
		String[] itemID = (String[])itemInfos.keySet().toArray(new String[0]);
		int[] errorCodes = new int[itemInfos.size()];
		String[] errorMessages = new String[itemInfos.size()];

		if(itemID.length == 0) throw new OZRepositoryException(10606031, "Not exist items");

		InputStream[] itemStreams = repositoryItem.getItems(user, itemID, errorCodes, errorMessages);

		ZipOutputStream zipStream = null;
		MemoryOutputStream baos = null;

		try {
			baos = new MemoryOutputStream();
			zipStream = new ZipOutputStream(baos);
			for (int i=0; i<itemStreams.length; i++) {
				if (itemStreams[i] != null) {
					try {
						if (itemID[i].toUpperCase().endsWith(".ODI")) {
							itemStreams[i] = buildObjStream(user, (IOZItemInfo)itemInfos.get(itemID[i]) , itemStreams[i], withAttr);

							if (itemID[i].startsWith("/")) {
								zipStream.putNextEntry(new ZipEntry(itemID[i].substring(1) + ".obj_stream" + ".zip"));
							} else {
								zipStream.putNextEntry(new ZipEntry(itemID[i] + ".obj_stream" + ".zip"));
							}
						} else if (itemID[i].startsWith("/")) {
							zipStream.putNextEntry(new ZipEntry(itemID[i].substring(1)));
						} else {
							zipStream.putNextEntry(new ZipEntry(itemID[i]));
						}

						byte[] buffer = new byte[1024];
						int len;
						while ((len = itemStreams[i].read(buffer)) > 0) {
							zipStream.write(buffer, 0, len);
						}
					} catch (Exception ex) {
						cat.error(ex.getMessage(), ex);
						throw new OZRepositoryException(10606031, "Fail to compress : " + ex.getMessage());
					} finally {
						try {
							itemStreams[i].close();
                        } catch (IOException ex) {}
					}
				}
			}
		} catch (Exception ex) {
			throw new OZRepositoryException(10606031, "Fail to compress : " + ex.getMessage());
		} finally {
			try {
				zipStream.closeEntry();
				zipStream.close();
				baos.close();
            } catch (Exception ex) {}
		}

		return new ByteArrayInputStream(baos.getBuffer(), 0, baos.size());
	}

    /**
     * 카테고리 내의 아이템을 압축한 리포지토리 스트림을 추출한다.
     *
     * @param user 사용자객체
     * @param categoryID 카테고리 아이디
     * @param subCateSearch 하위카테고리 리스트 포함여부
     * @return InputStream 리포지토리 스트림 정보
     * @throws OZRepositoryException 리포지토리 예외 발생시 예외처리
     */
	public InputStream distributeRepository(Object user, String categoryID,  boolean subCateSearch) throws OZRepositoryException {
		Hashtable searchedSet = new Hashtable();
		Hashtable itemsInfo = new Hashtable();

		this.collectCategoryItems(user, categoryID, searchedSet, itemsInfo, subCateSearch);
		return zipItems(user, itemsInfo, true);
	}

    /**
     * 그룹 및 사용자 정보를 디스트리뷰션하여 스트림으로 반환
     *
     * @param user 사용자객체
     * @param categoryID 그룹 아이디
     * @param subCateSearch 사용되지 않음
     * @return InputStream 리포지토리 스트림
     * @throws OZRepositoryException 리포지토리 예외 발생시 예외처리
     * @throws IOException 입출력 예외 발생시 예외처리
     */
	public InputStream distributeGroupUser(Object user, String categoryID,  boolean subCateSearch) throws OZRepositoryException, IOException {
		if (!(repository.getRepositoryUser().isCheckAdmin(user, user.toString()) || isGroupAdmin(user, categoryID, 0))) {
			throw new OZRepositoryException(10611001, "Not supported.");
		}

		if (repositoryType.equals(OZNONE_TYPE)) {
			throw new OZRepositoryException(10611001, "Not supported.");
		}

		MemoryOutputStream baos = new MemoryOutputStream();

		StringBuffer contents = new StringBuffer();
		getUserInfoListInGroup(user, categoryID, contents, true);
		getSubGroupInfoList(user, categoryID, contents);
		if (contents.length() == 0) contents.append("\r\n");
		baos.write(contents.toString().getBytes());
		baos.close();

		return new ByteArrayInputStream(baos.getBuffer(), 0, baos.size());
	}

    /**
     * 사용자가 그룹 또는 상위 그룹의 관리자인지 판단
     *
     * @param user  사용자 정보
     * @param groupID 그룹 아이디
     * @param subCateSearch 재귀 호출 깊이
     * @return true : 그룹관리자, false : 그룹관리자 아님
     * @throws OZRepositoryException 리포지토리 예외 발생시 예외처리
     */
	private boolean isGroupAdmin(Object user, String groupID, int subCateSearch) throws OZRepositoryException {
		int subCount = 0;
		if (groupID.lastIndexOf("/") > 0) groupID = groupID.substring(0, groupID.length());
		if (subCateSearch++ > subCount && !groupID.equals("/")) {
			groupID = groupID.substring(0, groupID.lastIndexOf("/"));
		}

		boolean tempAdmin = repository.getRepositoryGroup().isUserGroupAdmin(user, user.toString(), groupID);

		if (!tempAdmin && !groupID.equals("") && !groupID.equals("/")) {
			tempAdmin = isGroupAdmin(user, groupID, subCateSearch);
		}

		return tempAdmin;
	}

    /**
     * getSubGroupInfoList
     *
     * @param user  사용자 정보
     * @param groupID 그룹 아이디
     * @param contents 그룹데이터 컨텐츠
     * @throws OZRepositoryException 리포지토리 예외 발생시 예외처리
     * @throws IOException 입출력 예외 발생시 예외처리
     */
	public void getSubGroupInfoList(Object user, String groupID, StringBuffer contents) throws OZRepositoryException, IOException {
		IOZGroupInfoList subGroupList = null;

		subGroupList = getOZRepositoryGroup().getSubGroupInfoList(user, groupID);

		for (int i=0; i<subGroupList.getSize(); i++) {
			IOZGroupInfo IOZGroup = subGroupList.getGroupInfo(i);

			getUserInfoListInGroup(user, IOZGroup.getGroupID(), contents, false);
			getSubGroupInfoList(user, IOZGroup.getGroupID(), contents);
		}
	}

    /**
     * getUserInfoListInGroup
     *
     * @param user  사용자 정보
     * @param groupID 그룹 아이디
     * @param contents 그룹데이터 컨텐츠
     * @param isFirst 첫번째 그룹 인지 판별
     * @throws OZRepositoryException 리포지토리 예외 발생시 예외처리
     * @throws IOException 입출력 예외 발생시 예외처리
     */
	public void getUserInfoListInGroup(Object user, String groupID, StringBuffer contents, boolean isFirst) throws OZRepositoryException, IOException {

		IOZUserInfoList userList = null;

		userList = getOZRepositoryGroup().getUserInfoListInGroup(user, groupID);

		if (userList.getSize() == 0 && !isFirst) {
			contents.append(",,");
			contents.append(groupID.replace('/',','));
			contents.append("\r\n");
		} else {
			for (int i=0; i<userList.getSize(); i++) {
				IOZUserInfo IOZUser = userList.getUserInfo(i);

				//관리자와 guest는 제외
				if (!getOZRepositoryUser().isCheckAdmin(user, IOZUser.getUserID()) && !(IOZUser.getUserID()).equalsIgnoreCase("guest")) {
					contents.append(IOZUser.getUserID());
					contents.append(",");
					contents.append("encripted_").append(Base64.encode(IOZUser.getPassword().getBytes("ISO-8859-1")));
					contents.append(",");
					contents.append(IOZUser.getDesc());
					contents.append(IOZUser.getGroupID().replace('/',','));
					contents.append("\r\n");
				}
			}
		}
	}

    /**
     * 설정된 리포지토리 기본 설정을 파일로 저장한다.
     *
     * @throws OZRepositoryException 리포지토리 예외 발생시 예외처리
     */
	public void saveRepositoryProperty() throws OZRepositoryException {
		cat.info("Start save properties...");

        boolean tempIsRDBGuestAccess = false;

		//GuestAccess값 변경시의 Exception처리를 위한...
        if (!properties.getProperty("REPOSITORY_TYPE").equalsIgnoreCase("none")) {

            //기존 값 검사
            if (!OZRDBRepositoryAdapter.isRDBGuestAccess()) {
                boolean tmpTestFlag = true;
                boolean tmpGuestFlag = true;

                if("false".equalsIgnoreCase(properties.getProperty("REPOSITORY_RDB_BUILTIN_GUEST_ACCESS"))) {
                    tmpGuestFlag = false;
                } else {
                    tmpGuestFlag = true;
                }

                if (tmpGuestFlag) {
                    try {
                        repositoryUser.getUserInfo("guest", "guest");
                        setRepositoryProperties(previousProperties);
                    } catch (Exception ex) {
                        tempIsRDBGuestAccess = true;
                    }

                    if (!tempIsRDBGuestAccess) {
                        throw new OZRepositoryException(10610003, "Because the guest account already exists, REPOSITORY_RDB_BUILTIN_GUEST_ACCESS does not change the property to false.");
                    }
                }
            } else {
                if("false".equalsIgnoreCase(properties.getProperty("REPOSITORY_RDB_BUILTIN_GUEST_ACCESS"))) {
                    tempIsRDBGuestAccess = true;
                }
            }
        }

		String tmpDataFilePath = PathProperties.getInstance().getRepositoryConfiguerFileName();

        PrintWriter out = null;
        try {
        	out = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(tmpDataFilePath, false))));
		} catch (FileNotFoundException fnfe) {
			//저장시 문제발생하면 기존으로 롤백...
			setRepositoryProperties(previousProperties);
		    throw new OZRepositoryException(10610001, "Failed find the properties file; " + fnfe.getMessage());
		}

		out.println("###");
		out.println("###    Repository Properties");
		out.println("###    Last Modified : " + new Date());
		out.println("###");
		out.println();
		out.println("#Repository DB properties (when REPOSITORY_TYPE is RDB or HYBRID)");
		out.println("#RDB, HYBRID, BUILTIN, USER");
		out.println();
		out.println("#DB Alias in /conf/db.properties to use repository");
        out.println("#note: ignored if REPOSITORY_TYPE is BUILTIN");
		out.println();

		String repType = properties.getProperty("REPOSITORY_TYPE", "NONE");
		out.println("REPOSITORY_TYPE=" + properties.getProperty("REPOSITORY_TYPE"));
		if (repType.equalsIgnoreCase(OZNONE_TYPE)) {
			out.println("REPOSITORY_FILE_PATH=" + properties.getProperty("REPOSITORY_FILE_PATH", "%OZ_HOME%/repository_files/")); //no space
			out.println("REPOSITORY_DISTRIBUTE_PATH=" + properties.getProperty("REPOSITORY_DISTRIBUTE_PATH", "")); //no space
            out.println("#REPOSITORY_DB_ALIAS=" + properties.getProperty("REPOSITORY_DB_ALIAS", "")); //no space
			out.println("#REPOSITORY_HYBRID_FILE_PATH=" + properties.getProperty("REPOSITORY_HYBRID_FILE_PATH", "%OZ_HOME%/repository_hybrid_files/"));//no space;
            out.println();
			String tmpStorageType = properties.getProperty("REPOSITORY_STORAGE_TYPE", OZSTORAGE_FILE_TYPE);

			if (tmpStorageType.equalsIgnoreCase(OZSTORAGE_WEBDAV_TYPE)) {
				String tmpID = properties.getProperty("REPOSITORY_STORAGE_ID", "");
				String tmpPass = properties.getProperty("REPOSITORY_STORAGE_PASS", "");

				//암호화 체크
				String tmpEncCheck = properties.getProperty("REPOSITORY_STORAGE_ENCRYPTED", "false");
				if (tmpEncCheck.equalsIgnoreCase("true")) {
					tmpID = "encrypted_" + Auth.encode(tmpID);
					tmpPass = "encrypted_" + Auth.encode(tmpPass);

					properties.setProperty("REPOSITORY_STORAGE_ID", tmpID);
					properties.setProperty("REPOSITORY_STORAGE_PASS", tmpPass);
				}

				out.println("REPOSITORY_STORAGE_TYPE=" + tmpStorageType);
				out.println("REPOSITORY_STORAGE_ID=" + tmpID);
				out.println("REPOSITORY_STORAGE_PASS=" + tmpPass);
				out.println();
			} else {
				out.println("REPOSITORY_STORAGE_TYPE=" + OZSTORAGE_FILE_TYPE);
				out.println("#REPOSITORY_STORAGE_ID=");
				out.println("#REPOSITORY_STORAGE_PASS=");
				out.println();
			}

			out.println("#BackUp History for NONE Type");
			out.println("REPOSITORY_NONE_BACKUP=" + properties.getProperty("REPOSITORY_NONE_BACKUP", "false")); //no space
			out.println("REPOSITORY_NONE_BACKUP_PATH=" + properties.getProperty("REPOSITORY_NONE_BACKUP_PATH", "%OZ_HOME%/repository_files_bak/")); //no space
			out.println("REPOSITORY_NONE_BACKUP_ITEM_COUNT=" + properties.getProperty("REPOSITORY_NONE_BACKUP_ITEM_COUNT", "10")); //no space
			out.println("REPOSITORY_NONE_BACKUP_ITEM_VALIDDAYS=" + properties.getProperty("REPOSITORY_NONE_BACKUP_ITEM_VALIDDAYS", "30")); //no space
            out.println();
		}
		if (repType.equalsIgnoreCase(OZRDB_TYPE)) {
			out.println("REPOSITORY_DB_ALIAS=" + properties.getProperty("REPOSITORY_DB_ALIAS"));
			out.println("REPOSITORY_FILE_PATH=" + properties.getProperty("REPOSITORY_FILE_PATH", "%OZ_HOME%/repository_rdb_files/"));//no space
			out.println("REPOSITORY_DISTRIBUTE_PATH=" + properties.getProperty("REPOSITORY_DISTRIBUTE_PATH", "")); //no space
            out.println("#REPOSITORY_HYBRID_FILE_PATH=" + properties.getProperty("REPOSITORY_HYBRID_FILE_PATH", "%OZ_HOME%/repository_hybrid_files/"));//no space;
            out.println();
		}
		if (repType.equalsIgnoreCase(OZHYBRID_TYPE)) {
			out.println("REPOSITORY_DB_ALIAS=" + properties.getProperty("REPOSITORY_DB_ALIAS"));
			out.println("REPOSITORY_FILE_PATH=" + properties.getProperty("REPOSITORY_FILE_PATH", "%OZ_HOME%/repository_rdb_files/"));//no space
			out.println("REPOSITORY_DISTRIBUTE_PATH=" + properties.getProperty("REPOSITORY_DISTRIBUTE_PATH", "")); //no space
			out.println("REPOSITORY_HYBRID_FILE_PATH=" + properties.getProperty("REPOSITORY_HYBRID_FILE_PATH", "%OZ_HOME%/repository_hybrid_files/"));//no space;
            out.println();
		}
		if (repType.equalsIgnoreCase(OZBUILTIN_TYPE)) {
			out.println("REPOSITORY_FILE_PATH=" + properties.getProperty("REPOSITORY_FILE_PATH", "%OZ_HOME%/repository_builtin_files/"));//no space
			out.println("REPOSITORY_DISTRIBUTE_PATH=" + properties.getProperty("REPOSITORY_DISTRIBUTE_PATH", "")); //no space
            out.println("#REPOSITORY_HYBRID_FILE_PATH=" + properties.getProperty("REPOSITORY_HYBRID_FILE_PATH", "%OZ_HOME%/repository_hybrid_files/"));//no space;
			out.println("REPOSITORY_QUERY_MAXBACKUPINDEX=" + properties.getProperty("REPOSITORY_QUERY_MAXBACKUPINDEX", "5")); //no space
			out.println("REPOSITORY_QUERY_MAXFILESIZE=" + properties.getProperty("REPOSITORY_QUERY_MAXFILESIZE", "10MB")); //no space
			out.println("REPOSITORY_QUERY_IMMEDIATEFLUSH=" + properties.getProperty("REPOSITORY_QUERY_IMMEDIATEFLUSH", "true")); //no space
			out.println();
		}
		if (repType.equalsIgnoreCase(OZRDB_TYPE) || repType.equalsIgnoreCase(OZHYBRID_TYPE) || repType.equalsIgnoreCase(OZBUILTIN_TYPE)) {
			out.println("#REPOSITORY_STORAGE_TYPE=LOCAL");
			out.println("#REPOSITORY_STORAGE_ID=");
			out.println("#REPOSITORY_STORAGE_PASS=");
			out.println();

			out.println("#BackUp History for NONE Type");
			out.println("REPOSITORY_NONE_BACKUP=" + properties.getProperty("REPOSITORY_NONE_BACKUP", "false")); //no space
			out.println("REPOSITORY_NONE_BACKUP_PATH=" + properties.getProperty("REPOSITORY_NONE_BACKUP_PATH", "%OZ_HOME%/repository_files_bak/")); //no space
			out.println("REPOSITORY_NONE_BACKUP_ITEM_COUNT=" + properties.getProperty("REPOSITORY_NONE_BACKUP_ITEM_COUNT", "10")); //no space
			out.println("REPOSITORY_NONE_BACKUP_ITEM_VALIDDAYS=" + properties.getProperty("REPOSITORY_NONE_BACKUP_ITEM_VALIDDAYS", "30")); //no space
            out.println();
		}

		out.println("#Item file save number per a directory");
		out.println("#Default value is 500");
		out.println("#The value must be lager than 0 ");
		out.println("REPOSITORY_ITEM_NUMBER_PER_DIRECTORY=500");
		out.println();

		out.println("#History item's valid days (The history item over the value of day is deleted, when check in the item)");
		out.println("#Default value is 30");
		out.println("#The 0 value is disable.");
		out.println("REPOSITORY_HISTORY_ITEM_VALID_DAYS=" + properties.getProperty("REPOSITORY_HISTORY_ITEM_VALID_DAYS", "30")); //no space
		out.println();

        out.println("#Temp Directory");
		out.println("REPOSITORY_TEMP_DIRECTORY=" + properties.getProperty("REPOSITORY_TEMP_DIRECTORY", "%OZ_HOME%/temp"));
		out.println("DELETE_TEMP_DIRECTORY=" + properties.getProperty("DELETE_TEMP_DIRECTORY", "false"));
		out.println();

		out.println("#Get Repository Items (Get Method)");
		out.println("REPOSITORY_ACCESS_BY_HTTP_GET=" + properties.getProperty("REPOSITORY_ACCESS_BY_HTTP_GET", "false")); //no space
		out.println("REPOSITORY_HTTP_GET_CHECK_SESSION=" + properties.getProperty("REPOSITORY_HTTP_GET_CHECK_SESSION", "false")); //no space
		out.println();

		out.println("#Set server guest access");
		out.println("REPOSITORY_RDB_BUILTIN_GUEST_ACCESS=" + properties.getProperty("REPOSITORY_RDB_BUILTIN_GUEST_ACCESS", "true")); //no space
		out.println();

		out.println("#Set external login active");
		out.println("OZ_EXTERNAL_LOGIN.Active=" + properties.getProperty("OZ_EXTERNAL_LOGIN.Active", "false"));

		String tmpClassPath = "";
		if (properties.getProperty("OZ_EXTERNAL_LOGIN.Active", "false").equalsIgnoreCase("true")) {
			tmpClassPath = properties.getProperty("OZ_EXTERNAL_LOGIN.Class", "");
		}
		out.println("OZ_EXTERNAL_LOGIN.Class=" + tmpClassPath);
		out.println();


		out.println("#Set Access permission");
		out.println("REPOSITORY_ITEM_CATEGORY_ACCESS_PERMISSIONS="+ properties.getProperty("REPOSITORY_ITEM_CATEGORY_ACCESS_PERMISSIONS", "true")); //no space
		out.println();

		out.println();
		out.println("###    End.");

		out.flush();
		cat.info("End save properties.");
		out.close();
		out = null;

		//GuestAccess값을 변경된 설정에 맞춘다.
		if (tempIsRDBGuestAccess) {
            if (properties.getProperty("REPOSITORY_RDB_BUILTIN_GUEST_ACCESS") == null) {
                properties.setProperty("REPOSITORY_RDB_BUILTIN_GUEST_ACCESS", "true");
            }

            if ("false".equalsIgnoreCase(properties.getProperty("REPOSITORY_RDB_BUILTIN_GUEST_ACCESS"))) {
                OZRDBRepositoryAdapter.setRDBGuestAccess(false);
            } else {
    			OZRDBRepositoryAdapter.setRDBGuestAccess(true);
    		}
		}
	}

    /**
     * 와일드카드 문자열을 정규표현식으로 변환한다.
     *
     * @param id 와일드카드 문자열
     * @return String 정규표현식 형식으로 바뀐 문자열
     */
	private String toWildcardRegex(String id) {
		if (id == null) return null;
		StringBuffer regexed = new StringBuffer();
		char[] ch = id.toCharArray();
		for (int i = 0; i < ch.length; i++) {
			if (ch[i] == '*') {
				regexed.append(".*");
			} else if (ch[i] == '?') {
				regexed.append(".");
			} else if ("+()^$.{}[]|\\".indexOf((int)ch[i]) != -1) {
				regexed.append('\\').append(ch[i]);
			} else {
				regexed.append(ch[i]);
			}
		}
		return regexed.toString();
	}

	/**
	 *
     * 해당 속성값의 따라 검색을 수행하는 메소드
     *
     * @param user 사용자 정보
     * @param userId 아이템 접근 권한을 검사할 사용자
     * @param categoryID  카테고리 아이디
     * @param attrFilter 체크아웃 사용자 필터
     * @param start  검색 시작 날짜
     * @param end 검색 종료 날짜
     * @param mode 검색 모드 값
     * @param nameFilter 아이템 이름 필터
     * @param comment 코멘트 및 설명 필터
     * @return ISearchResult[] 검색 결과 반환 값
     * @throws OZRepositoryException 리포지토리 예외 발생시 예외처리
	 */
	public ISearchResult[] searchItem (Object user, String userId, String categoryID, String attrFilter, String start, String end, int mode, String nameFilter, String comment) throws OZRepositoryException {
		/** 아이템 이름 필터 사용 */
		boolean useAttrFilter = (0 != (mode & 0x10));
		/** 날짜 필터 사용 */
		boolean dateFilt = (0 != (mode & 0x800));
		/** 설명 내부의 문자열 검색 */
		boolean descFilt = (0 != (mode & 0x20));
		/** 지정된 사용자가 체크아웃했는지 */
		boolean checkOutedBy = (0 != (mode & 0x200));
		/** 체크아웃되었는지 */
		boolean checkOuted = (0 != (mode & 0x100));
		/** 히스토리 검색 */
 		boolean historyVer = (0 != (mode & 0x400));
		/** 코멘트 검색 */
		boolean containComment = (0 != (mode & 0x40));
		/** 하위 카테고리 포함 */
		boolean includesSub = (0 != (mode & 0x1000));
		int matchFlags = (0 != (mode & 2)) ? 0 : 1;


		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		/** 히스토리에서 찾은 경우 최신 아이템만 결과로 */
		boolean lastContentsOnly = (0 != (mode & 0x80));
		long startDate, endDate;

		try {
			startDate = StringUtil2.isEmpty(start) ? 0 : sdf.parse(start).getTime();
			endDate = StringUtil2.isEmpty(end) ? 0 : sdf.parse(end).getTime() + (24L * 60L * 60L * 1000L - 1L);
		} catch (ParseException ex) {
			throw new OZRepositoryException("Invalid request, date value doesn't have valid format. ");
		}

		boolean hasItemFilter = checkOuted || checkOutedBy || useAttrFilter || descFilt;

		if (0 == (mode & 8)) {
			nameFilter = toWildcardRegex(nameFilter);
			comment = toWildcardRegex(comment);
		}

		if (0 != (mode & 1)) {		// 단어 단위 검색
			nameFilter =  "\\b" + nameFilter + "\\b";
			comment =  "\\b" + comment + "\\b";
		}

		PatternMatcher attrfilter = new PatternMatcher(nameFilter, matchFlags);
		PatternMatcher commenter = new PatternMatcher(comment, containComment ? matchFlags | 2 : matchFlags);


		Vector vec = new Vector();

		IOZCategoryInfo[] childs;

		if (includesSub) {
			childs = getOZRepositoryCategory().getCategoryListInCategory(user, categoryID, includesSub).getCategoryInfos();
		} else {
			childs = new IOZCategoryInfo[] {getOZRepositoryCategory().getCategoryInfo(user, categoryID)};
		}

		for (int i=0; i<childs.length; i++) {
			IOZCategoryInfo child = childs[i];
			IOZItemInfoList itemList = getOZRepositoryAuthUserCategory().getItemListAuthToUserInCategory(user, userId, child.getCategoryID(), 1);

			for (int j=0; j<itemList.getSize(); j++) {
				IOZItemInfo item = itemList.getItemInfo(j);

				boolean contained = false;
				boolean check;
				boolean attrCheck;
				boolean dateCheck;
				boolean commentCheck;
				boolean descCheck;

				check = !( (checkOuted && !item.isCheckOut()) || (checkOutedBy && !(item.isCheckOut() && StringUtil2.isMatch(attrFilter, item.getCheckOutUser()))) );
				attrCheck = !((useAttrFilter) && !attrfilter.matches(item.getItemName()));
				dateCheck = !(dateFilt && (startDate > item.getUpdateTime() || item.getUpdateTime() > endDate));
				commentCheck = !(containComment && !commenter.matches(item.getComment()));
				descCheck = !(descFilt && (item.getDesc() == null || !commenter.matches(item.getDesc())));

				if (check && attrCheck) {
					if (historyVer) {
						contained = descCheck;
					} else {
						if (containComment && descFilt) {
							contained = (commentCheck || descCheck) && dateCheck;
						} else {
							contained = commentCheck && descCheck && dateCheck;
						}
						if (contained) {
							vec.add(new OZSearchResult(item));
						}
					}
				}

				// 히스토리 검색은 조건에 맞는 아이템 또는 아이템 필터가 없는 경우 수행
				if (historyVer && (contained || !hasItemFilter)){
					boolean flag = dateCheck && commentCheck;
					if (flag) {
						vec.add(new OZSearchResult(item));
					}

					IOZHistoryInfoList historyList = getOZRepositoryItemHistory().getHistoryItemList(user, item.getItemID());

					for (int k=0; k<historyList.getSize() && !(flag && lastContentsOnly); k++) {
						IOZHistoryInfo historyInfo = historyList.getHistoryInfo(k);

						check = ((!dateFilt) || (startDate <= historyInfo.getHistoryCheckInTime() && historyInfo.getHistoryCheckInTime() <= endDate))
						&& ((!containComment) || (historyInfo.getHistoryCheckInComment() != null && commenter.matches(historyInfo.getHistoryCheckInComment())));
						if (check) {
							flag = true;
							if (lastContentsOnly) {
								vec.add(new OZSearchResult(item));
							} else {
								vec.add(new OZSearchResult(historyInfo));
							}
						}
					}
				}
			}
		}

		cat.info("Search hit item count : " + vec.size());

		ISearchResult[] newInfo = new ISearchResult[vec.size()];

		vec.copyInto(newInfo);

		return newInfo;
	}

	/** 리포지토리 타입을 반환한다.  */
	public int getRepositoryTypeAsInt() {
		try {
			if (repository instanceof OZLocalRepositoryAdapter) {
				return ((OZLocalRepositoryAdapter)repository).getRepositoryItemHistory() != null ? BARE_SERVER : DEFAULT;
			} else if (repository instanceof OZRDBRepositoryAdapter) {
				return FROM_SERVER;
			}
		} catch (OZRepositoryException ignore) {}

		if (OZNONE_TYPE.equalsIgnoreCase(getRepositoryType())) {
			return DEFAULT;
		}
		if (OZRDB_TYPE.equalsIgnoreCase(getRepositoryType().trim())) {
			return FROM_SERVER;
		}
		if (OZHYBRID_TYPE.equalsIgnoreCase(getRepositoryType().trim())) {
			return FROM_SERVER;
		}
		if (OZBUILTIN_TYPE.equalsIgnoreCase(getRepositoryType())) {
			return FROM_SERVER;
		}
		return -1;
	}


    public int setResourcesSync (Object user, String udrClassName, String[] itemIDs, String comment, String[] exceptionMessages) throws OZRepositoryException {
        int returnInt = 3;

        if (itemIDs == null) {
            throw new OZRepositoryException("Resource Item is null.");
        }

        int size = itemIDs.length;
        for (int i=0; i<size; i++) {
        	exceptionMessages[i] = "";

        	String itemName = itemIDs[i];
        	//리소스(자원) 동기화는 OZR에 대해서만 수행
        	if (!itemName.toLowerCase().endsWith(".ozr")) {
        		exceptionMessages[i] = itemName + " is not Report Item";
        		continue;
        	}

            InputStream docStream = this.getItem(user, itemName, 0);


        	String headerName = "OZR";

        	OZCommonFileHeader contentHeaderClass = null;

    		try {
    			OZCommonFileHeader headerClass = new OZCommonFileHeader(headerName);
    			//헤더가 없으면 알아서 오류처리 된다.
    			String tMsg = headerClass.ParseHeader(docStream);


    			byte content[] = null;
    			byte contentObjStream[] = null;
    			int header_version = 0;
    			//새 헤더 정보를 읽자...
    			if (true == "ozR".equals(tMsg)) {

    				headerClass.SetFileType("ozR");


    				byte[] desc = headerClass.GetDescription();
    				boolean descLocked = false;
    				if (null != desc && desc.length > 1) {
    					if ('@' == desc[0]) {
    						descLocked = true;
    					}
    				}

    				byte[] vsn = new byte[8];
    				int realRead = docStream.read(vsn);
    				int offset = 0;
    				header_version = ((vsn[offset]& 0xFF) << 24) | ((vsn[offset + 1]& 0xFF) << 16) | ((vsn[offset + 2]& 0xFF) << 8) | (vsn[offset + 3]& 0xFF);

					int parameterSet_size = ((vsn[offset + 4]& 0xFF) << 24) | ((vsn[offset + 5]& 0xFF) << 16) | ((vsn[offset + 6]& 0xFF) << 8) | (vsn[offset + 7]& 0xFF);

					//Parameter Set 데이터 공통 부분
					byte[] parameterSet_value = readSizedBlock(docStream, parameterSet_size);

    				if(header_version>2000) {
						byte[] contentSize = new byte[4];
		 				int contentSizeRead = docStream.read(contentSize);

	    				int content_size = ((contentSize[offset]& 0xFF) << 24) | ((contentSize[offset + 1]& 0xFF) << 16) | ((contentSize[offset + 2]& 0xFF) << 8) | (contentSize[offset + 3]& 0xFF);

	    				if (content_size > 0) {
	    					content = readSizedBlock(docStream, content_size);
	    				}

	    				ByteArrayOutputStream baosObj = new ByteArrayOutputStream();
	        			StreamUtil.copy(docStream, baosObj);

	        			if(baosObj.size()>0) {
	        				contentObjStream = baosObj.toByteArray();
	        			}
	        			baosObj.close();
    				} else {
            			ByteArrayOutputStream baos = new ByteArrayOutputStream();
            			StreamUtil.copy(docStream, baos);
            			content = baos.toByteArray();

            			baos.close();
    				}

					docStream.close();
					docStream = null;

					//파라메터셋 데이터의 헤더 정보를 구하기 위해서 다시한번 객체를 만들고 parsing을 수행한다.
	    			contentHeaderClass = new OZCommonFileHeader(headerName);
	    			docStream = new ByteArrayInputStream(parameterSet_value);
	    			tMsg = contentHeaderClass.ParseHeader(docStream);
    			}

                if (false == headerName.equalsIgnoreCase(tMsg)) {
        			exceptionMessages[i] = "[" + itemName + "] Error occurred during fetching file header; " + headerName;
        			if (docStream != null) {
        				docStream.close();
        				docStream = null;
        			}
        			continue;
    			}

    			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    			factory.setExpandEntityReferences(false);
    			Document contentsDoc = factory.newDocumentBuilder().parse(docStream);

    			Element rootElemAll = (Element)contentsDoc.getElementsByTagName("OZRESOURCES").item(0);

    			if (rootElemAll == null) {
                    exceptionMessages[i] = "There is no synchronization resources.";
                    continue;
    			}

    			String[] lang = StringListCodec.split(rootElemAll.getAttribute("LANG"), "#%$oz*&^");
    			OZUDRInfo udrInfo;

    			String[] idTokening = FilePathUtil.splitPath(itemIDs[i]);
    			if (idTokening[0].equals("")) {
    				idTokening[0] = "/";
    			}


    			Node nd = null;
    			Element rootElem = rootElemAll;
    			NodeList resElementList = rootElem.getChildNodes();

    			ArrayList arrayList = new ArrayList();
    			for (int rIndex=0; rIndex<resElementList.getLength(); rIndex++) {
    				if ((nd = resElementList.item(rIndex)) instanceof Element) {
    					Element resElem = (Element)resElementList.item(rIndex);
    	    			String fieldName = resElem.getAttribute("FIELDNAME");
    	    			String fieldValue = StringUtil2.replaceString(resElem.getAttribute("VALUE"), "~OZ#CRLF", "\n");
    	    			fieldValue = StringUtil2.replaceString(fieldValue, "~OZ#TAB", "\t");
    	    			String[] values = StringListCodec.split(fieldValue, "#%$oz*&^");
    	    			String desc = resElem.getAttribute("DESCRIPTION");

    	    			arrayList.add(new Resource(fieldName, desc, values));
    				} else {
    					continue;
    				}
    			}
    			Resource[] resource = (Resource[])arrayList.toArray(new Resource[0]);
    			udrInfo = new OZUDRInfo(idTokening[0], idTokening[1], lang, resource);

    			UdrManager udrMgr = ResourceManager.getInstance().getUDRManager();
    			UdrEntry udrEntry = udrMgr.getEntry(udrClassName);
    			IOZUserDefinedResource udr = (IOZUserDefinedResource) Class.forName(udrEntry.getClassName()).newInstance();

    			ConnectionPool pool = ResourceManager.getInstance().getPoolManager().getConnectionPoolByAlias(udrEntry.getDbAliasName());

    			OZUDRResult udrRslt = null;

    			OZConnection con = null;
    			try {
                    if (pool == null) {
                        con = null;
                    } else {
                        con = pool.getConnection2();
                    }

                    udrRslt = udr.syncResource(con, udrMgr.getLogger(), udrInfo);

    			} catch (Exception ex) {
    				exceptionMessages[i] = "Resource Item sync error : " + ex.getMessage();
    				if (docStream != null) {
    					docStream.close();
    					docStream = null;
    				}
    				continue;
    			} finally {
    				if (con != null) pool.release(con);
                }


    			//변경된 내역이 없으면 continue, 있으면 진행
    			if (!udrRslt.isUpdate()) {
    				if (docStream != null) {
    					docStream.close();
    					docStream = null;
    				}
    				continue;
    			}


    			int[] errorCodes = new int[1];
    			String[] errorMessages = new String[1];
    			String[] outOwner = {""};
    			long[] leaseTime = {System.currentTimeMillis()};
    			String postScript = "";
    			boolean isCheckedOut = repository.getRepositoryItem().isCheckOutUser(user, new String[]{itemIDs[i]})[0];
    			if (true == isCheckedOut) {
					ByteArrayInputStream stream = null;
					try {
	        			byte[] createData = this.buildResourceXml(contentsDoc, udrRslt, contentHeaderClass);
	    				ByteArrayOutputStream baos = new ByteArrayOutputStream();

						headerClass.WriteHeader(baos);

						if(header_version>0) {	//버전이 있는 경우
		    				OZDataOutputStream dos = new OZDataOutputStream(baos);
		    				dos.writeInt(header_version);

		    				//Content 데이터 공통 부분
		        			dos.writeInt(createData.length);
		        			baos.write(createData);

		        			if(header_version>2000) {
			        			if(content!=null) {
				        			dos.writeInt(content.length);
				        			baos.write(content);
			        			} else {
			        				dos.writeInt(0);
			        			}
					        	if(contentObjStream!=null)
					        		baos.write(contentObjStream);
		        			} else {
		        				baos.write(content);
		        			}
						} else {
							baos.write(createData);
						}

		    			baos.flush();


						stream = new ByteArrayInputStream(baos.toByteArray());
						baos.close();
						baos = null;
						createData = null;
					} catch (Throwable ex) {
	        			exceptionMessages[i] = "Error : " + ex.getMessage();
	        			cat.error(ex.getMessage(), ex);
	        			continue;
					}
					try {
	    				repository.getRepositoryItem().checkInItem(user, new String[]{itemIDs[i]},
	    					new InputStream[]{stream}, comment, new boolean[]{true}, errorCodes, errorMessages);
					} catch(OZRepositoryException e) {
						exceptionMessages[i] = e.getMessage();
						continue;
					}
					if (errorMessages[0] != null && !"".equals(errorMessages[0])) {
						exceptionMessages[i] = errorMessages[0];
					}
    			} else {
					try {
						repository.getRepositoryItem().checkOutItem(user, new String[]{itemIDs[i]},
							new String[]{postScript}, leaseTime, outOwner, errorCodes, errorMessages);
					} catch(OZRepositoryException e) {
						exceptionMessages[i] = e.getMessage();
						continue;
					}
					if (errorMessages[0] != null && !"".equals(errorMessages[0])) {
						exceptionMessages[i] = errorMessages[0];
						continue;
					}


					InputStream isForUndoCheckOut = null;
					try {
						byte[] createData = this.buildResourceXml(contentsDoc, udrRslt, contentHeaderClass);
	    				ByteArrayOutputStream baos = new ByteArrayOutputStream();

	    				headerClass.WriteHeader(baos);

						if(header_version>0) {	//버전이 있는 경우
		    				OZDataOutputStream dos = new OZDataOutputStream(baos);
		    				dos.writeInt(header_version);

		    				//Content 데이터 공통 부분
		        			dos.writeInt(createData.length);
		        			baos.write(createData);

		        			if(header_version>2000) {
			        			if(content!=null) {
				        			dos.writeInt(content.length);
				        			baos.write(content);
			        			} else {
			        				dos.writeInt(0);
			        			}
					        	if(contentObjStream!=null)
					        		baos.write(contentObjStream);
		        			} else {
		        				baos.write(content);
		        			}
						} else {
							baos.write(createData);
						}

		    			baos.flush();


	    				isForUndoCheckOut = new ByteArrayInputStream(baos.toByteArray());
						baos.close();
						baos = null;
						createData = null;
					} catch (Throwable ex) {
	        			exceptionMessages[i] = "Error : " + ex.getMessage();
	        			cat.error(exceptionMessages[i], ex);
					}
					// 생성 실패 여부와 관계없이 체크아웃을 해제하기 위해 체크인한다.
					int[] errorCodeChIn = new int[1];
					String[] errMsgChIn = new String[1];
					try {
					    repository.getRepositoryItem().checkInItem(user, new String[]{itemIDs[i]}, new InputStream [] {isForUndoCheckOut},
					        comment, new boolean[]{false}, errorCodeChIn, errMsgChIn);
					} catch(OZRepositoryException e) {
						exceptionMessages[i] = e.getMessage();
					}
					if (errMsgChIn[0] != null && !"".equals(errMsgChIn[0])) {
						if(exceptionMessages[i]==null || "".equals(exceptionMessages[i])) {
							exceptionMessages[i] = errMsgChIn[0];
						} else {
							exceptionMessages[i] += errMsgChIn[0];
						}
					}
    			}
			} catch (Exception e) {
				exceptionMessages[i] = "Resource Item parsing error : " + e.getMessage();
				cat.error(exceptionMessages[i], e);
			} finally {
				if (docStream != null) {
					try { docStream.close(); } catch (IOException e) {}
					docStream = null;
				}
			}
		}

		int errorCount = 0;
		for (int i=0; i<size; i++) {
			if(exceptionMessages[i]!=null && !"".equals(exceptionMessages[i])) errorCount++;
		}

		if (errorCount == size) {
			returnInt = 3;
		} else if (errorCount == 0) {
			returnInt = 1;
		} else {
			returnInt = 2;
		}

		return returnInt;
	}

    /**
     * 스트림에서 지정된 크기만큼의 데이터를 읽는다. 실제로 읽은 만큼만 메모리를 사용한다.
     *
     * @param in 입력 스트림
     * @param size 읽을 크기
     * @return byte[] 읽은 데이터
     * @throws IOException 입출력 오류 또는 잘못된 크기
     */
    private static byte[] readSizedBlock(InputStream in, int size) throws IOException {
    	if (size < 0) {
    		throw new IOException("Invalid data size : " + size);
    	}
    	ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 8192));
    	byte[] buf = new byte[8192];
    	int remaining = size;
    	int n;
    	while (remaining > 0 && (n = in.read(buf, 0, Math.min(buf.length, remaining))) > 0) {
    		out.write(buf, 0, n);
    		remaining -= n;
    	}
    	return out.toByteArray();
    }

    /**
     * 각 항목별 자원의 수정에 따른 XML 생성스트림을 생성
     *
     * @param doc 도큐먼트 객체
     * @param udrRslt 자원변경에 받은 자원결과 정보
     * @param headerClass 헤더 클래스 정보
     * @return byte[] 생성된 바이트 데이터
     * @throws Exception 예외 발생시 호출
     */
    private byte[] buildResourceXml (Document doc, OZUDRResult udrRslt, OZCommonFileHeader headerClass) throws Exception {
    	OZUDRInfo udrInfo = udrRslt.getUDRInfo();

    	String langStr = StringListCodec.join("#%$oz*&^", udrInfo.getLanguage());

    	Element rootElemAll = (Element)doc.getElementsByTagName("OZRESOURCES").item(0);

    	rootElemAll.setAttribute("LANG", langStr);

    	Node nt = null;
    	Element rootElem = rootElemAll;
    	while (null != (nt = rootElem.getFirstChild())) {
    		rootElem.removeChild(nt);
    	}

    	Resource[] resource = udrInfo.getResource();
    	int childCnt = 0;
    	if (null != resource) {
    		childCnt = resource.length;
    	}
    	rootElem.appendChild(doc.createTextNode("\n\t\t\t"));
    	Element element = null;
    	for (int i=0; i<childCnt; i++) {
    		element = doc.createElement("OZRESOURCE");
    		element.setAttribute("FIELDNAME", resource[i].getName());
    		String child = StringListCodec.join("#%$oz*&^", resource[i].getValue());
    		child = StringUtil2.replaceString(child, "\n", "~OZ#CRLF");
    		child = StringUtil2.replaceString(child, "\t", "~OZ#TAB");
    		element.setAttribute("VALUE", child);
    		element.setAttribute("DESCRIPTION", resource[i].getDesc());

    		rootElem.appendChild(element);

    		if (i != childCnt-1) {
    			rootElem.appendChild(doc.createTextNode("\n\t\t\t"));
    		} else{
    			rootElem.appendChild(doc.createTextNode("\n\t\t"));
    		}
    	}
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();

    	if (null != headerClass) {
			headerClass.WriteHeader(baos);
    	}

    	OutputFormat of = new OutputFormat(doc);
    	XMLSerializer serializer = new XMLSerializer(baos, of);
    	serializer.serialize(doc);

    	return baos.toByteArray();
    }

    /**
     * 문서 암호화 가능 여부를 확인
     *
     * @param fileType 확장자 타입
     * @return true : 암호화가능, false : 암호화 불가능
     */
    private boolean isEncryptableExtension(String fileType) {
        return ((0 == fileType.compareToIgnoreCase("ozf"))
                || (0 == fileType.compareToIgnoreCase("oza"))
                || (0 == fileType.compareToIgnoreCase("ozc"))
                || (0 == fileType.compareToIgnoreCase("ozs"))
                || (0 == fileType.compareToIgnoreCase("ozr"))) ? true : false;
    }

    /**
     * 각 아이템에 대한 암호화 수행 함수
     *
     * @param user  사용자 정보
     * @param itemID 아이템 아이디
     * @return Vector 암호화에 실패한 아이템 목록
     * @throws OZRepositoryException 에러 발생시 예외처리
     */
    public Vector encryptFile (Object user, String[] itemID) throws OZRepositoryException {
        Vector failedFileList = new Vector();
        String fileType = null;
        for (int i=0; i<itemID.length; i++) {
            //파일 확장자는 3바이트로 한정함
            fileType = itemID[i].substring(itemID[i].length()-3);
            if (isEncryptableExtension(fileType)) {
                encryptItem(user, itemID[i], fileType, failedFileList);
            }
        }

        return failedFileList;
    }

    /**
     * 각 아이템에 대한 암호화를 수행하는 메소드
     *
     * @param user  사용자 정보
     * @param itemID 아이템 아이디
     * @param fileType 파일타입
     * @param failureTable 실패한 아이템 목록
     * @throws OZRepositoryException 에러 발생시 예외처리
     */
    private void encryptItem (Object user, String itemID, String fileType, Vector failureTable) throws OZRepositoryException {
        try {
            InputStream docStream = this.getItem(user, itemID, 0);

            String headerName;

            if (fileType.equalsIgnoreCase("ozr")) {
            	headerName = fileType.toUpperCase();
            } else {
            	headerName = fileType.toLowerCase();
            }


            OZCommonFileHeader headerClass = new OZCommonFileHeader(headerName);
            InputStream dataStream = headerClass.FetchHeader(docStream, true);

            IOZItemInfo info = this.repositoryItem.getItemInfo(user, itemID);

            FileOutputStream fos = null;
            String temp_file_name = "";
            if(repositoryItem instanceof RDBRepositoryItem) {
            	temp_file_name = ((RDBRepositoryItem)repositoryItem).getItemPath(itemID);
            } else {
                temp_file_name = this.ROOT_PATH + info.getItemID();
            }


            if (true == "ozR".equals(headerClass.GetHeader())) {
            	ByteArrayOutputStream tmp_baos = new ByteArrayOutputStream();
            	StreamUtil.copy(dataStream, tmp_baos);
            	byte[] tmpBuffer = tmp_baos.toByteArray();
            	tmp_baos.close();
            	tmp_baos = null;

            	dataStream.close();
            	dataStream = null;

			    int offset = 0;
			    int header_version = ((tmpBuffer[offset]& 0xFF) << 24) | ((tmpBuffer[offset + 1]& 0xFF) << 16) | ((tmpBuffer[offset + 2]& 0xFF) << 8) | (tmpBuffer[offset + 3]& 0xFF);

			    //Parameter Set 데이터 공통 부분
			    int parameterSet_size = ((tmpBuffer[offset + 4]& 0xFF) << 24) | ((tmpBuffer[offset + 5]& 0xFF) << 16) | ((tmpBuffer[offset + 6]& 0xFF) << 8) | (tmpBuffer[offset + 7]& 0xFF);
			    offset += 8;

			    if(parameterSet_size > tmpBuffer.length - offset) {
			    	throw new OZCPException("Error occurred during fetching file header; ozr");
			    }

				byte[] parameterSet_value = new byte[parameterSet_size];
				System.arraycopy(tmpBuffer, offset, parameterSet_value, 0, parameterSet_size);

				tmp_baos = new ByteArrayOutputStream();
                boolean isCompressed = true;
				isCompressed = this.encryptStream(new ByteArrayInputStream(parameterSet_value), tmp_baos, "ozr");
				byte[] parameterSet_arr = null;
				if(isCompressed) parameterSet_arr = tmp_baos.toByteArray();
				else             parameterSet_arr = parameterSet_value;

				//Content 데이터 공통 부분
				byte[] content_arr = null;
				byte[] content_res = null;

                boolean res1 = true;
                boolean res2 = true;

			    offset += parameterSet_size;
    			if(header_version>2000) {
				    int content_size = ((tmpBuffer[offset]& 0xFF) << 24) | ((tmpBuffer[offset + 1]& 0xFF) << 16) | ((tmpBuffer[offset + 2]& 0xFF) << 8) | (tmpBuffer[offset + 3]& 0xFF);

				    offset += 4;
				    if(content_size > tmpBuffer.length - offset) {
				    	throw new OZCPException("Error occurred during fetching file header; ozr");
				    }
	    			if(content_size>0) {
				        byte[] content = new byte[content_size];
					    System.arraycopy(tmpBuffer, offset, content, 0, content_size);
		        		tmp_baos = new ByteArrayOutputStream();
		                res1 = this.encryptStream(new ByteArrayInputStream(content), tmp_baos, "odi");
		                if(res1) {
		                	content_arr = tmp_baos.toByteArray();
		                } else {
		                	content_arr = content;
		                }

		                offset = offset + content_size;
	    			}
    				if (offset<tmpBuffer.length) {
    					content_size = tmpBuffer.length - offset;	//남은 리소스 데이터 길이
    					byte[] res = new byte[content_size];
    					System.arraycopy(tmpBuffer, offset, res, 0, content_size);
    					tmp_baos = new ByteArrayOutputStream();
    	                res2 = this.encryptStream(new ByteArrayInputStream(res), tmp_baos, "res");
    	                if(res2) {
    	                	content_res = tmp_baos.toByteArray();
    	                } else {
    	                	content_res = res;
    	                }
    				}
    			} else {
			        byte[] content = new byte[tmpBuffer.length - offset];
				    System.arraycopy(tmpBuffer, offset, content, 0, tmpBuffer.length - offset);
	        		tmp_baos = new ByteArrayOutputStream();
	                res1 = this.encryptStream(new ByteArrayInputStream(content), tmp_baos, "odi");
	                if(res1) {
	                	content_arr = tmp_baos.toByteArray();
	                } else {
	                	content_arr = content;
	                }
    			}

                if(isCompressed==false && res1==false && res2==false) {
                	failureTable.add(itemID);
                } else {
            		FileOutputStream fr = new FileOutputStream(temp_file_name);
        		    DataOutputStream od = new DataOutputStream(fr);
        		    headerClass.WriteHeader(od);

        			od.writeInt(header_version);
					od.writeInt(parameterSet_arr.length);
        			od.write(parameterSet_arr);

	    			if(header_version>2000) {
	        			if(content_arr!=null) {
	        				od.writeInt(content_arr.length);
	        				od.write(content_arr);
	        			} else {
	        				od.writeInt(0);
	        			}

	        			if(content_res!=null) {
	        				od.write(content_res);
	        			}
    				} else {
    					od.write(content_arr);
    				}
        		    od.flush();
        		    fr.close();
                }
            } else {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                if (encryptStream(dataStream, baos, headerName)) {
                    fos = new FileOutputStream(temp_file_name);
                    fos.write(baos.toByteArray());
                    fos.flush();
                    fos.close();
                } else {
                    failureTable.add(itemID);
                }
            }
        } catch (Exception ex) {
            cat.error("Item Encrypt error : " + ex.getMessage(), ex);
            failureTable.add(itemID);
        }
    }

    /**
     * 스트림내의 아이템에 대한 암호화를 수행.
     *
     * @param dataStream  데이터 스트림
     * @param baos 출력 스트림
     * @param fileType 파일타입
     * @return true : 암호화성공 , false : 암호화 실패
     * @throws OZRepositoryException 에러 발생시 예외처리
     */
    private boolean encryptStream (InputStream dataStream, OutputStream baos, String fileType) throws OZRepositoryException {
        try {
			String headerType;
			if (fileType.equalsIgnoreCase("ozr")) {
				headerType = fileType.toUpperCase();
            } else {
				headerType = fileType.toLowerCase();
            }


            OZCommonFileHeader headerClass = new OZCommonFileHeader(headerType);

            ByteArrayOutputStream tmp_baos = new ByteArrayOutputStream();
        	StreamUtil.copy(dataStream, tmp_baos);
        	dataStream.close();
        	dataStream = null;

        	byte[] tmpBuffer = tmp_baos.toByteArray();

        	if(!(headerClass.GetDescription()==null || headerClass.GetDescription().length<=1 || headerClass.GetDescription()[0]!='@')) {
        		return false;
        	}

			String key = headerClass.GetUserPassKey(11);
			if (null == key) {
				cat.warn("Encrypt the license file could not be found.");
				return false;
			}

	        ByteArrayOutputStream baosZip = new ByteArrayOutputStream();
	        headerClass.SetDescriptionText(headerClass.GetDescription(key));
			if (headerClass.GetVersion().v1==0 &&
				headerClass.GetVersion().v2==0 &&
				headerClass.GetVersion().v3==0 &&
				headerClass.GetVersion().v4==0) {
				headerClass.SetVersion(new VERSION_INFO(3, 0, 0, 0));
			}
	        headerClass.WriteHeader(baosZip);

			ByteArrayOutputStream baosGz = new ByteArrayOutputStream();
			GZIPOutputStream gzos = new GZIPOutputStream(baosGz);
			gzos.write(tmpBuffer, 0, tmpBuffer.length);
			gzos.flush();
			gzos.close();

			tmpBuffer = baosGz.toByteArray();

            ByteArrayOutputStream baosEn = new ByteArrayOutputStream();
			EncryptedOutputStream eos = new EncryptedOutputStream(baosEn, key, true);
			eos.writeEncrypted(tmpBuffer, 0, tmpBuffer.length);
		    eos.flush();
		    eos.close();

		    byte[] buffer = baosZip.toByteArray();
		    baos.write(buffer);

		    buffer = baosEn.toByteArray();
		    baos.write(buffer);
            baos.flush();
            baos.close();
            baosZip.close();
            baosGz.close();
            baosEn.close();
            baosZip = null;
            baosGz = null;
            baosEn = null;

            buffer = null;
            return true;
        } catch (Exception ex) {
            cat.error("Item Encrypt error : " + ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * 카테고리 아이디에 의해 암호화 수행, 하위 카테고리 포함여부 정보를 반환.
     *
     * @param user 사용자 정보
     * @param categoryID 카테고리 아이디
     * @param isIncludeSubCategory 하위 카테고리 포함여부
     * @return Vector 암호화에 실패한 아이템 목록
     * @throws OZRepositoryException 에러 발생시 예외처리
     */
    public Vector encryptFile (Object user, String categoryID, boolean isIncludeSubCategory) throws OZRepositoryException {
        Vector failedFileList = new Vector();

        IOZItemInfoList list = this.repositoryCategory.getItemListInCategory(user, categoryID);
        String fileType = null;
        for (int i=0; i<list.getSize(); i++) {
            IOZItemInfo info = list.getItemInfo(i);

            //파일 확장자는 3바이트로 한정함
            fileType = info.getItemID().substring(info.getItemID().length()-3);
            if (isEncryptableExtension(fileType)) {
                encryptItem(user, info.getItemID(), fileType, failedFileList);
            }
        }
        list = null;

        if (isIncludeSubCategory) {
            IOZCategoryInfoList catlist = this.repositoryCategory.getCategoryListInCategory(user, categoryID, true);
            for (int i=0; i<catlist.getSize(); i++) {
                IOZCategoryInfo info = catlist.getCategoryInfo(i);

                if (categoryID.equalsIgnoreCase(info.getCategoryID())) {
                    continue;
                }

                list = this.repositoryCategory.getItemListInCategory(user, info.getCategoryID());
                for (int j=0; j<list.getSize(); j++) {
                    IOZItemInfo item = list.getItemInfo(j);
                    //파일 확장자는 3바이트로 한정함
                    fileType = item.getItemID().substring(item.getItemID().length()-3);
                    if (isEncryptableExtension(fileType)) {
                        encryptItem(user, item.getItemID(), fileType, failedFileList);
                    }
                }

            }
        }

        return failedFileList;
    }

    /**
     * 암호화된 파일들에 대해서 복호화(Decrypt)를 수행하는 메소드.
     *
     * @param user 사용자 정보
     * @param itemID 아이템 아이디
     * @return Vector 복호화에 실패한 아이템 목록
     * @throws OZRepositoryException 에러 발생시 예외처리
     */
    public Vector decryptFile (Object user, String[] itemID) throws OZRepositoryException {
        Vector failedFileList = new Vector();
        String fileType = null;
        for (int i=0; i<itemID.length; i++) {
            //파일 확장자는 3바이트로 한정함
            fileType = itemID[i].substring(itemID[i].length()-3);
            if (isEncryptableExtension(fileType)) {
                decryptItem(user, itemID[i], fileType, failedFileList);
            } else {
            	failedFileList.add(itemID[i]);
            }
        }

        return failedFileList;
    }

    /**
     * 암호화된 각 파일 아이템에 대해서 복호화를 수행
     *
     * @param user 사용자 정보
     * @param itemID 복호화할 아이템 아이디
     * @param fileType 파일타입
     * @param failureTable 실패한 아이템 목록
     * @throws OZRepositoryException 에러 발생시 예외처리
     */
    private void decryptItem (Object user, String itemID, String fileType, Vector failureTable) throws OZRepositoryException {
        try {
            InputStream docStream = this.getItem(user, itemID, 0);

            String headerName;

            if (fileType.equalsIgnoreCase("ozr")) {
            	headerName = fileType.toUpperCase();
            } else {
            	headerName = fileType.toLowerCase();
            }


            OZCommonFileHeader headerClass = new OZCommonFileHeader(headerName);
            InputStream dataStream = headerClass.FetchHeader(docStream, true);

			ByteArrayOutputStream tmp_baos = new ByteArrayOutputStream();
        	StreamUtil.copy(dataStream, tmp_baos);
        	byte[] tmpBuffer = tmp_baos.toByteArray();
        	tmp_baos.close();
        	tmp_baos = null;

        	dataStream.close();
        	dataStream = null;

            IOZItemInfo info = this.repositoryItem.getItemInfo(user, itemID);

            FileOutputStream fos = null;
            String temp_file_name = "";

            if(repositoryItem instanceof RDBRepositoryItem) {
            	temp_file_name = ((RDBRepositoryItem)repositoryItem).getItemPath(itemID);
            } else {
            	temp_file_name = this.ROOT_PATH + info.getItemID();
            }


            fos = new FileOutputStream(temp_file_name);
            //헤더 없는 XML 데이터가 아니면 헤더를 다시 쓴다.
            if ( headerName.equalsIgnoreCase(headerClass.GetHeader()) || tmpBuffer.length <= 5 ||
                tmpBuffer[0] != '<' || tmpBuffer[1] != '?' || tmpBuffer[2] != 'x' || tmpBuffer[3] != 'm' ||
                tmpBuffer[4] != 'l' ) {
                headerClass.SetDescriptionText("OZ file");

                headerClass.WriteHeader(fos);
            }

            fos.write(tmpBuffer);
            tmpBuffer = null;

            fos.flush();
            fos.close();
        } catch (Exception ex) {
            cat.error("Item Decrypt error : " + ex.getMessage(), ex);
            failureTable.add(itemID);
        }
    }

    /**
     * 카테고리 아이디와 하위카테고리의 포함유무로 각 문서파일에대해서 복호화를 수행
     *
     * @param user 사용자 정보
     * @param categoryID 카테고리 아이디
     * @param isIncludeSubCategory 하위 카테고리 포함여부
     * @return Vector 복호화에 실패한 아이템 목록
     * @throws OZRepositoryException 에러 발생시 예외처리
     */
    public Vector decryptFile (Object user, String categoryID, boolean isIncludeSubCategory) throws OZRepositoryException {
        Vector failedFileList = new Vector();

        IOZItemInfoList list = this.repositoryCategory.getItemListInCategory(user, categoryID);
        String fileType = null;
        for (int i=0; i<list.getSize(); i++) {
            IOZItemInfo info = list.getItemInfo(i);

            //파일 확장자는 3바이트로 한정함
            fileType = info.getItemID().substring(info.getItemID().length()-3);
            if (isEncryptableExtension(fileType)) {
                decryptItem(user, info.getItemID(), fileType, failedFileList);
            }
        }
        list = null;

        if (isIncludeSubCategory) {
            IOZCategoryInfoList catlist = this.repositoryCategory.getCategoryListInCategory(user, categoryID, true);
            for (int i=0; i<catlist.getSize(); i++) {
                IOZCategoryInfo info = catlist.getCategoryInfo(i);

                if (categoryID.equalsIgnoreCase(info.getCategoryID())) {
                    continue;
                }

                list = this.repositoryCategory.getItemListInCategory(user, info.getCategoryID());
                for (int j=0; j<list.getSize(); j++) {
                    IOZItemInfo item = list.getItemInfo(j);
                    //파일 확장자는 3바이트로 한정함
                    fileType = item.getItemID().substring(item.getItemID().length()-3);
                    if (isEncryptableExtension(fileType)) {
                        decryptItem(user, item.getItemID(), fileType, failedFileList);
                    }
                }
            }
        }

        return failedFileList;
    }

    /**
     * 지정한 시점의 히스토리 아이템 스트림을 반환한다.
     *
     * @param historyObject 히스토리 객체
     * @param user 사용자 정보
     * @param itemID 아이템 아이디 정보
     * @param view_date 날짜정보
     * @param compress 압축유무 정보
     * @param dontChange odi 아이템을 object stream으로 변환할지 여부
     * @return InputStream 스트림 데이터
     * @throws OZRepositoryException 에러 발생시 예외처리
     */
    public InputStream getHistoryItemByDatetime (IOZRepositoryItemHistory historyObject, Object user, String itemID, long view_date, boolean compress, boolean dontChange) throws OZRepositoryException {
    	InputStream itemStream = ((OZRepositoryItemHistory)historyObject).getHistoryItemByDatetime(user, itemID, view_date);
    	long[] compareFileModifiedTime = new long[1];
    	long[] lastSyncTimes = new long[1];
    	System.arraycopy(lastSyncTimes,0,compareFileModifiedTime,0,lastSyncTimes.length);
    	IOZItemInfo[] infoList = new IOZItemInfo[1];
    	infoList[0] = this.repositoryItem.getItemInfo(user, itemID);

    	String extension = itemID.substring(itemID.length()-3);

    	if (dontChange && (extension.equalsIgnoreCase("odi") || extension.equals("ozR"))) {
    		itemStream = getVersionObjStream(user, infoList, compress, itemStream, compareFileModifiedTime, lastSyncTimes);
    	}

    	return itemStream;
    }

	private InputStream getVersionObjStream(Object user, IOZItemInfo[] infoList, boolean compress, InputStream itemStream, long[] compareFileModifiedTime, long[] lastSyncTimes) throws OZRepositoryException {

		boolean withAttr = true;
		int index = 0;

		if (null != itemStream) {
			InputStream objStream;

			cat.debug("Rebuilding obj stream; " + infoList[index].getItemID());
			try {
				ByteArrayInputStream objStream2 = new ByteArrayInputStream(createObjstream(user, itemStream, infoList[index].getItemID(), withAttr));
				objStream = objStream2;
				cat.debug("New objstream file was created");
				return objStream;
			} catch (Exception ex) {
				String errText = "Fail to create obj stream: " + infoList[index].getItemID();
				cat.error(errText, ex);
	        	throw new OZRepositoryException(errText + " " + ex.getMessage());
			} finally {
				if(null != itemStream) try{itemStream.close();} catch(Exception ex) {}
			}
		}

		return null;
	}

    /**
     * 요청된 아이템들의 지정 시점 버전을 압축한 리포지토리 스트림을 추출한다.
     *
     * @param user 사용자객체
     * @param itemID 요청 아이템 아이디
     * @return InputStream 리포지토리 스트림 정보
     * @throws OZRepositoryException 리포지토리 예외 발생시 예외처리
     */
	public InputStream distributeRepositoryByDatetime(Object user, String[] itemID) throws OZRepositoryException {
		ItemNameFilter filter = new ItemNameFilter();
		Vector itemsInfo = new Vector();

		for (int i=0; i<itemID.length; i++) {
			if(filter.accept(null, itemID[i])) {
				itemsInfo.add(((OZRepositoryItem)getOZRepositoryItem()).getItemInfo(user, itemID[i]));
			}
		}

		IOZItemInfo[] infos = new IOZItemInfo[itemsInfo.size()];
		for (int i=0; i<itemsInfo.size(); i++) {
			infos[i] = (IOZItemInfo)itemsInfo.get(i);
		}
		return zipItemsByVersion(user, infos, true);
	}

	/**
	 * 지정 시점 버전의 아이템들을 Zip에 추가
	 *
     * @param user 사용자객체
	 * @param infos 아이템정보 배열
	 * @param withAttr 사용되지 않음
	 * @return InputStream ZIP 스트림 정보
	 * @throws OZRepositoryException 리포지토리 예외 발생시 예외처리
	 */
	private InputStream zipItemsByVersion(Object user, IOZItemInfo[] infos, boolean withAttr) throws OZRepositoryException {
		String[] itemID = new String[infos.length];
		int[] errorCodes = new int[infos.length];
		String[] errorMessages = new String[infos.length];
		int[] itemVersions = new int[infos.length];
		long[] compareFileModifiedTime = new long[infos.length];
		long[] lastSyncTimes = new long[infos.length];

		if(infos.length == 0) throw new OZRepositoryException(10606031, "Not exist items");

		InputStream[] itemStreams = new InputStream[itemID.length];
		for (int i=0; i<infos.length; i++) {
			itemVersions[i] = ((OZRepositoryItem)getOZRepositoryItem()).getItemVersionByDatetime(user, infos[i].getItemID());
			compareFileModifiedTime[i] = 0L;
			lastSyncTimes[i] = 0L;
			itemID[i] = infos[i].getItemID();
			itemStreams[i] = ((OZRepositoryItemHistory)repositoryItemHistory).getItemByVersion(user, itemID[i], itemVersions[i]);
		}

		ZipOutputStream zipStream = null;
		MemoryOutputStream baos = null;

		try {
			baos = new MemoryOutputStream();
			zipStream = new ZipOutputStream(baos);
			for (int i=0; i<itemStreams.length; i++) {
				if (itemStreams[i] != null) {
					try {
						if (infos[i].getItemID().toUpperCase().endsWith(".ODI")) {
							itemStreams[i] = buildVersionObjStream(user, infos[i], true, itemStreams[i]);

							if (itemID[i].startsWith("/")) {
								zipStream.putNextEntry(new ZipEntry(itemID[i].substring(1) + ".obj_stream" + ".zip"));
							} else {
								zipStream.putNextEntry(new ZipEntry(itemID[i] + ".obj_stream" + ".zip"));
							}
						} else if (itemID[i].startsWith("/")) {
							zipStream.putNextEntry(new ZipEntry(itemID[i].substring(1)));
						} else {
							zipStream.putNextEntry(new ZipEntry(itemID[i]));
						}

						byte[] buffer = new byte[1024];
						int len;
						while ((len = itemStreams[i].read(buffer)) > 0) {
							zipStream.write(buffer, 0, len);
						}
					} catch (Exception ex) {
						cat.error(ex.getMessage(), ex);
						throw new OZRepositoryException(10606031, "Fail to compress : " + ex.getMessage());
					} finally {
						try {
							itemStreams[i].close();
                        } catch (IOException ex) {}
					}
				}
			}
		} catch (Exception ex) {
			throw new OZRepositoryException(10606031, "Fail to compress : " + ex.getMessage());
		} finally {
			try {
				zipStream.closeEntry();
				zipStream.close();
				baos.close();
            } catch (Exception ex) {}
		}

		return new ByteArrayInputStream(baos.getBuffer(), 0, baos.size());
	}

	/**
	 * 지정 시점 버전의 odi 아이템으로 object stream을 생성한다.
	 *
     * @param user 사용자객체
	 * @param info odi아이템의 정보
	 * @param compress 압축여부
	 * @param itemStream odi 아이템의 스트림
 	 * @return InputStream 스트림정보
 	 * @throws OZRepositoryException 리포지토리 예외 발생시 예외처리
	 */
	private InputStream buildVersionObjStream(Object user, IOZItemInfo info, boolean compress, InputStream itemStream) throws OZRepositoryException {
		boolean withAttr = true;
		String entryName;
		if (info.getItemID().startsWith("/")) {
			entryName = info.getItemID().substring(1) + ".obj_stream" + ".zip";
		} else {
			entryName = info.getItemID() + ".obj_stream" + ".zip";
		}

		if (null != itemStream) {
			InputStream objStream;

			cat.debug("Rebuilding obj stream; " + info.getItemID());
			try {
				if (compress) {
					objStream = ZipUtil.zip(new ByteArrayInputStream(createObjstream(user, itemStream, info.getItemID(), withAttr)), entryName);
				} else {
					objStream = new ByteArrayInputStream(createObjstream(user, itemStream, info.getItemID(), withAttr));
				}
				cat.debug("New objstream file was created");
			} catch (Exception ex) {
				String errText = "Fail to create obj stream: " + info.getItemID();
				cat.error(errText, ex);
	        	throw new OZRepositoryException(errText + " " + ex.getMessage());
			} finally {
				if(null != itemStream) try{itemStream.close();} catch(Exception ex) {}
			}
			return objStream;
		}

		return null;
	}

    /**
     * 배포되어져야 하는 아이템을 수집하여 배포 경로에 저장한다.
     *
     * @param user 사용자 객체
     * @param categoryScopes 배포할 카테고리 아이디 리스트
     * @param itemIDs 배포할 아이템 아이디의 리스트
     * @param itemVersion 아이템 버전 (0 미만이면 최신 버전)
     * @param accessType 접근 타입
     * @return true : 배포성공, false : 배포실패
     * @throws OZRepositoryException 에러 발생시 예외처리
     */
    public boolean distributeItem (Object user, String[] categoryScopes, String[] itemIDs, int itemVersion,
  		int accessType) throws OZRepositoryException {
    	boolean successFlag = true;

		ArrayList aList = new ArrayList();
		ArrayList paths = new ArrayList();

		for (String categoryScope : categoryScopes) {
			if (null != this.repositoryCategory) {
				//하위카테고리 조회
				IOZCategoryInfoList tree_info = this.repositoryCategory.getCategoryListInCategory(user, categoryScope, true);
    			for (int i=0; i<tree_info.getSize(); i++) {
    				IOZCategoryInfo info = tree_info.getCategoryInfo(i);

    				//카테고리 배열 만들기
    				if (info.getCategoryID() != null) {
    					paths.add(info.getCategoryID());
    				}

    				IOZItemInfo[] item = this.repositoryCategory.getItemListInCategory(user, info.getCategoryID()).getItemInfos();
    				for (IOZItemInfo anItem : item) {
						aList.add(anItem.getItemID());
					}
    			}
			}
		}

		if (null != itemIDs) {
			for (String item : itemIDs) {
				aList.add(item);
			}
		}

		String[] items = (String[])aList.toArray(new String[0]);

		long[] compareFileModifiedTime = new long[items.length];
		boolean[] compress_flags = new boolean[items.length];
		boolean[] returnObjStream = new boolean[items.length];

		int[] err_codes = new int[items.length];
		String[] err_messages = new String[items.length];

		long historyTime = 0;

		for (int i=0; i<items.length; i++) {
			compareFileModifiedTime[i] = 0L;
			compress_flags[i] = false;
			returnObjStream[i] = false;
		}

		try {
			InputStream[] data = new InputStream[items.length];

			if (itemVersion<0) {
				data = this.getItems(user, items, compress_flags, returnObjStream, compareFileModifiedTime, err_codes, err_messages, historyTime, accessType);
			} else {
				data[0] = ((OZRepositoryItemHistory)this.repositoryItemHistory).getItemByVersion(user, items[0], itemVersion);
			}

    		successFlag = distributeItem(user, (String[])paths.toArray(new String[0]), items, data);
		} catch (OZRepositoryException ex) {
			ex.printStackTrace();
			successFlag = false;
		} catch (Exception ex) {
			ex.printStackTrace();
			successFlag = false;
		}

		return successFlag;
    }

    /**
     * 배포항목들을 배포 경로 아래에 카테고리 구조대로 생성
     *
     * @param user 사용자 객체
     * @param categoryIDs 카테고리 아이디 리스트
     * @param itemPaths 아이템 경로
     * @param itemStreams 아이템 스트림
     * @return true : 배포성공,  false : 배포실패
     * @throws OZRepositoryException 에러 발생시 예외처리
     */
    public boolean distributeItem (Object user, String[] categoryIDs, String[] itemPaths, InputStream[] itemStreams) throws OZRepositoryException {
        BufferedOutputStream bos = null;

        if (itemPaths == null)    throw new OZRepositoryException(10606001, "ERROR : Item Name is null.");

        boolean successFlag = true;

        String[] path_token = null;
        bos = null;
        OZFileWapper outputFile = null;

        for (String categoryID : categoryIDs) {
			outputFile = new OZFileWapper(null, distributePath, categoryID);
    		if (!outputFile.isDirectory()) {
    			outputFile.mkdirs();
    		}
		}

        for (int i=0; i<itemPaths.length; i++) {
        	path_token = FilePathUtil.splitPath(itemPaths[i]);
        	if (itemStreams[i] == null) {
        		successFlag = false;
    			cat.warn("Fail to distribute to the server path : " + itemPaths[i]);
    			continue;
        	}
    		outputFile = new OZFileWapper(null, distributePath, path_token[0]);
			OZFileWapper difile = new OZFileWapper(null, distributePath, path_token[0], path_token[1]);

			try {
	    		if (!outputFile.isDirectory()) {
	    			outputFile.mkdirs();
	    		}

	    		bos = new BufferedOutputStream(difile.getOutputStream());
        		int len = 0;
	            byte[] buff = new byte[8192];
	            while (itemStreams[i] != null && (len = itemStreams[i].read(buff)) >= 0) {
	            	bos.write(buff, 0, len);
	            }
    			cat.info("Success to distribute to the server path : " + itemPaths[i]);
			} catch (Exception ex) {
    			cat.warn("Fail to distribute to the server path : " + itemPaths[i]);
    			if(difile != null) difile.delete();
	    		successFlag = false;
        	} finally {
        		if(bos!=null) try{bos.close();}catch(IOException ignore){}
	        }
        }
        return successFlag;
    }

    public void debug(String message) {
      if (!StringUtil2.isEmpty(OZThreadLocal.get())) {
        forceDebug.setPriority("FORCEDEBUG");
        forceDebug.debug(message);
      } else {
        cat.debug(message);
      }
    }
    public void warn(String message, Throwable t) {
      if (!StringUtil2.isEmpty(OZThreadLocal.get())) {
        forceDebug.setPriority("FORCEDEBUG");
        forceDebug.warn(message, t);
      } else {
        cat.warn(message, t);
      }
    }
    public void error(String message) {
      if (!StringUtil2.isEmpty(OZThreadLocal.get())) {
        forceDebug.setPriority("FORCEDEBUG");
        forceDebug.error(message);
      } else {
        cat.error(message);
      }
    }
    public void error(String message, Throwable t) {
      if (!StringUtil2.isEmpty(OZThreadLocal.get())) {
        forceDebug.setPriority("FORCEDEBUG");
        forceDebug.error(message, t);
      } else {
        cat.error(message, t);
      }
    }
}
