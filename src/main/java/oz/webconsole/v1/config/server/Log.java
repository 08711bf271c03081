/*
 * Serves the server's logging configuration over REST: GET reads the properties held by
 * OZLogManager and returns them as JSON, and PUT rebuilds a property set from a JSON body and
 * saves it through OZLogManager. Both directions work from the key groups in PropertyNames
 * (common, console, builtin engine, log4j, required), which the static block fills once. On read,
 * raw property strings become JSON booleans and ints, and several settings are reshaped into form
 * values: Active flags, 0/1 file types and a 0/1 engine choice. modifyLog turns those form values
 * back into the stored text forms. Every reply carries status, errorCode and message.
 */
package oz.webconsole.v1.config.server;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

@SuppressWarnings("unchecked")
public class Log extends BaseRestService{

	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Log");
    

    /**
     * Only GET and PUT produce a reply; any other HTTP method returns without writing anything to
     * the response.
     */
    @Override
    public void call(OZHttpServletRequest req, OZHttpServletResponse res){
        if (req.getMethod().equalsIgnoreCase("GET")){
           	 sendAsJson(res, getLog(req));
        } else if (req.getMethod().equalsIgnoreCase("PUT")){
           	 sendAsJson(res, modifyLog(req));
        }
        return;
    }
    
    
    /**
     * Builds the reply from the live configuration in a fixed sequence, and later blocks overwrite
     * or remove entries that earlier loops put, so reordering the blocks changes what the client
     * sees.
     */
    public String getLog(OZHttpServletRequest req){
    	
    	JsonObject returnObject = new JsonObject();
    	try {
    		
    		OZLogManager manager = OZLogManager.getInstance();
    		SortProperties prop = manager.getConfig();
    		String[] commonKeys = (String[])PropertyNames.get(commonGroup);
    		for (String key : commonKeys){
    			
    			// A key missing from the configuration is read as an empty string, so it still
    			// appears in the reply as "".
    			String value = prop.getProperty(key, "");
    			
    			// Conversion rule, for example: "TRUE" becomes true, "30" becomes 30, "1MB" stays
    			// text, and "" fails the length check and stays "". Negative numbers such as "-1"
    			// do not match the digits-only pattern and stay text.
    			if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")){
    				returnObject.put(key, value.equalsIgnoreCase("true"));
    				
    			} else if (value.length() > 0 && value.matches("^[0-9]*$")){
    				returnObject.put(key, StringUtil2.toInt(value, 0));
    			} else {
    				returnObject.put(key, value);
    			}
    		}
    		
    		
    		// An absent entry defaults to MANUAL, so only an explicit NONE marks a store log as
    		// inactive.
    		String httpStoreLog = returnObject.optString(httpStoreLogFile, "MANUAL");
    		String xmlStoreLog = returnObject.optString(xmlStoreLogFile, "MANUAL");
    
    		// http store log
    		if(httpStoreLog.equalsIgnoreCase("NONE")) {
    			// NONE means the HTTP store log is off, so the reply carries only the flag and
    			// drops the file entries.
    			returnObject.put(httpStoreLogActive, false);
    			returnObject.remove("HTTPSTORE_LOG_FILE");
    			returnObject.remove("HTTPSTORE_LOG_FILE_LOCATION");
    		} else {
    			returnObject.put(httpStoreLogActive, true);
    		}
    		// xml store log
    		if(xmlStoreLog.equalsIgnoreCase("NONE")) {
    			// Same rule as the HTTP store log; for XML the file, location and max count
    			// entries are dropped.
    			returnObject.put(xmlStoreLogActive, false);
    			returnObject.remove("XMLSTORE_LOG_FILE");
    			returnObject.remove("XMLSTORE_LOG_FILE_LOCATION");
    			returnObject.remove("XMLSTORE_LOG_FILE_MAXCOUNT");
    		} else {
    			returnObject.put(xmlStoreLogActive, true);
    		}
    		// Viewer debug log
    		if (StringUtil2.isEmpty(returnObject.optString(viewerDebugFileLocation, ""))) {
    			returnObject.put(viewerDebugFileActive, false);
    			returnObject.put(viewerDebugFileLocation, "%OZ_HOME%/viewerlog");
    			returnObject.put(viewerDebugFileMaxCount, 1000);
    			returnObject.put(viewerDebugFileValidDays, 1);
    		} else {
    			returnObject.put(viewerDebugFileActive, true);
    		}
    		
    		// Console log
    		if (StringUtil2.isEmpty(returnObject.optString(consoleType, ""))) {
    			// The console counts as off when CONSOLE.Type is empty, and every console group
    			// key is removed from the reply.
    			returnObject.put(consoleActive, false);
    			String[] consoleKeys = (String[])PropertyNames.get(consoleGroup);
    			for (String key : consoleKeys){
    				returnObject.remove(key);
    			}
    			
    		} else {
    			returnObject.put(consoleActive, true);
    			// An active console with no async setting is reported as false rather than empty.
    			if (StringUtil2.isEmpty(returnObject.optString(consoleAsync))) {
    				returnObject.put(consoleAsync, false);
    			}
    		}
    		
    		// Builtin Logging Engine
    		String[] builtinKeys = (String[])PropertyNames.get(builtinGroup);
    		for (String key : builtinKeys){
    			
    			String value = prop.getProperty(key, "");
    			// Keys listed in StringNames are passed through as raw text, skipping the boolean
    			// and integer conversion used for the other builtin keys.
    			if (StringNames.containsKey(key)) {
    				returnObject.put(key, value);
    			} else if(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
    				returnObject.put(key, value.equalsIgnoreCase("true"));
    			} else if (value.length() > 0 && value.matches("^[0-9]*$")){
    				returnObject.put(key, StringUtil2.toInt(value, 0));
    			} else {
    				returnObject.put(key, value);
    			}
    		}
    		
    		// Reads from prop, not from the reply, because the loop above may already have
    		// converted the value. An empty value or RollingFile maps to index 0, and any other
    		// value, for example DailyRollingFile, maps to 1. modifyLog maps 1 back to
    		// DailyRollingFile.
    		String fileType = prop.getProperty(builtinLoggingFileType, "");
    		if (StringUtil2.isEmpty(fileType) || fileType.equalsIgnoreCase("RollingFile")){ // FileType RollingFile
    			returnObject.put(builtinLoggingFileType, 0);
    		} else {
    			returnObject.put(builtinLoggingFileType, 1);
    		}
    		
    		// Each default below fills an entry only when its string form in the reply is empty,
    		// that is, absent or stored blank.
    		if(returnObject.optString("BUILTIN_LOGGING_FILE", "").equalsIgnoreCase("")) {
    			returnObject.put("BUILTIN_LOGGING_FILE", true);
    		}
    		if(returnObject.optString("BUILTIN_LOGGING_FILE.DatePattern", "").equalsIgnoreCase("")) {
    			returnObject.put("BUILTIN_LOGGING_FILE.DatePattern", "yyyy-MM-dd");
    		}
    		if(returnObject.optString("BUILTIN_LOGGING_FILE.MaxBackupIndex", "").equalsIgnoreCase("")) {
    			returnObject.put("BUILTIN_LOGGING_FILE.MaxBackupIndex", 5);
    		}
    		if(returnObject.optString("BUILTIN_LOGGING_FILE.MaxFileSize", "").equalsIgnoreCase("")) {
    			returnObject.put("BUILTIN_LOGGING_FILE.MaxFileSize", "1MB");
    		}
    		if(returnObject.optString("BUILTIN_LOGGING_FILE.APPEND", "").equalsIgnoreCase("")) {
    			returnObject.put("BUILTIN_LOGGING_FILE.APPEND", true);
    		}
    		if(returnObject.optString("BUILTIN_LOGGING_FILE.LOCATION", "").equalsIgnoreCase("")) {
    			returnObject.put("BUILTIN_LOGGING_FILE.LOCATION", "%OZ_HOME%/logs/server_oz.log");
    		}
    		if(returnObject.optString("BUILTIN_LOGGING_FILE.ImmediateFlush", "").equalsIgnoreCase("")) {
    			returnObject.put("BUILTIN_LOGGING_FILE.ImmediateFlush", true);
    		}
    		if(returnObject.optString("BUILTIN_LOGGING_FILE.MaxHistory", "").equalsIgnoreCase("")) {
    			returnObject.put("BUILTIN_LOGGING_FILE.MaxHistory", 0);
    		}
    		if(returnObject.optString("BUILTIN_LOGGING_CONSOLE", "").equalsIgnoreCase("")) {
    			returnObject.put("BUILTIN_LOGGING_CONSOLE", true);
    		}
    		
    		// Logging Engine on Log4j
    		String[] log4jKeys = (String[])PropertyNames.get(log4jGroup);
    		for (String key : log4jKeys){
    			
    			String value = prop.getProperty(key, "");
    			
    			if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")){
    				returnObject.put(key, value.equalsIgnoreCase("true"));
    				
    			} else if (value.length() > 0 && value.matches("^[0-9]*$")){
    				returnObject.put(key, StringUtil2.toInt(value, 0));
    			} else {
    				returnObject.put(key, value);
    			}
    		}
    		
