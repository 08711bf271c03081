/*
 * Serves the mail alias configurations held by OZMailManager over REST: GET lists every alias,
 * POST adds one, PUT modifies or renames one, and DELETE removes the ones named in a JSON array.
 * Each alias is a set of attributes named by aliasPropertyNames. SMTP user ID and password are
 * stored either as plain values or as *_encrypted entries produced by Auth.enc, and are read back
 * through Auth.denc. Every handler returns a JSON text with status, errorCode and message, and
 * failures are mapped to error codes through getErrorCode.
 */
package oz.webconsole.v1.config.server;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;

import oz.framework.db.Auth;
import oz.framework.log.OZLogManager;
import oz.framework.mail.OZMailManager;
import oz.server.ResourceManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.util.OZAttributeList;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

@SuppressWarnings("unchecked")
public class Mail extends BaseRestService{

	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Mail");
    

    /**
     * Any HTTP method other than these four returns without writing a reply.
     */
    @Override
    public void call(OZHttpServletRequest req, OZHttpServletResponse res){
        if (req.getMethod().equalsIgnoreCase("GET")){
           	 sendAsJson(res, getAliasList(req));
        } else if (req.getMethod().equalsIgnoreCase("POST")){
        	sendAsJson(res, addAlias(req));
        } else if (req.getMethod().equalsIgnoreCase("PUT")){
        	sendAsJson(res, modifyAlias(req));
        } else if (req.getMethod().equalsIgnoreCase("DELETE")){
        	sendAsJson(res, removeAlias(req));
        }
       
        return;
    }
    
    /**
     * These attributes are read for each alias on GET, copied from the request body on POST and
     * PUT, and passed to validParameter before either write.
     */
    private static final String[] aliasPropertyNames = new String[]{
		    		"active", 
		    		"fromSend", 
		    		"toSend", 
		    		"SMTPServer", 
		    		"SMTPServerPort", 
		    		"SMTPUserID", 
		    		"SMTPUserPassword", 
		    		"SendRetryCount", 
		    		"SendRetryPeriodTime", 
		    		"PrefixSubjectMessage", 
		    		"EnableSSL", 
		    		"encrypted"
		    		};
    
