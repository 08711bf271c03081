/*
 * Loads four service switches from a properties file or from built-in defaults into static flags,
 * exposes them, and can write them back. getInstance creates one shared instance on its first
 * call; later calls ignore their file name. The constructor picks the properties source and hands
 * it to applyProperties, which is the only place that sets the flags. setConfigurationProperty
 * re-applies new values, and save rewrites the file from the current flags. Because the flags are
 * static, they keep their values across release until another instance applies properties.
 */
package oz.framework.ws;

import com.forcs.log4oz.OZLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Date;

import oz.Helper;
import oz.framework.log.OZLogManager;
import oz.server.ManagerException;
import oz.server.OZServer;
import oz.util.SortProperties;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * OZ Service 설정(enable_ozserver, enable_webservice, dataservice_defaulttype, enable_webconsole) 관리
 */
public class OZWebServiceManager {
	private final static OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".WebServiceManager");
	/**
	 * Stays null when the bare stand-alone branch uses defaults; otherwise it is set even if the
	 * file is missing.
	 */
	private String configurationFileName = null;

	private static boolean ozServerEnabled = true;
	private static boolean webServiceEnabled = true;
	private static boolean dataServiceDefaultType = true;
	private static boolean webConsoleEnabled = false;

	private static OZWebServiceManager instance = null;
	public synchronized  static OZWebServiceManager getInstance(String fn)
	throws ManagerException {
		if (instance == null)
			instance = new OZWebServiceManager(fn);
		return instance;
	}

	private OZWebServiceManager(String fn) throws ManagerException {
		SortProperties spLocal = null;

		// In bare stand-alone mode, a missing file means defaults and no remembered name.
		// Otherwise the name is kept, and a missing file also falls back to defaults.
		if(OZServer.isBareStandAlone && !new File(fn).exists()){ // the bare home's config/ozservice.properties, when there
			spLocal = loadDefaultProperties();
		}
		else{
			File f = new File(fn);
			configurationFileName = fn;
			if (f.exists()) {
				spLocal = loadProperties(configurationFileName);
			}
			else{
				logger.debug("can't find " + fn);
				spLocal = loadDefaultProperties();
			}
		}
		applyProperties(spLocal);
	}

	public void release() {
		// The next getInstance call then reloads from its own file name.
		instance = null;
	}

	/**
	 * Each key falls back to its default when absent. Boolean.valueOf returns false for any text
	 * other than "true" (ignoring case), so enable_ozserver=yes yields false.
	 */
	private void applyProperties(SortProperties spLocal){
		String propertyValue = null;

		//enable_ozserver
		propertyValue = "true";
		propertyValue = spLocal.getProperty("enable_ozserver", propertyValue);
		try{
			ozServerEnabled = Boolean.valueOf(propertyValue).booleanValue();
		}
		catch(Exception e){
			ozServerEnabled = true;
		}

		//enable_webservice
		propertyValue = "true";
		propertyValue = spLocal.getProperty("enable_webservice", propertyValue);
		try{
			webServiceEnabled = Boolean.valueOf(propertyValue).booleanValue();
		}
		catch(Exception e){
			webServiceEnabled = true;
		}

		//dataservice_defaulttype
		propertyValue = spLocal.getProperty("dataservice_defaulttype");
		// The lowercase key wins when both spellings are present.
		if(propertyValue == null) { // "dataservice_defaultType" 키도 허용
			propertyValue = spLocal.getProperty("dataservice_defaultType", "true");
		}
		try{
			dataServiceDefaultType = Boolean.valueOf(propertyValue).booleanValue();
		}
		catch(Exception e){
			dataServiceDefaultType = true;
		}

		//enable_webconsole
		propertyValue = "false";
		propertyValue = spLocal.getProperty("enable_webconsole", propertyValue);
		try{
			webConsoleEnabled = Boolean.valueOf(propertyValue);
		}
		catch(Exception e){
			webConsoleEnabled = false;
		}
	}

	/**
	 * An I/O failure, including a missing file, is logged and rethrown as ManagerException
	 * 17001000 with the working directory in the message.
	 */
	private SortProperties loadProperties(String fn) throws ManagerException {

		SortProperties sp = null;
		FileInputStream is = null;

		try {

			System.out.println(" use '" + fn + "' as log.properites");

			sp = new SortProperties();
			is = new FileInputStream(fn);
			sp.load(is);

		} catch (IOException e) {
			File file = new File(".");
			String msg = "oz currnet path: " + file.getAbsolutePath() + " [File Name : " + fn
					+ "] I/O Error. Fail to read this configuration file.";
			logger.error(Helper.msg(17001000, msg), e);
			throw new ManagerException(17001000, "OZSERVICE", msg, e);
		} finally {

			try {
				if (is != null) is.close();
			} catch (IOException e) {}
		}
		return sp;
	}

	private SortProperties loadDefaultProperties() throws ManagerException {
		SortProperties sp = null;
		try{

			logger.debug("loading default properties");
			// These are the same defaults applyProperties falls back to, so they give the same
			// flags as an empty file.
			String defaultValue = "enable_ozserver=true\n"
					+ "enable_webservice=true\n"
					+ "dataservice_defaulttype=true\n" + "enable_webconsole=false";

			sp = new SortProperties();
			sp.load(new BufferedReader(new StringReader(defaultValue)));
		}
		catch(IOException e){
			throw new ManagerException(17001000, "OZSERVICE", "fail to read properties");
		}
		return sp;
	}


	public String getConfigurationFileName(){
		return configurationFileName;
	}

	public static boolean getISOZServer(){
		return ozServerEnabled;
	}

	public boolean getISWebService() {
		return webServiceEnabled;
	}

	public static boolean getDataServiceType() {
		return dataServiceDefaultType;
	}

	public static boolean getWebConsole(){
		return webConsoleEnabled;
	}

	public SortProperties getConfiguration(){
		// Snapshot built from the current flags rather than from the file, always using the
		// lowercase dataservice key.
		SortProperties sp = new SortProperties();
		sp.setProperty("enable_ozserver", "" + ozServerEnabled);
		sp.setProperty("enable_webservice", "" + webServiceEnabled);
		sp.setProperty("dataservice_defaulttype", "" + dataServiceDefaultType);
		sp.setProperty("enable_webconsole", "" + webConsoleEnabled);

		return sp;
	}

	public void setConfigurationProperty(SortProperties sp) {

		logger.debug("update OZService configuration.");
		// Changes only the in-memory flags until save is called; keys absent from sp reset to
		// their defaults instead of keeping their current values.
		applyProperties(sp);
	}

	public void save() throws OZWebServiceException{
		FileOutputStream fos = null;
		PrintWriter out = null;

		try {
			logger.info("Start save properties...");

			// Overwrites the file (append false). Only FileNotFoundException becomes
			// OZWebServiceException 22001000, and close failures are ignored.
			fos = new FileOutputStream(configurationFileName, false);
			out = new PrintWriter(new OutputStreamWriter(fos));

			out.println("###");
			out.println("###    Configuraion of OZ Service Manager");
			out.println("###    Last Modified : " + new Date());
			out.println("###");
			out.println();
			out.println("enable_ozserver" + "=" +ozServerEnabled);
			out.println("enable_webservice" + "=" +webServiceEnabled);
			out.println("dataservice_defaulttype" + "=" +dataServiceDefaultType);
			out.println("enable_webconsole" + "=" +webConsoleEnabled);
			out.println();
			out.println("###    End.");

			out.flush();

			logger.info("End save properties.");

		} catch (FileNotFoundException e) {

			String msg = "Fail to save cache configuration to file. ";
			logger.error(Helper.msg(22001000, msg), e);

			throw new OZWebServiceException(22001000, msg);
		} finally {
			try {
				if (out != null) out.close();
			} catch (Exception e) {
			}
			try {
				if (fos != null) fos.close();
			} catch (Exception e) {
			}
		}
	}

}
