package oz.server.user;

import com.forcs.log4oz.OZLog;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Properties;

import oz.framework.log.OZLogManager;
import oz.server.ConfigurableManager;
import oz.server.ManagerException;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Manages the USL (User Security Logic) configuration and the lookup of USL classes.
 */
public class USLManager extends ConfigurableManager {

	/** Logger for the USL Manager. */
	protected final static OZLog cat  = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() +".server.USL-Manager");

	/**
	 * Stays null unless one of the two flags is exactly "true"; getClientUSL and getServerUSL call
	 * it directly, so call them only when isUseUSL() returns true.
	 */
	UslStrategy logic = null;

	/** USL Manager instance */
	private static USLManager instance;

	// configuration of the USL Manager
	private UslConfiguration configuration = null;
	
	// configuration file path
	String configPath;

	private boolean uslEnabled=false;
	
	/**
	 * Keeps 25 even when USL is off, so getUSLVersion() alone does not show whether USL is in use.
	 */
	private int uslVersion = 25;

	/**
	 * Use initializing.
	 * @param path configuration file name(included path).
	 * @throws ManagerException if the old version USL and the ver30 USL are both enabled.
	 */
	private USLManager(String path) throws ManagerException {
		
		configPath = path;
		configuration = UslConfiguration.getInstance(path, this );
		setConfigureObj(configuration);

		boolean use25 = false;
		// The comparison is case-sensitive, so a value of "TRUE" or "yes" leaves USL off.
		if (( configure.getValue("UseUserSecurityLogic" ) != null)
				&& configure.getValue("UseUserSecurityLogic").equals("true") ){

			uslEnabled = true;
			uslVersion = 25;
			use25 = true;
			logic = new PropertyUslStrategy(configure);
		}
		// Checked after the old-version flag so that turning both flags on raises the conflict
		// error instead of letting version 30 silently win.
		if (( configure.getValue("UseUserSecurityLogicVer30" ) != null)
				&& configure.getValue("UseUserSecurityLogicVer30").equals("true") ){

			// check 25/30 : if both of them are exist?
			if(use25){
				throw new ManagerException(11101001, "USLManger", "can't use old version USL & ver30 usl simultaneously");
			}

			uslEnabled = true;
			uslVersion = 30;
			logic = new CategoryUslStrategy(configure);
		}

	}

	/**
	 * Release the USL Manager instance.
	 */
	public void release(){
		// Both the instance and the shared configuration are cleared, so the next getReference
		// re-reads the file.
		instance = null;
		UslConfiguration.reset();
	}


	/**
	 * Return USL Manager instance. You must release after all work done. The last thing you do should be to call the release() method.
	 * @param path configuration file name(included path).
	 * @return USLManager instance.
	 * @throws ManagerException Occur Exception when make instance.
	 */
	public final static USLManager getReference(String path) throws ManagerException{
		// The path only matters on the first call; later calls return the existing instance until
		// release() clears it.
		if ( instance == null) instance = new USLManager(path);
		return instance;
	}


	/**
	 * Get configuration information of USL Manager
	 * @return configuration
	 */
	public final Properties getConfiguration() {
		return configure.getProperties();
	}

	/**
	 * Configuration setting.
	 * @param configuration configuration to set.
	 * @throws ManagerException If parameters are invalid
	 */
	public final void setConfiguration(Properties configuration) throws ManagerException {
		configure.setProperties(configuration);
	}

	/**
	 * check if USL is used.
	 * @return true if USL is used
	 */
	public final boolean isUseUSL(){
		return uslEnabled;
	}

	/**
	 * return version of using USL
	 *
	 * @return 25 or 30
	 */
	public final int getUSLVersion(){
		return uslVersion;
	}

	public final String getClientUSL(String fileName, String category) {
		
		if(cat.isDebugEnabled()){
			String result = logic.getClientUSL(fileName, category);
			cat.debug("getClientUSL("+fileName+", "+category+"): "+result );
			return result;
		}else{
			return logic.getClientUSL( fileName,category);
		}
	}

	public final String getServerUSL(String userId, String filePath) {
		
		if(cat.isDebugEnabled()){
			String result = logic.getServerUSL( userId, filePath);
			cat.debug("getServerUSL("+userId+", "+filePath+"): "+result );
			return result;
		}else{
			return logic.getServerUSL(userId, filePath);
		}
	}

	/**
	 * @param prop properties to write to the configuration file
	 * @throws ManagerException if the configuration file can't be opened
	 */
	public void saveProperty(Properties prop) throws ManagerException {
		String fileName = configPath;
		PrintWriter out = null;
		cat.info("Start save properties..."); /*start of save*/
		try {
			// false truncates the file, so the whole file is rewritten each time.
			FileOutputStream fos = new FileOutputStream(fileName, false);
			out = new PrintWriter(new OutputStreamWriter(fos));
			out.println("###");
			out.println("###    configuraion of use user security logic apply"); //$NON-NLS-1$
			out.println("###    Last Modified : " + new Date() );        //$NON-NLS-1$
			out.println("###");                                           //$NON-NLS-1$
			out.println();
			// A key missing from prop is written as the text null.
			out.println("UseUserSecurityLogicVer30="+prop.getProperty("UseUserSecurityLogicVer30"));
			out.println();
			out.println("#");
			out.println("# default USL(Server&Client) class name (with package name)");
			out.println("#");
			out.println();
			out.println("OZDefault_SERVER="+prop.getProperty("OZDefault_SERVER"));
			out.println("OZDefault_CLIENT="+prop.getProperty("OZDefault_CLIENT"));
			out.println();
			out.println("#OZDefault_SERVER=oz.usl.OZUSLServerDES128");
			out.println("#OZDefault_CLIENT=oz.usl.OZUSLClientDes128");
			out.println();
			out.println("#OZDefault_SERVER=oz.usl.OZUSLServerAES256");
			out.println("#OZDefault_CLIENT=oz.usl.OZUSLClientAES256");
			out.println();
			Properties current = getConfiguration();
			for (String key : current.stringPropertyNames()) {
				// Keys already written from prop are skipped so they appear only once; every other
				// value comes from the current configuration, not from prop.
				if (!key.equals("UseUserSecurityLogicVer30") && !key.equals("OZDefault_SERVER") && !key.equals("OZDefault_CLIENT")) {
					out.println(key + "=" + current.getProperty(key));
				}
			}
			out.println();
			out.println("###    End.");                                  //$NON-NLS-1$
			out.flush();

			cat.info("End save properties.");         /*end of save*/
		} catch (FileNotFoundException fnfe) {
			throw new ManagerException(10401003, "USL Manager", "Fail to find ozudl"
					+ " configuration file. " + fnfe.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			// out stays null when the file could not be opened.
			if (out != null) {
				out.close();
			}
		}

	}

}