    /**
     * Reply-only key; getAliasList sets it to false for every alias.
     */
    private static String usedForServer = "usedForServer";

    
    /**
     * Turns each stored alias into a JSON object named by its namespace, decodes the encrypted
     * credentials, and returns them all under "result".
     */
    public String getAliasList(OZHttpServletRequest req){
    	
    	JsonObject returnObject = new JsonObject();
    	try {
    		
    		OZMailManager manager = ResourceManager.getInstance().getOZMailManager();
    		OZAttributeList[] list = OZMailManager.getInstance().getProperties();
    		
    		JsonArray aliasArray = new JsonArray();
    		// With no aliases the reply holds an empty result array and still reports status 200.
    		if (list.length > 0){
	    		for (OZAttributeList temp : list){
	    			JsonObject aliasObject = new JsonObject();
	    			
	    			aliasObject.put("aliasName", temp.getNamespace());
	    			for (String key : aliasPropertyNames){
	    				String value = temp.getValue(key);
	    				if (value == null) {
	    					value = "";
	    				}
	    				// "true" and "false" become booleans, and digit-only values become ints.
	    				// SMTPUser* values are excluded from the int conversion, so an ID such as
	    				// "0123" keeps its leading zero.
	    				if(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
	    					aliasObject.put(key, value.equalsIgnoreCase("true"));
	    				} else if (value.length() > 0 && value.matches("^[0-9]*$") && !key.startsWith("SMTPUser")){
	    					aliasObject.put(key, StringUtil2.toInt(value, 0));
	    				} else {
	    					aliasObject.put(key, value);
	    				}
	    			}
	    			
	    			// When the plain ID is empty, the SMTPUserID_encrypted entry is decoded, and
	    			// element 1 of Auth.denc's result becomes the ID. The stored "encrypted"
	    			// attribute is replaced by this computed flag.
	    			String smtpID = aliasObject.optString("SMTPUserID");
	    			String denc;
		    		if (StringUtil2.isEmpty(smtpID)) {
		    			smtpID = temp.getValue("SMTPUserID_encrypted");
		    			if (!StringUtil2.isEmpty(smtpID)) {
		    				denc = Auth.denc(smtpID)[1];
		    				aliasObject.put("SMTPUserID", denc);
		    				aliasObject.put("encrypted", true);
		    			} else {
		    				aliasObject.put("encrypted", false);
		    			}
		    		} else {
		    			aliasObject.put("encrypted", false);
		    		}
		    		
		    		aliasObject.put(usedForServer, false);
		    		
		    		// The password follows the same rule, but it can only raise "encrypted" to
		    		// true, so the flag ends true if either credential was stored encrypted.
		    		String smtpPassword = aliasObject.optString("SMTPUserPassword");
		    		if (StringUtil2.isEmpty(smtpPassword)) {
		    			smtpPassword = temp.getValue("SMTPUserPassword_encrypted");
		    			if (!StringUtil2.isEmpty(smtpPassword)) {
		    				denc = Auth.denc(smtpPassword)[1];
		    				aliasObject.put("SMTPUserPassword", denc);
		    				aliasObject.put("encrypted", true);
		    			}
		    		}
		    		
		    		aliasArray.put(aliasObject);
	    		}
    		}
    		returnObject.put("result", aliasArray);
    		returnObject.put("status", 200);
		returnObject.put("errorCode", 0);
		returnObject.put("message", "");	
    		
    	} catch(Exception e){
	   	logger.error(e);
	   	try {
				returnObject.put("status", 500); 
				returnObject.put("errorCode", 1030701);
				returnObject.put("message", e.getMessage());				
        	} catch (JsonException je) {
        	}	    		
    	}
    	
    	    	
    	return (returnObject.toString());
    }
    
    
     /**
      * Replaces the settings of aliasName and passes modifyAliasName for the new name;
      * mailManager.modify does the update.
      */
     public String modifyAlias(OZHttpServletRequest req){
    	
    	 JsonObject returnObject = new JsonObject();
    	 String body = getBody(req);

    	try {
    		
    		JsonObject requestObject = new JsonObject(body);
		
    		validParameter(requestObject, aliasPropertyNames);
    		
	    	OZMailManager manager = ResourceManager.getInstance().getOZMailManager();
	    	OZMailManager mailManager = OZMailManager.getInstance();
	    	
	    	String alias = requestObject.optString("aliasName");
	    	String newAlias = requestObject.optString("modifyAliasName");
	    	OZAttributeList mailConfig = new OZAttributeList();
	    	
	    	for (String key : aliasPropertyNames){
	    		mailConfig.put(key, requestObject.optString(key));
	    	}
	    	
	    	// When encrypted is requested, the plain credentials are removed from the attributes
	    	// and replaced by encrypted entries keyed with the current aliasName.
	    	if (requestObject.getBoolean("encrypted")) {
	    		String smtpID = requestObject.optString("SMTPUserID");
	    		String smtpPassword = requestObject.optString("SMTPUserPassword");
	    		
	    		mailConfig.remove("SMTPUserID");
	    		mailConfig.remove("SMTPUserPassword");
	    		
	    		smtpID = Auth.enc(alias, "SMTPUserID", smtpID);
	    		smtpPassword = Auth.enc(alias, "SMTPUserPassword", smtpPassword);
	    		
	    		// The prefix is cut by length. For alias "untitled",
	    		// "untitled.SMTPUserID_encrypted" is 29 characters, so substring(30) drops the
	    		// first 30 characters of Auth.enc's result.
	    		mailConfig.put("SMTPUserID_encrypted", smtpID.substring((alias+"."+"SMTPUserID_encrypted").length()+1));
	    		mailConfig.put("SMTPUserPassword_encrypted", smtpPassword.substring((alias+"."+"SMTPUserPassword_encrypted").length()+1));
	    	}

	    	mailManager.modify(alias, newAlias, mailConfig);    		    			      		

	    	returnObject.put("status", 200);
		returnObject.put("errorCode", 0);
		returnObject.put("message", "");	   		  		

    	} catch(Exception e){
    		logger.error(e);
    		try {
    			// getErrorCode gets these message-to-code pairs and 1030703 as the fallback code.
    			Hashtable errorDefineTable = new Hashtable();
  		      
    		    	errorDefineTable.put("mail configuration is not exist", 1030707);
    		    	errorDefineTable.put("name is duplicated", 1030706);
    		    	
    		    	int errorCode = getErrorCode(e, errorDefineTable, 1030703);
                  	            
            		returnObject.put("status", 500); 
            		returnObject.put("errorCode", errorCode);
            		returnObject.put("message", e.getMessage()); 
                 	  
            } catch (JsonException je) {
            } 	    		
    	}

    		
	    return (returnObject.toString());		
    }
     
    
    /**
     * Creates a new alias from the request body, with the same attribute copy and optional
     * encryption as modifyAlias.
     */
    public String addAlias(OZHttpServletRequest req){
    	
    	JsonObject returnObject = new JsonObject();
    	String body = getBody(req);
    	
    	try {
    		
    		JsonObject requestObject = new JsonObject(body);
	
    		validParameter(requestObject, aliasPropertyNames);

		String name = requestObject.getString("aliasName"); 	    		
		OZAttributeList mailConfig = new OZAttributeList();
	    	
	    	for (String key : aliasPropertyNames){
	    		mailConfig.put(key, requestObject.optString(key));
	    	}
	    	
    	
	    	if (requestObject.getBoolean("encrypted")) {
	    		String smtpID = requestObject.optString("SMTPUserID");
	    		String smtpPassword = requestObject.optString("SMTPUserPassword");
	    		
	    		mailConfig.remove("SMTPUserID");
	    		mailConfig.remove("SMTPUserPassword");
	    		
	    		smtpID = Auth.enc(name, "SMTPUserID", smtpID);
	    		smtpPassword = Auth.enc(name, "SMTPUserPassword", smtpPassword);
	    		
	    		// The same prefix cut as in modifyAlias, measured with the new alias name.
	    		mailConfig.put("SMTPUserID_encrypted", smtpID.substring((name+"."+"SMTPUserID_encrypted").length()+1));
	    		mailConfig.put("SMTPUserPassword_encrypted", smtpPassword.substring((name+"."+"SMTPUserPassword_encrypted").length()+1));
	    	}

	    	OZMailManager manager = ResourceManager.getInstance().getOZMailManager();    	    			      		
	    	manager.add(name, mailConfig);

	    	returnObject.put("status", 200);
		returnObject.put("errorCode", 0);
		returnObject.put("message", "");	   		  		

    	} catch(Exception e){
    		logger.error(e);
    		try {
    			Hashtable errorDefineTable = new Hashtable();
  		      
    		    	// Message-to-code pairs for add failures, with 1030702 as the fallback code.
    		    	errorDefineTable.put("configuration already exist", 1030706);
    		    	errorDefineTable.put("Not-acceptable encoding found", 1030708);
    		    	
    		    	int errorCode = getErrorCode(e, errorDefineTable, 1030702);
                  	            
            		returnObject.put("status", 500); 
            		returnObject.put("errorCode", errorCode);
            		returnObject.put("message", e.getMessage()); 
                 	  
            } catch (JsonException je) {
            } 	    		
    	}
    	
		    		
		return (returnObject.toString());		
    	
    }  
    
    
    public String removeAlias(OZHttpServletRequest req){
    	
    	JsonObject returnObject = new JsonObject();
    	String body = getBody(req);
    	
    	try {
    		
    		// The body must be a JSON array of objects, each with an aliasName.
    		JsonArray requestArray = new JsonArray(body);
	    		
    		validParameter(requestArray, new String[]{"aliasName"});
	    		
	    	// Aliases are removed in array order. If one removal throws, the ones before it stay
	    	// removed and the reply reports an error.
	    	for (Object temp : requestArray){
		    	String alias = ((JsonObject)temp).getString("aliasName");
		    	
		    	OZMailManager manager = ResourceManager.getInstance().getOZMailManager();
		    	manager.remove(alias);
	    	}

	    	returnObject.put("status", 200);
		returnObject.put("errorCode", 0);
		returnObject.put("message", "");	   		  		

    	} catch(Exception e){
    		logger.error(e);
    		try {
    			Hashtable errorDefineTable = new Hashtable();
  		      
    		    	errorDefineTable.put("mail configuration is not exist", 1030707);
    		    	
    		    	// 1030704 is the fallback code; the listed message maps to 1030707.
    		    	int errorCode = getErrorCode(e, errorDefineTable, 1030704);
                  	            
            		returnObject.put("status", 500); 
            		returnObject.put("errorCode", errorCode);
            		returnObject.put("message", e.getMessage()); 
                 	  
            } catch (JsonException je) {
            } 	    		
    	}
    	    		 
		
		return (returnObject.toString());		
    	
    }  
    
    /**
     * Encrypts a sample ID and password for alias "untitled" and prints them. It then cuts the
     * same prefix the handlers cut and decodes the remainder, printing element 1 of each Auth.denc
     * result, so the encrypt and decrypt round trip can be checked by eye.
     */
    public static void main(String[] args) {
	    String ID_TO_TEST = "sample_user";
		String PWD_TO_TEST = "<SMTP_PASSWORD>";
		String NAME = "untitled";
		
		String id = Auth.enc(NAME, "SMTPUserID", ID_TO_TEST);
		String pw = Auth.enc(NAME, "SMTPUserPassword", PWD_TO_TEST);
		
		System.out.println(id);
		System.out.println(pw);
		
		String[] result = Auth.denc(id.substring((NAME+"."+"SMTPUserID_encrypted").length()+1));
		System.out.println(result[1]);
		result = Auth.denc(pw.substring((NAME+"."+"SMTPUserPassword_encrypted").length()+1));
		System.out.println(result[1]);
		
	}
  }
