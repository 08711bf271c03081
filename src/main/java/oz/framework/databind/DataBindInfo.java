/*
 * Holds process-wide data-binding settings in static fields, filled once when getInstance first
 * builds the singleton from a properties file or, failing that, a one-key default set. The
 * constructor picks the source and hands it to applyProperties, which parses, clamps and stores
 * each value; the static getters then read those fields from anywhere. updateConfig reapplies a
 * new property set over the current values, while getProperties and saveProperties turn the
 * current values back into properties, saveProperties writing them to the path recorded at
 * construction.
 */
package oz.framework.databind;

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
import java.lang.reflect.Method;
import java.util.Date;

import oz.Helper;
import oz.framework.log.OZLogManager;
import oz.server.ManagerException;
import oz.server.OZServer;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

public class DataBindInfo {

	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() +".DataBindInfo");
	
	private String filePath = null;
	/**
	 * Starts at 4096; applyProperties never stores less than 256.
	 */
	private static int concurrentFetchSize = 4096;
	/**
	 * Starts at 0; applyProperties stores negative values as 0.
	 */
	private static int concurrentFirstRow = 0;
	private static boolean gcEnabled = false;
	// 0 = default, 1 = true, 2 = false
	private static int zeroDisplayMode = 0;
	private static DataBindInfo instance = null;
	/**
	 * Set true only when the FileStoreXmlDataSet property equals "new", ignoring case.
	 */
	private static boolean fileStoreXmlDataSet = false;
    /**
     * Stays empty unless both this and outputFileFormat pass their checks in applyProperties.
     */
    private static String inputFileFormat = "";
    private static String outputFileFormat = "";
    // 1 = default, 2 = UTF
    private static int sdmType = 1;

    /**
     * The path is used only on the first call, or the first after release; later calls ignore it
     * and return the existing instance.
     */
    synchronized public static DataBindInfo getInstance(String idbc_Config_Path) throws ManagerException {
		if(instance == null) instance = new DataBindInfo(idbc_Config_Path);
		return instance;
	}
	
	//Singleton
	private DataBindInfo(String idbc_Config_Path) throws ManagerException {
		SortProperties props = null;
        
        // In bare standalone mode a missing file goes straight to defaults with no path recorded;
        // otherwise the path is kept even when the file is absent, so saveProperties can create it
        // later.
        if(OZServer.isBareStandAlone && !new File(idbc_Config_Path).exists()) {
            props = defaultProperties();
        } else {
            File f = new File(idbc_Config_Path);
            filePath = idbc_Config_Path;
            if(f.exists()) {
                props = loadProperties(idbc_Config_Path);
            } else {
                logger.debug("can't find "+filePath);
                props = defaultProperties();
            }
        }
		
		applyProperties(props);
	}
	
	/**
	 * Static settings keep their values; only the next getInstance call rereads a configuration.
	 */
	public void release() {
		instance = null;
	}

	private void applyProperties(SortProperties pProperties) {
		SortProperties props = null;
		String value = null;
		
		props = pProperties;
		
		value = props.getProperty("ConcurrentFetchSize","4096");
		try{
		int valueInt = Integer.parseInt(value); 
		// For example, "100" becomes 256 and "8192" stays 8192; a non-numeric value makes parseInt
		// throw, and the empty catch leaves the previous value in place.
		concurrentFetchSize = valueInt>256 ? valueInt:256;
		}catch(Exception e){}
		logger.debug("ConcurrentFetchSize : "+ concurrentFetchSize+"byte.");
		
		value = props.getProperty("ConcurrentFirstRow","0");
		try{
		int valueInt = Integer.parseInt(value); 
		// For example, "-5" is stored as 0.
		concurrentFirstRow = valueInt<0 ? 0:valueInt;
		}catch(Exception e){}
		logger.debug("ConcurrentFirstRow : "+ concurrentFirstRow+"row.");
		
		// The default is the current value, so a property set without "gc" keeps the existing
		// setting instead of resetting it.
		gcEnabled = "true".equalsIgnoreCase( props.getProperty("gc", String.valueOf(gcEnabled)) );
		if ( gcEnabled )
		    logger.debug("System Garbage Collection : " + gcEnabled  );
		
		// Anything other than true or false in any case, including a missing key, selects mode 0.
		value = props.getProperty("NumericDecimalDisplayZero", "Default");
		if ( "true".equalsIgnoreCase(value) ) {
			zeroDisplayMode = 1;
		} else if ( "false".equalsIgnoreCase(value) ) {
			zeroDisplayMode = 2;
		} else {
			zeroDisplayMode = 0;	
		}
		logger.debug("Numeric/Decimal Type zero display  : " + zeroDisplayName() );
		
		fileStoreXmlDataSet = "new".equalsIgnoreCase( props.getProperty("FileStoreXmlDataSet", fileStoreXmlDataSet ? "new" : "") );
		
		// "utf" in any case gives 2 and any other value gives 1; a missing key keeps 2 because the
		// default is built from the current value.
		value = props.getProperty("sdmType", sdmType == 2 ? "utf" : "");
		if ( value.equalsIgnoreCase("utf") )
			sdmType = 2;
		else
			sdmType = 1;

		value = props.getProperty("InputFileFormat", "");
		// This is a case-sensitive substring test, so "bmp,tiff" is accepted; a value with neither
		// word leaves the previous format unchanged.
		if(value.indexOf("bmp") >= 0 || value.indexOf("tiff") >= 0) {
			inputFileFormat = value;
		}	

		value = props.getProperty("OutputFileFormat", "");
		if(value.equalsIgnoreCase("jpg")){
			outputFileFormat = value;
		}	

		// register the TIFF image plugins only when both formats are configured
		if(StringUtil2.isEmpty(inputFileFormat) || StringUtil2.isEmpty(outputFileFormat))
		{
			// With only one format accepted, both are discarded, so the getters return empty
			// strings.
			inputFileFormat = "";
			outputFileFormat = "";
		}
		else
		{
			// Reflection keeps this class loadable without the TIFF plugin classes; any failure,
			// including missing classes, is caught as Throwable and only logged.
			try{
				Class clsIIORegistry = Class.forName("javax.imageio.spi.IIORegistry");
				Object objIIORegistry = null;
				Method method = clsIIORegistry.getDeclaredMethod("getDefaultInstance", (Class[])null);
				if(method != null){
					objIIORegistry = method.invoke(clsIIORegistry);
					Object objWriterSpi = Class.forName("com.sun.media.imageioimpl.plugins.tiff.TIFFImageWriterSpi").newInstance();
					Object objReaderSpi = Class.forName("com.sun.media.imageioimpl.plugins.tiff.TIFFImageReaderSpi").newInstance();

					// getDeclaredMethod sees only methods declared in that exact class, so
					// registerServiceProvider(Object) is looked up on the superclass of the
					// registry's runtime class.
					method = objIIORegistry.getClass().getSuperclass().getDeclaredMethod("registerServiceProvider", new Class[] {Object.class});
					method.invoke(objIIORegistry, new Object[] {objWriterSpi});
					method.invoke(objIIORegistry, new Object[] {objReaderSpi});
				}
			}catch (Throwable e) {
				logger.warn(e.getMessage());
			}
		}
	}
	
	/**
	 * A read failure becomes a ManagerException with code 17001000 whose message includes the
	 * current working directory. The input stream is closed in finally either way.
	 */
	private SortProperties loadProperties(String pIDBC_Config_Path) throws ManagerException {
		SortProperties props = null;
		FileInputStream fin = null;
		
		try {
			System.out.println(" use '"+pIDBC_Config_Path+"' as log.properites");
			props = new SortProperties();
			fin = new FileInputStream(pIDBC_Config_Path);
			props.load(fin);
		} catch (IOException e) {
            File f = new File(".");
			String cat_msg = "oz currnet path: "+f.getAbsolutePath()+" [File Name : "+pIDBC_Config_Path+"] "+ "I/O Error. Fail to read this configuration file.";
			logger.error(Helper.msg(17001000, cat_msg), e);
			throw new ManagerException(17001000, "DataBindInfo", cat_msg, e);
		} finally {
			try {
				if(fin != null) fin.close();
				fin = null;
			} catch (IOException ioex) {
			}
		}
		
		return props;
	}
	
	/**
	 * Only ConcurrentFetchSize is defined here, so every other key takes its getProperty default
	 * inside applyProperties.
	 */
	private SortProperties defaultProperties() throws ManagerException {
	    BufferedReader br = null;
	    SortProperties sp = null;
	    try{
	        logger.debug("loading default properties");
	        StringBuffer sb = new StringBuffer();
	        sb.append("ConcurrentFetchSize=4096\n");
	        sp = new SortProperties();
	        br = new BufferedReader(new StringReader(sb.toString()));
	        sp.load(br);
	    }catch(IOException e){
	        throw new ManagerException(17001000, "DataBindInfo", "fail to read properties");
	    }
	    return sp;
	}

	public static int getConcurrentFetchSize() {
		return concurrentFetchSize;
	}
	
	public static int getConcurrentFirstRow() {
		return concurrentFirstRow;
	}
	
	public static boolean isGcEnabled() {
		return gcEnabled;
	}
	
	public static int getZeroDisplayMode() {
		return zeroDisplayMode;
	}
	
	public static boolean isFileStoreXmlDataSet() {
		return fileStoreXmlDataSet;
	}

	/**
	 * Produces the same words applyProperties accepts, so a saved file reads back to the same
	 * mode; 0 and any unexpected value give "default".
	 */
	private String zeroDisplayName() {
		String result = "";
		
		switch ( zeroDisplayMode ) {
			case 1:
				result = "true";
				break;
			case 2:
				result = "false";
				break;
			case 0:
				result = "default";
				break;
			default:
				result = "default";
				break;
		}
		
		return result;
	}
	
	public int getSdmType(){ return sdmType;}
    public String getInputFileFormat(){ return inputFileFormat;}
    public String getOutputFileFormat(){ return outputFileFormat;}

    /**
     * Only these three keys are included; passing the result to updateConfig leaves gc,
     * FileStoreXmlDataSet, sdmType and the file formats at their current values, because their
     * defaults preserve them.
     */
    public SortProperties getProperties() {
	    SortProperties props = new SortProperties();
		props.setProperty("ConcurrentFetchSize", "" + concurrentFetchSize);
		props.setProperty("ConcurrentFirstRow","" + concurrentFirstRow);
		props.setProperty("NumericDecimalDisplayZero", "" + zeroDisplayName());
		return props;
	}
	
	public void updateConfig(SortProperties pProps) {
		logger.debug("update DataBind configuration.");	
		
		applyProperties(pProps);
	}
	
	public void saveProperties() throws DataBindException {
		FileOutputStream fos = null;
		PrintWriter pw = null;
		
		try {
			logger.info("Start save properties...");	
			
			// The false flag truncates any existing file rather than appending to it.
			fos = new FileOutputStream(filePath, false);
			pw = new PrintWriter(new OutputStreamWriter(fos));
			
			pw.println("###");
			pw.println("###    Configuraion of DataBindInfo Manager");
			pw.println("###    Last Modified : " + new Date());
			pw.println("###");
			pw.println();
			pw.println("ConcurrentFetchSize=" + concurrentFetchSize);
			pw.println("ConcurrentFirstRow=" + concurrentFirstRow);
			pw.println("NumericDecimalDisplayZero=" + zeroDisplayName());
			pw.println("gc=" + gcEnabled);
			// False is written as an empty value, which applyProperties reads back as false.
			pw.println("FileStoreXmlDataSet=" + (fileStoreXmlDataSet ? "new" : ""));
			pw.println("InputFileFormat=" + inputFileFormat);
			pw.println("OutputFileFormat=" + outputFileFormat);
			pw.println();

			// The sdmType line is written only for the UTF type; when it is absent, a fresh load
			// falls back to type 1.
			if ( sdmType == 2 )
			{
				pw.println("sdmType=UTF");
				pw.println();
			}

			pw.println("###    End.");
			
			pw.flush();
			
			logger.info("End save properties.");	
		} catch (FileNotFoundException fnfe) {
			String cat_msg = "Fail to save cache configuration to file. ";
			logger.error(Helper.msg(17001001, cat_msg), fnfe);
			// Only a failure to open the file is mapped to code 17001001; PrintWriter records
			// later write errors internally instead of throwing them.
			throw new DataBindException(17001001, cat_msg);
		} finally {
			try {
				if ( pw != null ) pw.close();
				pw = null;
			} catch (Exception e ) {}
			try {
				if ( fos != null ) fos.close();
				fos = null;
			} catch (Exception e ) {}
		}
	}
}
