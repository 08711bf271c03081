/*
 * Runs the product license check and publishes the results as static state that the rest of the
 * server reads. check and checkEx pass version data and the logger to a LicenseChecker and treat
 * each result whose error slot is null as a valid license. For each LicenseEntry with that name
 * they copy feature switches, client limits, the request URI and paper counts into static fields,
 * then return null on success or an error text. setMaxClient parses MAX-CLIENT into the shared
 * LicenseMaxCountInfo, and allowViewerTypeLicenseCheck later rejects viewers not listed in
 * ALLOW-VIEWER.
 */
package oz.server;

import com.forcs.log4oz.OZLog;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.Environment;
import oz.framework.license.RepositoryExternalLogin;
import oz.framework.log.OZLogManager;
import oz.system2.LicenseChecker;
import oz.system2.LicenseEntry;
import oz.system2.LicenseException;
import oz.system2.LicenseMaxCountInfo;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

public class LicenseHandler
{
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.LOG_VERSION);

	/**
	 * License type codes; check and checkEx pass these same 0, 1 and 2 to
	 * ResourceManager.setLicenseType for a plain, -REPORT or -APPLICATION license.
	 */
	public static final int LICENSE_ALLPRODUCTS = 0;
	public static final int LICENSE_REPORT = 1;
	public static final int LICENSE_APPLICATION = 2;

	// Clear Quest로 연결가능 여부 
	public static boolean isClearQuest = false;
	// WebService 사용 여부
	public static boolean isWebService = false;
	// ServerBind 사용 여부
	public static boolean isServerBind = false;	
	// eForm 사용 여부
	public static boolean isEform = false;	

	/**
	 * Set by check when the key code equals OZ-SERVER-FRAMEWORK-DAEMON in any case, and never
	 * reset here; while it is true, neither check method reads REQUEST-URI.
	 */
	public static boolean isDaemon = false;
	// submonitor 사용 여부
	public static boolean isSubMonitor = false;
	// dialogueFlow 사용 여부
	public static boolean isDialogueFlow = false;
	//Hand Writing 사용 여부
	public static boolean isHandWriting = false;
    //Braille 사용 여부
    public static boolean isBraille = false;
	//multi screen license
	public static int nMultiScreenLic = 0;
	
	/**
	 * Keys are lowercase viewer names, so the trimmed, lowercased ALLOW-VIEWER names match
	 * regardless of case; iPhone and iOS share one flag.
	 */
	private static HashMap viewerNameToFlag = new HashMap();
	/**
	 * Reverse map used for error messages; since iPhone and iOS share a flag, that flag maps back
	 * to iOS, and 0 maps to NONE.
	 */
	private static HashMap viewerFlagToName = new HashMap();
	/**
	 * Flags allowed by ALLOW-VIEWER, keyed by flag with the lowercase name as value; empty means
	 * no viewer restriction, and entries are only ever added.
	 */
	private static HashMap allowedViewerFlags = new HashMap();
	static {
		viewerNameToFlag.put("ActiveX".toLowerCase(), new Integer(1));
		viewerNameToFlag.put("Applet".toLowerCase(), new Integer(256));
		viewerNameToFlag.put("WPF".toLowerCase(), new Integer(4096));
		viewerNameToFlag.put("Silverlight".toLowerCase(), new Integer(8192));
		viewerNameToFlag.put("Flash".toLowerCase(), new Integer(65536));
		viewerNameToFlag.put("Android".toLowerCase(), new Integer(16777216));
		viewerNameToFlag.put("iPhone".toLowerCase(), new Integer(1048576));
		viewerNameToFlag.put("iOS".toLowerCase(), new Integer(1048576));
		viewerNameToFlag.put("HTML".toLowerCase(), new Integer(268435456));
		viewerNameToFlag.put("WinRT".toLowerCase(), new Integer(2097152));
		
		viewerFlagToName.put(new Integer(0), "NONE");
		viewerFlagToName.put(new Integer(1), "ActiveX");
		viewerFlagToName.put(new Integer(256), "Applet");
		viewerFlagToName.put(new Integer(4096), "WPF");
		viewerFlagToName.put(new Integer(8192), "Silverlight");
		viewerFlagToName.put(new Integer(65536), "Flash");
		viewerFlagToName.put(new Integer(16777216), "Android");
		viewerFlagToName.put(new Integer(1048576), "iOS");
		viewerFlagToName.put(new Integer(268435456), "HTML");
		viewerFlagToName.put(new Integer(2097152), "WinRT");
	}
	
	/**
	 * One shared instance: setMaxClient and initMaxClient change it in place, and getOZClientInfo
	 * hands out that same object.
	 */
	private static LicenseMaxCountInfo clientInfo = new LicenseMaxCountInfo();
	/**
	 * 
	 * @return 클라이언트 정보 (LicenseMaxCountInfo)
	 */
	public static LicenseMaxCountInfo getOZClientInfo(){
		return clientInfo;
	}
	/**
	 * Null until a license entry is read outside daemon or bare standalone mode; a REQUEST-URI of
	 * any, in any case, is stored as an empty string.
	 */
	public static String requestURI = null;	//라이센스를 특정 URI에서만 쓴다.

	//oz.paper.client : ozpaper용 사용자 커넥션수, ozr 파일 수
	private static int paperBoxUser  = 0;
	/**
	 * Set from OZPAPER-OZRCOUNT through StringUtil2.toInt with 0 as the fallback argument, just as
	 * paperBoxUser is set from OZPAPER-USERS.
	 */
	private static int paperOZRCount = 0; 
	
	public static void allowViewerTypeLicenseCheck(Environment env) throws OZCPException {
		// The check applies only when the environment's viewer type is 1, some license allowed a
		// viewer, and the reported viewer flag is non-zero; otherwise it passes without looking at
		// the flag.
		if (env.getViewerType() != 1) return;
		if (allowedViewerFlags.size() == 0) return;
		if (env.getRViewerType() == 0) return;
		
		if (allowedViewerFlags.containsKey(new Integer(env.getRViewerType()))) {
			return;
		}
		
		// The name comes from viewerFlagToName, so a rejected Flash viewer (65536) yields The
		// Flash Viewer does not have a license.
		String vn = (String) viewerFlagToName.get(new Integer(env.getRViewerType()));
		throw new OZCPException(10611001, "The " + vn + " Viewer does not have a license."); 
	}
	
	/**
	 * keyCode must not be null, since it is compared first. A caller's params map receives the
	 * version entries and logger, and a null map is replaced by a new Hashtable. Returns null when
	 * at least one license is valid, otherwise the joined error texts or the LicenseException
	 * details.
	 */
	public final static String check(String servicePack, String keyCode, String maxUser, int compNum, Map params)
	{  
		// Marked before the try, so the daemon flag is set even when the license check then fails.
		if (keyCode.equalsIgnoreCase("OZ-SERVER-FRAMEWORK-DAEMON")) {
			isDaemon = true;
		}
		
		try
		{
			// Registers the license strings first; the loop below reads the matching LicenseEntry
			// objects back from RepositoryExternalLogin.getLicenseEntries.
			RepositoryExternalLogin.setLicenseInfo(servicePack, keyCode, maxUser);
			LicenseChecker c = new LicenseChecker();
			if (params == null) params = new Hashtable();
			params.put("MAJOR_VERSION", OZServer.MAJOR_VERSION);
			params.put("MINOR_VERSION", OZServer.MINOR_VERSION);
			params.put("VERSION", OZServer.VERSION);
			params.put("OZLOG", cat);
			// Row 0 holds an error text per license, with null meaning that license is valid, and
			// row 1 holds the license name at the same index.
			String[][] applets = c.check(servicePack, keyCode, maxUser, params);
			
			boolean bValidLic	= false;	
			String sInvalidMsg	= "";
			 
			
			for ( int i = 0; i < applets[0].length; i++) {
				if (applets[0][i] == null) {
					String licInfo = applets[1][i];
 
					// Strips the key code prefix so only the suffix is left: with key code K and
					// license name K-REPORT, licInfo becomes -REPORT; the special license keeps
					// its full name.
					if ( !licInfo.equalsIgnoreCase("OZ-SERVER-FRAMEWORK-SPECIAL") ) 
						licInfo = applets[1][i].substring(keyCode.length());

					LicenseEntry[] les = RepositoryExternalLogin.getLicenseEntries();
					for (int j = 0; j < les.length; j++) {
						// Entries are matched by exact name, and each match overwrites the static
						// feature flags, so when several entries match, the last one decides.
						if (les[j].getName().equals(applets[1][i])) {
							// WebService 허용 여부
							String isAllowedWebService = les[j].getProperty("USE-WEBSERVICE");
							isWebService = ("true".equalsIgnoreCase(isAllowedWebService));
							
							// Clear Quest으로 연결가능 여부 
							String isAllowIssue = les[j].getProperty("USE-CLEARQUEST");
							isClearQuest = ("true".equalsIgnoreCase(isAllowIssue));
							
							// ServerBind 연결 가능 여부 
							String isAllowSB = les[j].getProperty("USE-SERVERBIND");
							isServerBind  = ("true".equalsIgnoreCase(isAllowSB));
							
							// eForm 사용 여부
							String isAllowEForm = les[j].getProperty("USE-EFORM");
							isEform  = ("true".equalsIgnoreCase(isAllowEForm));						
							
							// SubMonitor 사용 여부
							String useSubMonitor = les[j].getProperty("USE-SUBMONITOR");
							// Unlike the other switches, a false or missing USE-SUBMONITOR leaves
							// isSubMonitor and bit 1 of nMultiScreenLic as they were, because the
							// bit is only OR-ed in.
							if (useSubMonitor != null && "true".equalsIgnoreCase(useSubMonitor)) {
								LicenseHandler.nMultiScreenLic |= 1;
								isSubMonitor = true;
							}
							
							// DialogueFlow 사용 여부
							String useDialogueFlow = les[j].getProperty("USE-DIALOGUEFLOW");
							isDialogueFlow =("true".equalsIgnoreCase(useDialogueFlow));

							//Hand Writing
							String useHandWriting = les[j].getProperty("USE-HANDWRITING");
							isHandWriting =("true".equalsIgnoreCase(useHandWriting));
							
							//Braille
							String useBraille = les[j].getProperty("USE-BRAILLE");
							isBraille =("true".equalsIgnoreCase(useBraille));
							
							// 허용 Viewer Type 설정
							String onlyActiveXViewerMode = les[j].getProperty("ALLOW-VIEWER");
							// A value such as HTML, Android adds flags 268435456 and 16777216;
							// names not in viewerNameToFlag are skipped.
							if (onlyActiveXViewerMode != null && !"".equals(onlyActiveXViewerMode)) {
								String[] vns = StringUtil2.split(onlyActiveXViewerMode, ",");
								for (int y = 0; y < vns.length; y++) {
									String vn = vns[y].trim().toLowerCase();
									if (viewerNameToFlag.containsKey(vn)) {
										Integer flag = (Integer) viewerNameToFlag.get(vn);
										allowedViewerFlags.put(flag, vn);
									}
								}
								
							}
							// REPORT,APPLICATION 라이센스를 무시할 수 있는 라이센스가 있는지 체크
							if ( licInfo.equalsIgnoreCase("OZ-SERVER-FRAMEWORK-SPECIAL") ){
								// The special license takes its type from FOR-ALLOW, and any other
								// value gives type 0; its name matches none of the suffix cases
								// below, so this choice is not overwritten.
								String forallow= les[j].getProperty("FOR-ALLOW");
								if("REPORT".equalsIgnoreCase(forallow) )
									ResourceManager.setLicenseType( 1, "REPORT");
								else if("APPLICATION".equalsIgnoreCase(forallow) )
									ResourceManager.setLicenseType( 2, "APPLICATION");
								else{
									ResourceManager.setLicenseType( 0, "");
								}
							} 
							//상용모드시 라이센스 최대 클라이언트 정보 저장
							setMaxClient(les[j]);
							//상용모드시 RequestURI 정보 저장
							if ( ! (isDaemon || OZServer.isBareStandAlone)) {
								// Read only outside daemon and bare standalone mode, then trimmed,
								// with any normalized to an empty string.
								requestURI = les[j].getProperty("REQUEST-URI");
								if( requestURI != null) requestURI = requestURI.trim();
								if( requestURI != null && requestURI.equalsIgnoreCase("any") ) requestURI = "";
							}
							//oz.paper.client에서 사용되는 커넥션 수 지정
							setPaperBoxUser(StringUtil2.toInt(les[j].getProperty("OZPAPER-USERS"),0 ));
							//Viewer에서 열리는 ozr파일 수 지정
							setPaperOZRCount(StringUtil2.toInt(les[j].getProperty("OZPAPER-OZRCOUNT"),0 ));
						}
					}
					
					// One valid license is enough: the method then returns null, and error texts
					// gathered from other licenses are dropped.
					bValidLic = true;
					
					// 라이센스 타입 설정
					if ( licInfo.equals("") ) {
						// Suffix mapping: no suffix gives type 0, -REPORT type 1 and -APPLICATION
						// type 2; any other suffix leaves the type as it was.
						ResourceManager.setLicenseType( 0, licInfo);
					}else if ( licInfo.equals("-REPORT") ) {
						ResourceManager.setLicenseType( 1, "REPORT");
					}else if ( licInfo.equals("-APPLICATION") ) {
						ResourceManager.setLicenseType( 2, "APPLICATION");
					} 
					 
				}else {
					// Error texts are appended back to back with no separator.
					sInvalidMsg += applets[0][i];
				}
			}
			
			return bValidLic ? null : sInvalidMsg;
			
		} catch (LicenseException e) {
			
			// Only LicenseException is caught here; its full information is logged and returned as
			// the error text, while other exceptions propagate to the caller.
			String message = e.getAllInformation();
			cat.error(message);
			return message;
		}
	}

	/**
	 * MAX-CLIENT로 설정된 속성값을 설정.
	 * @param license
	 */
	public static void setMaxClient(LicenseEntry license) {

		// Parses MAX-CLIENT as semicolon-separated KEY:VALUE pairs. For example,
		// MOBILE:10;IOS:UNLIMITED sets the mobile limit to 10 and adds iOS, Android and WinRT,
		// then sets the iOS limit to -1 and adds iOS again. A missing or empty property turns the
		// limit off and leaves everything else unchanged.
		String maxClient =license.getProperty("MAX-CLIENT"); 
		if( maxClient == null || "".equals(maxClient)){
			clientInfo.setUseMaxClient(false);
			return;
		}
		clientInfo.setUseMaxClient(true);
		
		//값이 있는경우 파싱작업.
		String[] aryConnector = StringUtil2.split(maxClient, ";");
		for (int i = 0; i < aryConnector.length; i++) {
			String[] aryData = StringUtil2.split(aryConnector[i], ":");
			// TOTAL returns at once, so pairs after it are never read; a non-numeric total is
			// stored as -1 and still adds all four clients.
			if(StringUtil2.isEqual(aryData[0], "TOTAL")){
				try {
					clientInfo.setMaxTotal(Integer.parseInt(aryData[1]));
					//지원 클라이언트 대치
					clientInfo.addSupportedClient(1048576, "iOS");
					clientInfo.addSupportedClient(16777216, "Android");
					clientInfo.addSupportedClient(2097152, "WinRT");
					clientInfo.addSupportedClient(1, "ActiveX");
					return;
				}catch (NumberFormatException e) {
					clientInfo.setMaxTotal(-1);
					clientInfo.addSupportedClient(1048576, "iOS");
					clientInfo.addSupportedClient(16777216, "Android");
					clientInfo.addSupportedClient(2097152, "WinRT");
					clientInfo.addSupportedClient(1, "ActiveX");
					return;
				}
			}else if(StringUtil2.isEqual(aryData[0], "MOBILE")){
				try{ 
					// MOBILE adds iOS, Android and WinRT whether or not its value parses, and
					// stores -1 when it does not.
					clientInfo.setMaxMobile(Integer.parseInt(aryData[1]));
					//지원 클라이언트 대치
					clientInfo.addSupportedClient(1048576, "iOS");
					clientInfo.addSupportedClient(16777216, "Android");
					clientInfo.addSupportedClient(2097152, "WinRT");
				}catch (NumberFormatException e) {
					clientInfo.setMaxMobile(-1);
					clientInfo.addSupportedClient(1048576, "iOS");
					clientInfo.addSupportedClient(16777216, "Android");
					clientInfo.addSupportedClient(2097152, "WinRT");
				}				
			}else if(StringUtil2.isEqual(aryData[0], "PC")){
				try{
					// PC adds all four clients, ActiveX included, and like MOBILE stores -1 for a
					// non-numeric value.
					clientInfo.setMaxPC(Integer.parseInt(aryData[1]));
					//지원 클라이언트 대치
					clientInfo.addSupportedClient(1, "ActiveX");
					clientInfo.addSupportedClient(1048576, "iOS");
					clientInfo.addSupportedClient(16777216, "Android");
					clientInfo.addSupportedClient(2097152, "WinRT");
				}catch (NumberFormatException e) {
					clientInfo.setMaxPC(-1);
					clientInfo.addSupportedClient(1, "ActiveX");
					clientInfo.addSupportedClient(1048576, "iOS");
					clientInfo.addSupportedClient(16777216, "Android");
					clientInfo.addSupportedClient(2097152, "WinRT");
				}
			}else if(StringUtil2.isEqual(aryData[0], "IOS")){
				try{
					// For IOS, ANDROID and WINRT, a non-numeric value counts only when it is
					// UNLIMITED, which stores -1; any other text changes neither the limit nor the
					// supported clients.
					clientInfo.setMaxIOS(Integer.parseInt(aryData[1]));
					clientInfo.addSupportedClient(1048576,"iOS");
				}catch (NumberFormatException e) {
					if( aryData[1].equalsIgnoreCase("UNLIMITED") ){
						clientInfo.addSupportedClient(1048576,"iOS");
						clientInfo.setMaxIOS(-1);
					}
				}				
			}else if(StringUtil2.isEqual(aryData[0], "ANDROID")){
				try{
					clientInfo.setMaxAndroid(Integer.parseInt(aryData[1]));
					clientInfo.addSupportedClient(16777216, "Android");
				}catch (NumberFormatException e) {
					if( aryData[1].equalsIgnoreCase("UNLIMITED") ){
						clientInfo.addSupportedClient(16777216, "Android");  
						clientInfo.setMaxAndroid(-1);
					}
				}				
			}else if(StringUtil2.isEqual(aryData[0], "WINRT")){
				try{
					clientInfo.setMaxWinRT(Integer.parseInt(aryData[1]));
					clientInfo.addSupportedClient(2097152,"WinRT");
				}catch (NumberFormatException e) {
					if( aryData[1].equalsIgnoreCase("UNLIMITED") ){
						clientInfo.addSupportedClient(2097152,"WinRT");  
						clientInfo.setMaxWinRT(-1);
					}
				}	
			}else if(StringUtil2.isEqual(aryData[0], "ACTIVEX")){
				try{
					clientInfo.setMaxActiveX(Integer.parseInt(aryData[1]));
					//ActiveX가 입력되면, 그냥 모든 Viewer Type 허용으로 간주
					clientInfo.addSupportedClient(1, "ActiveX");
					clientInfo.addSupportedClient(1048576, "iOS");
					clientInfo.addSupportedClient(16777216, "Android");
					clientInfo.addSupportedClient(2097152, "WinRT");
				}catch(NumberFormatException e){
					// As with the single-platform keys, UNLIMITED is the only non-numeric value
					// accepted, and it adds all four clients.
					if( aryData[1].equalsIgnoreCase("UNLIMITED") ){
						clientInfo.setMaxActiveX(-1);
						clientInfo.addSupportedClient(1, "ActiveX");
						clientInfo.addSupportedClient(1048576, "iOS");
						clientInfo.addSupportedClient(16777216, "Android");
						clientInfo.addSupportedClient(2097152, "WinRT");
					}
				}
			}
		}
	}

	/**
	 * 라이센스체크. 오류 발생 시 메시지를 반환한다.
	 */
	public final static String checkEx(String servicePack, String keyCode, String maxUser, int compNum, Map params)
	{ 
		// Walks the checker's results the same way as check, but does not set isDaemon, register
		// license info, read USE-CLEARQUEST or ALLOW-VIEWER, set isSubMonitor or log anything; any
		// Throwable from the checker and any later Exception come back as their message.
		boolean bValidLic	= false;	 
		String sInvalidMsg	= ""; 
		
		try
		{
			LicenseChecker c = new LicenseChecker();
			if (params == null) params = new Hashtable();
			params.put("MAJOR_VERSION", OZServer.MAJOR_VERSION);
			params.put("MINOR_VERSION", OZServer.MINOR_VERSION);
			params.put("VERSION", OZServer.VERSION);
			params.put("OZLOG", cat);
			String[][] applets = null;
			try{
				applets = c.check(servicePack, keyCode, maxUser, params);
			}catch(Throwable th){
				return th.getMessage();
			}
			for ( int i = 0; i < applets[0].length; i++) {
				if (applets[0][i] == null) {
					String licInfo = applets[1][i];
 
					if ( !licInfo.equalsIgnoreCase("OZ-SERVER-FRAMEWORK-SPECIAL") ) 
						licInfo = applets[1][i].substring(keyCode.length());

					// Since checkEx never calls setLicenseInfo, these are whatever entries
					// RepositoryExternalLogin holds at this point.
					LicenseEntry[] les = RepositoryExternalLogin.getLicenseEntries();
					for (int j = 0; j < les.length; j++) {
						if (les[j].getName().equals(applets[1][i])) {
							
							// WebService 허용 여부
							String isAllowedWebService = les[j].getProperty("USE-WEBSERVICE");
							isWebService = ("true".equalsIgnoreCase(isAllowedWebService));
							
							// ServerBind 연결 가능 여부 
							String isAllowSB = les[j].getProperty("USE-SERVERBIND");
							isServerBind  = ("true".equalsIgnoreCase(isAllowSB));
							
							// eForm 사용 여부
							String isAllowEForm = les[j].getProperty("USE-EFORM");
							isEform  = ("true".equalsIgnoreCase(isAllowEForm));
							
							// SubMonitor 사용 여부
							String useSubMonitor = les[j].getProperty("USE-SUBMONITOR");
							if (useSubMonitor != null && "true".equalsIgnoreCase(useSubMonitor)) {
								// Only the nMultiScreenLic bit is set here; isSubMonitor is left
								// untouched.
								LicenseHandler.nMultiScreenLic |= 1;
							}
							
							// DialogueFlow 사용 여부
							String useDialogueFlow = les[j].getProperty("USE-DIALOGUEFLOW");
							isDialogueFlow =("true".equalsIgnoreCase(useDialogueFlow));

							//Hand Writing
							String useHandWriting = les[j].getProperty("USE-HANDWRITING");
							isHandWriting =("true".equalsIgnoreCase(useHandWriting));
							//Braille
							String useBraille = les[j].getProperty("USE-BRAILLE");
							isBraille =("true".equalsIgnoreCase(useBraille));
							
							if ( licInfo.equalsIgnoreCase("OZ-SERVER-FRAMEWORK-SPECIAL") ){
								String forallow= les[j].getProperty("FOR-ALLOW");
								if("REPORT".equalsIgnoreCase(forallow) )
									ResourceManager.setLicenseType( 1, "REPORT");
								else if("APPLICATION".equalsIgnoreCase(forallow) )
									ResourceManager.setLicenseType( 2, "APPLICATION");
								else{
									ResourceManager.setLicenseType( 0, "");
								}
							} 
							setMaxClient(les[j]);
							if ( ! (isDaemon || OZServer.isBareStandAlone)) {
								requestURI = les[j].getProperty("REQUEST-URI");
								if( requestURI != null) requestURI = requestURI.trim();
								if( requestURI != null && requestURI.equalsIgnoreCase("any") ) requestURI = "";
							}
								//oz.paper.client에서 사용되는 커넥션 수 지정
							setPaperBoxUser(StringUtil2.toInt(les[j].getProperty("OZPAPER-USERS"),0 ));
							//	Viewer에서 열리는 ozr파일 수 지정
							setPaperOZRCount(StringUtil2.toInt(les[j].getProperty("OZPAPER-OZRCOUNT"),0 ));
						}
					}
					
					bValidLic = true;
					
					// 라이센스 타입 설정
					if ( licInfo.equals("") ) {
						ResourceManager.setLicenseType( 0, licInfo);
					}else if ( licInfo.equals("-REPORT") ) {
						ResourceManager.setLicenseType( 1, "REPORT");
					}else if ( licInfo.equals("-APPLICATION") ) {
						ResourceManager.setLicenseType( 2, "APPLICATION");
					} 
					 
				}else {
					sInvalidMsg += applets[0][i];
				}
			}
			
			return bValidLic ? null : sInvalidMsg;

		}	catch (Exception e) {
			return e.getMessage();
		}
		 
	}
	/**
	 *	라이선스 최대 클라이언트 정보 초기화
	 */
	public static void initMaxClient() {
		//지원되는 클라이언트를 ActiveX로만 제한
		clientInfo.initSupportedClients(1);
	}
	
	/**
	 * @param paperBoxUser ozpaper 사용자 커넥션 수
	 */
	public static void setPaperBoxUser(int paperBoxUser) {
		LicenseHandler.paperBoxUser = paperBoxUser; 
	}
	/**
	 * @return paperBoxUser
	 */
	public static int getPaperBoxUser() {
		return paperBoxUser;
	}
	/**
	 * @param paperOZRCount the paperOZRCount to set
	 */
	public static void setPaperOZRCount(int paperOZRCount) {
		LicenseHandler.paperOZRCount = paperOZRCount;
	}
	/**
	 * @return paperOZRCount
	 */
	public static int getPaperOZRCount() {
		return paperOZRCount;
	}

}
