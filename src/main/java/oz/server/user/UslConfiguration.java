/*
 * Holds the USL manager's settings as one shared instance that is created lazily. getInstance
 * builds it on the first call by loading the given configuration file, and reset drops it so that
 * the next call loads the file again. checkNset replaces the inherited prop with a copy of the
 * incoming properties. storeProperties rewrites the file in a fixed layout: a header and guidance
 * comments, the two security-logic flags and the two default class keys in set places, then every
 * other key except those four and any key starting with "category".
 */
package oz.server.user;

import com.forcs.log4oz.OZLog;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import oz.framework.log.OZLogManager;
import oz.helper.OZProperties;
import oz.server.ManagerConfiguration;
import oz.server.ManagerException;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * This class configures information of the USL manager.
 */
public class UslConfiguration extends ManagerConfiguration {

	/** Logger for the USL Manager configuration. */
	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() +".server.USL-Manager-Configuration");

	/** Manager configuration instance. */
	private static UslConfiguration instance = null;

	/** Manager instance. */
	private USLManager manager;

	/**
	 * Use initializing.
	 * 
	 * @param configPath
	 *            configuration file name(included path).
	 * @param mgr
	 *            USL Manager instance
	 * @throws ManagerException
	 *             Error occurs while read configuration file.
	 */
	private UslConfiguration(String configPath, USLManager mgr) throws ManagerException {
		super("USL Manager Configuration", logger);
		this.manager = mgr;
		// A load failure is only logged at info level, so the constructor still returns an
		// instance, with prop in whatever state the base class left it.
		try {
			loadProperties(configPath);
		} catch (Exception e) {
			logger.info("\n USL configuration file '" + configPath + "' not found");
		}
	}

	/**
	 * Return Configuration instance. Only one Configuration instance exists.
	 * 
	 * @param configPath
	 *            USL configuration file name
	 * @param mgr
	 *            USL Manager instance
	 * @return USL Configurator instance
	 * @throws ManagerException
	 */
	public static UslConfiguration getInstance(String configPath, USLManager mgr) throws ManagerException {
		// configPath and mgr are used only on the first call, or on the first call after reset;
		// later calls return the existing instance and ignore their arguments.
		if (instance == null) {
			instance = new UslConfiguration(configPath, mgr);
		}
		return instance;
	}

	/**
	 * reset instance. getInstance method create new instance when the instance is null.
	 */
	public static void reset(){
		// The next getInstance call builds a new instance and rereads the file with the arguments
		// passed to that call.
		instance = null;
	}
	
	/**
	 * @see oz.server.ManagerConfiguration#firstSetValue(java.lang.Exception)
	 */
	@Override
	protected void firstSetValue(Exception e) throws ManagerException {
		// none
	}

	/**
	 * @see oz.server.ManagerConfiguration#checkNset(java.util.Properties, boolean)
	 */
	@Override
	protected String[] checkNset(Properties tempProp, boolean showResult) throws ManagerException {
		// Nothing assigns name, so this method always returns null, and showResult appears only in
		// the debug message.
		String[] name = null;

		if (logger.isDebugEnabled()) {
			logger.debug( "checkNset(Properties[" + tempProp.size() + "], "+ showResult +")" ); //$NON-NLS-1$
		}

		// The old Properties object is emptied before it is replaced, so any other holder of that
		// reference sees it empty from then on.
		prop.clear();

		//update properties.
		prop = new OZProperties(tempProp);

		return name;
	}

	/**
	 * @see oz.server.ManagerConfiguration#storeProperties()
	 */
	@Override
	protected void storeProperties() throws ManagerException {
		PrintWriter out = null;
		try {
			logger.info("Start save properties...");
			// The false flag truncates the file, so every key that is not written below is lost
			// from it.
			out = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(
						new FileOutputStream(fileName, false))));

			out.println("###");                                           //$NON-NLS-1$
			out.println("###    Last Modified : " + new Date() );        //$NON-NLS-1$
			out.println("###");                                           //$NON-NLS-1$

			out.println("## use user security logic apply ");

			out.println();

			// If a flag is absent, its key is left out entirely, whereas the two default class
			// keys below fall back to commented sample lines.
			if( prop.getProperty("UseUserSecurityLogicVer30")!=null)
			out.println("UseUserSecurityLogicVer30="+prop.getProperty("UseUserSecurityLogicVer30"));

			out.println("##################################################################");
			out.println("# oz2.5 old version configuration.");
			if( prop.getProperty("UseUserSecurityLogic")!=null)
				out.println("UseUserSecurityLogic="+prop.getProperty("UseUserSecurityLogic"));

			out.println();
			out.println("#");
			out.println("# default USL(Server&Client) class name (with package name)");
			out.println("#");
			out.println();

			if(prop.getProperty("OZDefault_SERVER")!=null)
				out.println("OZDefault_SERVER="+prop.getProperty("OZDefault_SERVER"));
			else
				out.println("#OZDefault_SERVER=USLTestServer");

			if(prop.getProperty("OZDefault_CLIENT")!=null)
				out.println("OZDefault_CLIENT="+prop.getProperty("OZDefault_CLIENT"));
			else
				out.println("#OZDefault_CLIENT=USLTestClient");

			out.println();
			out.println("#");
			out.println("# group level USL setting");
			out.println("#");
			out.println("#    %GROUP_NAME%_SERVER=%USLServer class name with package%");
			out.println("#    %GROUP_NAME%_CLIENT=%USLClient class name with package%");
			out.println("#");
			out.println("# ex)");
			out.println("# ");
			out.println("#    Excutives_SERVER=MyPackage.MyUSLServerClass");
			out.println("#    Excutives_CLIENT=MyPackage.MyUSLClientClass");
			out.println("#");
			out.println();

			String key = null;
			String value = "";  //$NON-NLS-1$


			// Keys come out in the enumeration order of prop, and each one is followed by a blank
			// line. For example, a key Excutives_SERVER with the value MyPackage.X is written as
			// "Excutives_SERVER=MyPackage.X".
			Enumeration e = prop.propertyNames();

			while (e.hasMoreElements()) {
				// The cast requires every property name to be a String.
				key = (String) e.nextElement();
				logger.debug(key);
				// These skips keep the four keys written above from appearing twice.
				if(key.equals("UseUserSecurityLogicVer30")){
					logger.debug("USLManger:: properties: "+key);
					continue;
				}
				if(key.equals("UseUserSecurityLogic")){
					logger.debug("USLManger:: properties: "+key);
					continue;
				}
				
				if(key.equals("OZDefault_SERVER")
						||key.equals("OZDefault_CLIENT")){
					logger.debug("USLManger:: properties: "+key);
					continue;
				}

				// skip category
				if(key.startsWith("category")){
					logger.debug("USLManger:: properties: "+key);
					continue;
				}

				out.println(key+"="+prop.getProperty(key));
				out.println();
			}

			out.println("###    End.");                                  //$NON-NLS-1$
			out.flush();
            logger.info("End save properties.");                         //$NON-NLS-1$
		} catch (IOException ioe) {
			// prop already holds the new values, so only the file is out of date, and the failure
			// is reported as ManagerException 40031.
			String errMsg = "[File name : " + fileName + "] Can't save configuration file. " + "I/O error occured. But input values were reflected. ";
			logger.error(errMsg, ioe);
			throw new ManagerException(40031, "USL Manager", errMsg, ioe);
		} finally {
			// Failures in close are swallowed, so they cannot replace an exception thrown from the
			// try block.
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				// ignore
			}
		}
	}
}