    		// Same 0/1 mapping as the builtin file type, applied to the log4j ROLLING_FILE.Type.
    		String fileTypeLog4j = prop.getProperty(rollingFileType, "");
    		if (StringUtil2.isEmpty(fileTypeLog4j) || fileTypeLog4j.equalsIgnoreCase("RollingFile")){ // FileType RollingFile
    			returnObject.put(rollingFileType, 0);
    		} else {
    			returnObject.put(rollingFileType, 1);
    		}
    		
    		if(returnObject.optString("ROLLING_FILE.DatePattern", "").equalsIgnoreCase("")) {
    			returnObject.put("ROLLING_FILE.DatePattern", "yyyy-MM-dd");
    		}
    		
    		// An absent property gives false; only "true", in any case, gives 1. modifyLog expects
    		// the client to send this 1 or 0 back.
    		boolean useBuiltinLoggingEngine = prop.getProperty(useBuiltinLoggingEngineKey) == null ? false : prop.getProperty(useBuiltinLoggingEngineKey).equalsIgnoreCase("true");
			// use builtin logging engine
    		if (useBuiltinLoggingEngine) {
    			returnObject.put(useBuiltinLoggingEngineKey, 1);
    		} else {
    			returnObject.put(useBuiltinLoggingEngineKey, 0);
			}
    		
