/*
 * Reads and writes the repository configuration over REST. PropertyNames groups the keys: the
 * COMMON group always applies, and its REPOSITORY_TYPE value picks one more group (NONE, BUILTIN,
 * RDB or HYBRID), which is read or written after it. GET returns those typed values from the
 * adapter factory's properties, plus ALIAS_LIST, the connection pool aliases. PUT builds a new
 * property set from the JSON body and checks the distribute path. It then hands the set to the
 * adapter manager and saves it. Both paths report status, errorCode and message, with 500 and a
 * looked-up code on any exception.
 */
package oz.webconsole.v1.config.server;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import oz.framework.db.Auth;
import oz.framework.db.ConnectionPoolInfo;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.server.ResourceManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

public class Repository extends BaseRestService
{
	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".Repository");

	public Repository() {
	}

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res) {
		if(req.getMethod().equalsIgnoreCase("GET")){
			sendAsJson(res, getRepository(req));
		}else if(req.getMethod().equalsIgnoreCase("PUT")){
			sendAsJson(res, modifyRepository(req));
		}
	}



	public String getRepository(OZHttpServletRequest req) {
		JsonObject out = new JsonObject();
		// refreshDBAlias defaults to "false" when blank. Any other value, such as "true", skips
		// all property reading and returns only ALIAS_LIST and the status fields.
		String refreshDBAlias = getParameter(req, "refreshDBAlias");
		if (oz.webconsole.util.StringUtil2.isBlank(refreshDBAlias))
		    refreshDBAlias = "false";

		try {
		    if (refreshDBAlias.equalsIgnoreCase("false")) {
	            SortProperties repositoryProperty = OZRepositoryAdapterFactory.getInstance().getRepositoryProperties();
	            
	            for (String repositoryKey : (String[]) PropertyNames.get(commonKey)) {
	                String value = repositoryProperty.getProperty(repositoryKey, "");
	                
	                if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))
	                    out.put(repositoryKey, value.equalsIgnoreCase("true"));
	                else if (value.length() > 0 && value.matches("^[0-9]*$")) {
	                    out.put(repositoryKey,StringUtil2.toInt(value, 0));
	                } else {
	                    out.put(repositoryKey, value);
	                }
	            }
	    
	            // The type is read back from the JSON just built. A value with no PropertyNames
	            // entry, including the "" stored for a missing key, gives null, so the next loop
	            // throws NullPointerException and the request ends in the 500 response. The
	            // Hashtable lookup is case-sensitive.
	            String type = out.getString(typeKey);
	    
	            for (String repositoryKey : (String[]) PropertyNames.get(type)) {
	                String value = repositoryProperty.getProperty(repositoryKey, "");
	                
	                if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))
	                    out.put(repositoryKey, value.equalsIgnoreCase("true"));
	                else if (value.length() > 0 && value.matches("^[0-9]*$") && !repositoryKey.startsWith("REPOSITORY_STORAGE_")) {
	                    out.put(repositoryKey,StringUtil2.toInt(value, 0));
	                } else {
	                    out.put(repositoryKey, value);
	                }
	            }
	
	            if (type.equalsIgnoreCase("NONE")) {
		            // This replaces the "" that the loop stored for a missing storage type with
		            // "LOCAL".
		            String tempValue = repositoryProperty.getProperty("REPOSITORY_STORAGE_TYPE", "LOCAL");
		            out.put("REPOSITORY_STORAGE_TYPE", tempValue);
                    if (tempValue.equalsIgnoreCase("WEBDAV"))
                    {
                        String id = repositoryProperty.getProperty("REPOSITORY_STORAGE_ID", "");
                        String pass = repositoryProperty.getProperty("REPOSITORY_STORAGE_PASS", "");
                        
                        boolean encrypted = false;
                        
                        // startsWith guarantees that indexOf returns 0, so the substring skips the
                        // 10 characters of the prefix and only the rest goes to Auth.decode; for
                        // example, "encrypted_XYZ" passes "XYZ".
                        if(id.startsWith("encrypted_")) {
                            id = Auth.decode(id.substring(id.indexOf("encrypted_")+10));
                            encrypted = true;
                        }
                        if(pass.startsWith("encrypted_")) {
                            pass = Auth.decode(pass.substring(pass.indexOf("encrypted_")+10));
                            encrypted = true;
                        }
                        
                        // Decoded values replace the raw ones only when at least one field had the
                        // prefix; both are then rewritten, and an unprefixed one is unchanged. The
                        // put after this block overwrites whatever REPOSITORY_STORAGE_ENCRYPTED
                        // value the loop read with this flag, but only for WEBDAV storage.
                        if(encrypted) {
                            out.put("REPOSITORY_STORAGE_ID", id);
                            out.put("REPOSITORY_STORAGE_PASS", pass);
                        }
                        
                        out.put("REPOSITORY_STORAGE_ENCRYPTED", encrypted);
                    }
		        }
		    }
		    
            // This runs in both refresh modes. Pools whose vendor equals "USER" exactly
            // (case-sensitive) are left out of ALIAS_LIST.
            ConnectionPoolInfo[] infoList = ResourceManager.getInstance().getPoolManager().getPoolInfoList();
		    ArrayList alias = new ArrayList();
		    for(ConnectionPoolInfo info : infoList){
		        if(!info.getVendor().equals("USER")){
		            alias.add(info.getAlias());
		        }
		    }
		    out.put("ALIAS_LIST", alias);

			out.put("status", 200);
			out.put("errorCode", 0);
			out.put("message", "");
		}
		catch (Exception e) {
			logger.error(e);
			try {
				Hashtable errcodes = new Hashtable();
				int errCode = getErrorCode(e, errcodes, 1030101);
				out.put("status", 500);
				out.put("errorCode", errCode);
				out.put("message", e.getMessage());
			} catch (JsonException e1) {
			}
		}
		return out.toString();
	}


	/**
	 * These are initialised before the PropertyNames static block because of their textual order.
	 * GET and PUT use them to look up the COMMON group and the type key.
	 */
	private static String typeKey = "REPOSITORY_TYPE";
	private static String commonKey = "COMMON";

	public String modifyRepository(OZHttpServletRequest req) {
		JsonObject out = new JsonObject();
        String input = getBody(req);

		try {
		    JsonObject in = new JsonObject(input);
		    
		    // REPOSITORY_TYPE is in the COMMON group, so it is validated and copied before it is
		    // used to choose the type-specific group.
		    String[] propertyList = (String[]) PropertyNames.get(commonKey);
		    validParameter(in, propertyList);
		    
            SortProperties repositoryProperty = new SortProperties();
            for (String property : propertyList) {
                repositoryProperty.setProperty(property,in.optString(property,""));
            }
            
			// An unknown or differently cased type has no PropertyNames entry, so the next loop
			// throws NullPointerException and the request fails with 500.
			String type = in.getString(typeKey);
			
            // The new set holds only the COMMON keys and the chosen group's keys, each defaulting
            // to "" when it is absent from the body.
            for (String property : (String[]) PropertyNames.get(type)) {
            	repositoryProperty.setProperty(property,in.optString(property,""));
            }
            
            String REPOSITORY_DISTRIBUTE_PATH =repositoryProperty.getProperty("REPOSITORY_DISTRIBUTE_PATH","");

            // Probe that the path can be created; clear the setting if it cannot
            File folder = new File(REPOSITORY_DISTRIBUTE_PATH);
            if (!folder.exists()) {
                // File.delete removes only the deepest directory, so any missing parent
                // directories that mkdirs created stay on disk.
                if (folder.mkdirs()) {
                    folder.delete();
                }
                else {
                    repositoryProperty.setProperty("REPOSITORY_DISTRIBUTE_PATH","");
                }
            }

            OZRepositoryAdapterManager adapterManager = OZRepositoryAdapterFactory.getInstance();
            adapterManager.setRepositoryProperties(repositoryProperty);
            adapterManager.saveRepositoryProperty();

			out.put("status", 200);
			out.put("errorCode", 0);
			out.put("message", "");
		}
		catch (Exception e) {
			logger.error(e);
			try {
				Hashtable errcodes = new Hashtable();
				// This maps that exception message text to code 1030105 for getErrorCode; other
				// failures get 1030103 as the default argument.
				errcodes.put("Because the guest account already exists" , 1030105);
				
				int errCode = getErrorCode(e, errcodes, 1030103);
				out.put("status", 500);
				out.put("errorCode", errCode);
				out.put("message", e.getMessage());
			} catch (JsonException e1) {
			}
		}
		return out.toString();
	}
	
	/**
	 * The table is keyed by the REPOSITORY_TYPE value, plus "COMMON". BUILTIN, RDB and HYBRID
	 * share the item-per-directory, history-days and guest-access keys, and RDB and HYBRID both
	 * carry REPOSITORY_DB_ALIAS.
	 */
	public static final Hashtable PropertyNames = new Hashtable();
	static{
		
		PropertyNames.put("COMMON",new String[]{
				"REPOSITORY_TYPE"
				,"REPOSITORY_FILE_PATH"
				,"REPOSITORY_DISTRIBUTE_PATH"
				,"REPOSITORY_TEMP_DIRECTORY"
				,"DELETE_TEMP_DIRECTORY"
		        ,"REPOSITORY_ACCESS_BY_HTTP_GET"
		        ,"REPOSITORY_HTTP_GET_CHECK_SESSION"
		        ,"OZ_EXTERNAL_LOGIN.Active"
	            ,"OZ_EXTERNAL_LOGIN.Class"
			});
		
		PropertyNames.put("NONE",
		        new String[]{
                            "REPOSITORY_STORAGE_TYPE"
    		                ,"REPOSITORY_STORAGE_ID"
    		                ,"REPOSITORY_STORAGE_PASS"
    		                ,"REPOSITORY_STORAGE_ENCRYPTED"
    		                ,"REPOSITORY_NONE_BACKUP"
    		                ,"REPOSITORY_NONE_BACKUP_PATH"
    		                ,"REPOSITORY_NONE_BACKUP_ITEM_COUNT"
    		                ,"REPOSITORY_NONE_BACKUP_ITEM_VALIDDAYS"
		                });
		
		
		PropertyNames.put("BUILTIN",new String[]{
						"REPOSITORY_QUERY_MAXBACKUPINDEX"
						,"REPOSITORY_QUERY_MAXFILESIZE"
						,"REPOSITORY_QUERY_IMMEDIATEFLUSH"
						,"REPOSITORY_ITEM_NUMBER_PER_DIRECTORY"
						,"REPOSITORY_HISTORY_ITEM_VALID_DAYS"
						,"REPOSITORY_RDB_BUILTIN_GUEST_ACCESS"
		});
		
		PropertyNames.put("RDB",new String[]{
						"REPOSITORY_DB_ALIAS"
						,"REPOSITORY_ITEM_NUMBER_PER_DIRECTORY"
						,"REPOSITORY_HISTORY_ITEM_VALID_DAYS"
						,"REPOSITORY_RDB_BUILTIN_GUEST_ACCESS"
						,"REPOSITORY_ITEM_CATEGORY_ACCESS_PERMISSIONS"
		});
		
		PropertyNames.put("HYBRID",new String[]{		
                "REPOSITORY_DB_ALIAS"
                ,"REPOSITORY_HYBRID_FILE_PATH"
		        ,"REPOSITORY_ITEM_NUMBER_PER_DIRECTORY"
                ,"REPOSITORY_HISTORY_ITEM_VALID_DAYS"
                ,"REPOSITORY_RDB_BUILTIN_GUEST_ACCESS"
                ,"REPOSITORY_ITEM_CATEGORY_ACCESS_PERMISSIONS"
		});		
	}
}
