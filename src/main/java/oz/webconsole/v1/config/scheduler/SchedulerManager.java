/*
 * Holds the scheduler server list in memory and keeps a properties file in step with it. Entries
 * are stored flat as alias.key pairs such as server1.scheduler_ip, server1.scheduler_port and
 * server1.active, and split() regroups them per alias by namespace. The constructor loads the
 * file, or an empty list when the file is absent, and only then publishes itself as the shared
 * instance for getInstance. Add, modify and remove each change the in-memory list first and then
 * rewrite the whole file from it.
 */
package oz.webconsole.v1.config.scheduler;

import com.forcs.log4oz.OZLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Date;
import java.util.Vector;

import oz.Helper;
import oz.framework.log.OZLogManager;
import oz.server.ManagerException;
import oz.util.OZAttributeList;
import oz.util.SortProperties;
import oz.version.OZSERVERFRAMEWORKVER;

public class SchedulerManager {

    private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".SchedulerManager");

    /**
     * Suffixes written after each alias; saveProperties writes exactly these three per alias.
     */
    public static final String KEY_SCHEDULER_IP = "scheduler_ip";
	public static final String KEY_SCHEDULER_PORT = "scheduler_port";
	public static final String KEY_ACTIVE = "active";

    private static SchedulerManager instance = null;
    private String configFileName = null;    
    private OZAttributeList config = null;

    /**
     * instance is assigned only after init returns. A failed load therefore throws and leaves
     * getInstance returning whatever was there before.
     */
    public SchedulerManager(String configFileName) 
      	throws ManagerException{
    	this.configFileName = configFileName;
    	init();
        instance = this;
    }

    public void init() 
    	throws ManagerException {

    	SortProperties property = null; 
    	//check configuration file exist
        File file = new File(configFileName);
        // A missing file is not an error: the manager starts with no entries, and the file is
        // created on the first save.
        if(true == file.exists()){
        	property = loadProperties(configFileName);	    	
        }else{
        	logger.debug("can't find "+configFileName);
            property = loadDefaultProperties();            
        }   
          
        this.config = new OZAttributeList();
        // Every loaded property becomes an entry under its full alias.key name.
        for(String key : (Vector<String>)property.propertyNames()){
        	String value = property.getProperty(key);
        	this.config.put(key, value);
        }
    }

    public void release() {
        // From then on getInstance logs an error and returns null until a new manager is
        // constructed.
        instance = null;
    }

    public static synchronized SchedulerManager getInstance() 
    	throws ManagerException {
        if(null != instance) 
        	return instance;
        else {
            logger.error("[OZ Internal Error] Not instantiate yet");
            return null;
        }
    }
    

    /**
     * this method loads the properties from configuration file
     */
    private SortProperties loadProperties(String fileName) 
    	throws ManagerException {
    	
    	FileInputStream fis = null;
    	try {
    		SortProperties prop = new SortProperties();
    		fis = new FileInputStream(fileName);
    		prop.load(fis);
    		return prop;
    	} catch(IOException e) {
    		// The message includes the working directory so that a relative file name can be
    		// traced.
    		File f = new File(".");
    		String msgText = 
    			"oz currnet path: "+f.getAbsolutePath()+" [File Name : " + fileName + "] I/O Error. Fail to read this configuration file.";
    		logger.error(Helper.msg(27000010, msgText), e);
    		throw new ManagerException(27000010, "SchedulerManager", msgText, e);
    	} finally {
    		try {
    			// A failure while closing is ignored so it cannot replace the loaded result or the
    			// read error.
    			if(null != fis) fis.close();
    		} catch(IOException ex) {}
     	}
    }

    /**
     * This method loads the default properties
     */    
    private SortProperties loadDefaultProperties() throws ManagerException {
        try {
            logger.debug("loading default properties");
            SortProperties property = new SortProperties();
            // Loading an empty reader yields a property set with no entries.
            property.load(new BufferedReader(new StringReader("")));                 
            return property;
        } catch(IOException e) {
            throw new ManagerException(27000010, "SchedulerManager", "fail to read properties");
        }
    }

    /**
     * Returns the live list, not a copy, so callers that change it change what the next save
     * writes.
     */
    public OZAttributeList getManagerConfig(){
    	return this.config;
    }

    public String getConfigurationFileName() {
        return this.configFileName;
    }


    public void addSchedulerInfo(String newAliasName, OZAttributeList item) 
    	throws ManagerException {
		
		// Validation runs before any entry is put, so a rejected alias or value leaves both the
		// list and the file unchanged.
		checkEntry(newAliasName, item);
		
		for(int i=0,len = item.length(); i < len; i++){			
			// Example: alias server1 with scheduler_port 8080 becomes server1.scheduler_port=8080,
			// and an existing alias with the same spelling has its keys overwritten.
			this.config.put(newAliasName + "." + item.getName(i), item.getValue(i));
		}
		
		saveProperties();
	}


    public void modifySchedulerInfo(String oldAliasName, String newAliasName, OZAttributeList item) 
        	throws ManagerException {
    	
    	// As in add, nothing changes when the check fails.
    	checkEntry(newAliasName, item);
    	
    	OZAttributeList[] items = this.config.split();
    	if(null != items && 0 !=items.length){
	        for (OZAttributeList existItem : items) {
	            String existName = existItem.getNamespace();
	    		// Only the first alias matching oldAliasName regardless of case has its three keys
	    		// removed; if none matches, the new entries are simply added.
	    		if(existName.equalsIgnoreCase(oldAliasName)){
	                this.config.remove(oldAliasName + "." + KEY_SCHEDULER_IP);
	        		this.config.remove(oldAliasName + "." + KEY_SCHEDULER_PORT);
	        		this.config.remove(oldAliasName + "." + KEY_ACTIVE);
	    			break;
	    		}		    	    		
			}
    	}		
   		// When the old and new names are equal, this rewrites the same keys with the new values.
   		for(int i=0,len = item.length(); i < len; i++){
   			this.config.put(newAliasName + "." + item.getName(i), item.getValue(i));
   		}
		
		saveProperties();
	}
    
    
    public void removeSchedulerInfo(String aliasName) throws ManagerException {
        OZAttributeList[] items = this.config.split();

        if(null != items && 0 !=items.length){
	        for (OZAttributeList existItem : items) {
	            String existName = existItem.getNamespace();
	    		// An alias not in the list changes nothing, but the file is still rewritten.
	    		if(existName.equalsIgnoreCase(aliasName)){
		            this.config.remove(aliasName + "." + KEY_SCHEDULER_IP);
	        		this.config.remove(aliasName + "." + KEY_SCHEDULER_PORT);
	        		this.config.remove(aliasName + "." + KEY_ACTIVE);
	    			break;
	    		}		    	    		
			}
    	}
		
		saveProperties();
	}
    
    
    /**
     * Rejects line breaks in the alias and in every name and value, because each entry is written
     * as one properties line and a break would start a new line in the file.
     */
    private static void checkEntry(String aliasName, OZAttributeList item) throws ManagerException {
        checkSingleLine(aliasName);
        for(int i=0,len = item.length(); i < len; i++){
            checkSingleLine(String.valueOf(item.getName(i)));
            checkSingleLine(String.valueOf(item.getValue(i)));
        }
    }

    private static void checkSingleLine(String text) throws ManagerException {
        // A null text passes; values are turned into text with String.valueOf before they reach
        // here.
        if(null != text && (text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0)){
            throw new ManagerException("Line breaks are not allowed in scheduler configuration entries.");
        }
    }
    
    
    /**
     * Reports whether an alias with this name exists, ignoring case.
     */
    public boolean isExitProperties(String propName) throws ManagerException {
    	OZAttributeList[] items = this.config.split();

        if(null != items || 0 > items.length){
	        for (OZAttributeList item : items) {
	            String name = item.getNamespace();
	    		if(name.equalsIgnoreCase(propName)){
	    			return true;
	    		}
	        }
    	}
    	
        return false;
    }
    
    

    /**
     * Rewrites the file from the in-memory list, replacing its previous content.
     */
    private void saveProperties() throws ManagerException {
        PrintWriter pw = null;
        try{
        	logger.info("Start save properties...");
        	
        	// Default to non-append
        	pw = new PrintWriter(
        			new OutputStreamWriter( new FileOutputStream(this.configFileName, false)));
        		
            pw.println("###");
            pw.println("###    Configuraion of Schedule Manager");
            // Header lines start with # so they load back as comments.
            pw.println("###    Last Modified : "+new Date());
            pw.println("###");            
            
            OZAttributeList[] items = this.config.split();
            
            if(null != items || 0 > items.length){
	            for (OZAttributeList item : items) {
	            	String aliasName = item.getNamespace();

	            	String scheduler_ip = item.getValue(KEY_SCHEDULER_IP);
	            	String scheduler_port = item.getValue(KEY_SCHEDULER_PORT);
	            	// active is written as true only for a case-insensitive true; any other or
	            	// missing value is saved as false.
	            	boolean active = ("true".equalsIgnoreCase(item.getValue(KEY_ACTIVE))) ? true : false;

		            pw.println(aliasName + "." + KEY_SCHEDULER_IP + "=" + scheduler_ip);
		            pw.println(aliasName + "." + KEY_SCHEDULER_PORT + "=" + scheduler_port);
		            pw.println(aliasName + "." + KEY_ACTIVE + "=" + active);    						
					pw.println();
				}
            }
            
            pw.println("###    End.");
            pw.flush();    
            
            logger.info("End save properties.");
        }catch(Exception e){
        	// Write errors after the file is open do not reach this catch, since PrintWriter
        	// records them for checkError instead of throwing.
        	throw new ManagerException("Fail to find schedulerManager configuration file. " + e.getMessage());
        }finally{
        	// Closing in finally releases the file even when writing throws.
        	if(null != pw) pw.close();
        }
    }

}