    		// Mail logging has no stored flag; a non-empty Mail.alias is what marks it active.
    		String checkMailConfig = returnObject.getString(mailAlias);
    		if(StringUtil2.isEmpty(checkMailConfig)) {
    			returnObject.put(mailActive, false);
    		} else {
    			returnObject.put(mailActive, true);
    		}
    		
    		// The success fields are set only after every step above has completed.
    		returnObject.put("status", 200); 
            returnObject.put("errorCode", 0);
            returnObject.put("message", ""); 
            
    	} catch(Exception e){
	   	// An exception at any step leaves the entries put so far in the reply, followed by status
	   	// 500.
	   	logger.error(e);
	   	try {
	   		Hashtable errorDefineTable = new Hashtable();
	   		
	   		// getErrorCode gets an empty message-to-code table and 1031101 as the fallback code.
	   		// If building the error reply itself fails, the partly filled object is returned as it
	   		// is.
	   		int errorCode = getErrorCode(e, errorDefineTable, 1031101);
           	  
            	returnObject.put("status", 500); 
            	returnObject.put("errorCode", errorCode);
            	returnObject.put("message", e.getMessage()); 
           	  
        	} catch (JsonException je) {
        	}		    		
    	}
    	
    	    	
    	return (returnObject.toString());
    }
    
    
    /**
     * Builds a fresh property set from the request body and saves it. Nothing is merged with the
     * current configuration, so the saved set holds only the keys written here.
     */
    public String modifyLog(OZHttpServletRequest req){
    	
    	JsonObject returnObject = new JsonObject();
    	String body = getBody(req);
    	
    	try {
    		
    		JsonObject requestObject = new JsonObject(body);
    		String[] commonKeys = (String[])PropertyNames.get(commonGroup);
    		String[] requiredKeys = (String[])PropertyNames.get(requiredGroup);
    		
    		// The REQUIRED group is checked before any property is built.
    		validParameter(requestObject, requiredKeys);
    		
    		SortProperties prop = new SortProperties();
    		for (String key : commonKeys){
    			// A common key missing from the request is stored as an empty string.
    			prop.put(key, requestObject.optString(key, ""));
    		} 
    		
    		// use buitlin logging engine
    		boolean useBuiltinLoggingEngine = prop.getProperty(useBuiltinLoggingEngineKey) == null ? false : prop.getProperty(useBuiltinLoggingEngineKey).equalsIgnoreCase("1");
		// The client sends the engine choice as 1 or 0, as getLog reports it; only "1" selects the
		// builtin engine, and it is stored as "true" or "false".
		if (useBuiltinLoggingEngine) {
			prop.put(useBuiltinLoggingEngineKey, "true");
    		} else {
    			prop.put(useBuiltinLoggingEngineKey, "false");
		}
    		
    		// Console log
    		prop.put(consoleActive, requestObject.optString(consoleActive, "true"));
    		
    		// Active flags absent from the request take these defaults: console true, mail false,
    		// both store logs true, viewer debug false.
    		prop.put(mailActive, requestObject.optString(mailActive, "false"));
    		
    		// Store log
    		prop.put(httpStoreLogActive, requestObject.optString(httpStoreLogActive, "true"));
    		prop.put(xmlStoreLogActive, requestObject.optString(xmlStoreLogActive, "true"));
    		
    		// Viewer debug log
    		prop.put(viewerDebugFileActive, requestObject.optString(viewerDebugFileActive, "false"));
    		
    		// Reads the flag from the request, not from prop. An active console with an empty
    		// async value gets "false", matching what getLog reports.
    		if (requestObject.getBoolean(consoleActive)) {
    			if(StringUtil2.isEmpty(prop.getProperty(consoleAsync))) {
    				prop.put(consoleAsync, "false");
    			}
    			
    		} 
    		
    		// An unchecked store log overwrites its file key, already copied from the common
    		// group, with NONE; getLog turns NONE back into Active false.
    		boolean httpStoreChecked = requestObject.getBoolean(httpStoreLogActive);
    		boolean xmlStoreChecked = requestObject.getBoolean(xmlStoreLogActive);
    		
	    	if(!httpStoreChecked) {
	    		prop.put(httpStoreLogFile, "NONE");
	    	}
    		
			if(!xmlStoreChecked) { 
				prop.put(xmlStoreLogFile, "NONE");
			}
    		
    		// builtin logging engine
    		if (useBuiltinLoggingEngine) {
	    		// Only the selected engine's group is copied, so the other engine's keys are not
	    		// in the saved set.
	    		String[] builtinKeys = (String[])PropertyNames.get(builtinGroup);
	    		for (String key : builtinKeys){
	    			prop.put(key, requestObject.optString(key, ""));
	    		}  			
	    		
	    		// Filetype of Roll
	    		boolean fileType = prop.getProperty(builtinLoggingFileType) == null ? false : prop.getProperty(builtinLoggingFileType).equalsIgnoreCase("1");
			// "1" stores DailyRollingFile; anything else, including a missing value, stores
			// RollingFile, which reverses getLog's 0/1 mapping.
			if (fileType) {
				prop.put(builtinLoggingFileType, "DailyRollingFile");
			} else {
				prop.put(builtinLoggingFileType, "RollingFile");
			}    		
    		} else {
    	    		// The log4j branch applies the same copy and file-type mapping to the
    	    		// ROLLING_FILE keys.
    	    		String[] log4jKeys = (String[])PropertyNames.get(log4jGroup);
    	    		for (String key : log4jKeys){
    	    			prop.put(key, requestObject.optString(key, ""));
    	    		}  			
    	    		
    	    		// Filetype of Roll
    	    		boolean fileType = prop.getProperty(rollingFileType) == null ? false : prop.getProperty(rollingFileType).equalsIgnoreCase("1");
    			if (fileType) {
    				prop.put(rollingFileType, "DailyRollingFile");
    			} else {
    				prop.put(rollingFileType, "RollingFile");
    			}        			
    		}
    		
    		// Saving happens only after the whole set is built, so a failure in any earlier step
    		// saves nothing.
    		OZLogManager manager = OZLogManager.getInstance();
    		manager.saveProperty(prop);
    		
    		returnObject.put("status", 200); 
            returnObject.put("errorCode", 0);
            returnObject.put("message", ""); 
            
    	} catch(Exception e){
	   	logger.error(e);
	   	try {
	   		Hashtable errorDefineTable = new Hashtable();
	   		// The table is empty; 1031102 is the fallback code for update failures.
	   		int errorCode = getErrorCode(e, errorDefineTable, 1031102);
      	            
            	returnObject.put("status", 500); 
            	returnObject.put("errorCode", errorCode);
            	returnObject.put("message", e.getMessage()); 
           	  
        	} catch (JsonException je) {
        	}	    		
    	}
    	
	    	
    	return (returnObject.toString());
    } 
      
	
    /**
     * PropertyNames maps a group name to an array of property keys. Both methods cast each group
     * to String[], so every entry must be a String[]. StringNames holds builtin keys whose values
     * getLog returns as text.
     */
    public static final Hashtable PropertyNames = new Hashtable(); 
    public static final Hashtable StringNames = new Hashtable(); 
    /**
     * Property keys and group names shared by getLog and modifyLog; the Active keys are form flags
     * that getLog derives from other settings.
     */
    private static String useBuiltinLoggingEngineKey = "USE_BUILTIN_LOGGING_ENGINE";
    private static String builtinLoggingFileType = "BUILTIN_LOGGING_FILE.TYPE";
    private static String rollingFileType = "ROLLING_FILE.Type";
    private static String consoleType = "CONSOLE.Type";
    private static String consoleAsync = "CONSOLE.Async";
    private static String consoleActive = "CONSOLE.Active";
    private static String xmlStoreLogFile = "XMLSTORE_LOG_FILE";
    private static String httpStoreLogFile = "HTTPSTORE_LOG_FILE";
    private static String xmlStoreLogActive = "XMLSTORE_LOG.Active";
    private static String httpStoreLogActive = "HTTPSTORE_LOG.Active";
    private static String mailActive = "Mail.Active";
    private static String mailAlias = "Mail.alias";
    private static String viewerDebugFileActive = "VIEWER_DEBUG_FILE.Active";
    private static String viewerDebugFileLocation = "VIEWER_DEBUG_FILE.LOCATION";
    private static String viewerDebugFileMaxCount = "VIEWER_DEBUG_FILE.MAXCOUNT";
    private static String viewerDebugFileValidDays = "VIEWER_DEBUG_FILE.VALIDDAYS";
    private static String commonGroup = "COMMON";
    private static String builtinGroup = "BUILTIN";
    private static String consoleGroup = "CONSOLE";
    private static String log4jGroup = "LOG4J";
    private static String requiredGroup = "REQUIRED";
    
    
    static {
    	
        // getLog reads the COMMON keys, and modifyLog writes them, on every request; each key
        // appears in the reply even when it is empty.
        PropertyNames.put(commonGroup,
                new String[] {
    		"Priority",
                "CONSOLE.Type",
                "CONSOLE.Layout",
                "CONSOLE.Async",
                "CONSOLE.File",
                
                "USE_BUILTIN_LOGGING_ENGINE",
                "HTTPSTORE_LOG_FILE",
                "HTTPSTORE_LOG_FILE.LOCATION",
                "XMLSTORE_LOG_FILE",
                "XMLSTORE_LOG_FILE.LOCATION",
                "XMLSTORE_LOG_FILE.MAXCOUNT",
                
                "Mail.alias",
                "Mail.FilterType",
                "Mail.FilterServiceCode",
                
                "VIEWER_DEBUG_FILE.LOCATION",
                "VIEWER_DEBUG_FILE.MAXCOUNT",
                "VIEWER_DEBUG_FILE.VALIDDAYS"
        });
                                
        //builtin type
        PropertyNames.put(builtinGroup,
                new String[] {
                "BUILTIN_LOGGING_CONSOLE",
                "BUILTIN_LOGGING_CONSOLE.CharSet",
                "BUILTIN_LOGGING_FILE",
                "BUILTIN_LOGGING_FILE.TYPE",
                "BUILTIN_LOGGING_FILE.CharSet",
                "BUILTIN_LOGGING_FILE.APPEND",
                "BUILTIN_LOGGING_FILE.ImmediateFlush",
                "BUILTIN_LOGGING_FILE.MaxBackupIndex",
                "BUILTIN_LOGGING_FILE.MaxFileSize",
                "BUILTIN_LOGGING_FILE.LOCATION",
                "BUILTIN_LOGGING_FILE.MaxHistory",
                "BUILTIN_LOGGING_FILE.DatePattern"
                
        });
        
        // log4j type
        PropertyNames.put(log4jGroup,
                new String[] {
                "ROLLING_FILE.Type",
                "ROLLING_FILE.Layout",
                "ROLLING_FILE.Append",
                "ROLLING_FILE.ImmediateFlush",
                "ROLLING_FILE.MaxBackupIndex",
                "ROLLING_FILE.MaxFileSize",
                "ROLLING_FILE.File",
                "ROLLING_FILE.DatePattern"
        });
        
        // console type
        PropertyNames.put(consoleGroup,
                new String[] {
                "CONSOLE.Type",
                "CONSOLE.Layout",
                "CONSOLE.Async",
                "CONSOLE.File"
        });
        
        PropertyNames.put("STRING",
                new String[] {
                "USE_BUILTIN_LOGGING_ENGINE"
                
        });
         

        // validParameter checks these keys before modifyLog writes anything.
        PropertyNames.put(requiredGroup,
                new String[] {
    		"HTTPSTORE_LOG_FILE",
    		"USE_BUILTIN_LOGGING_ENGINE"
        });
        
        
    }     
  }
