/*
 * Carries one scheduler request over the network and handles it. read decodes a type code, server
 * info and a payload that depends on the type, and write encodes the same fields in the same
 * order. fetchMessage chooses a logger and checks the license limits. It then hands the request to
 * the ClientManager singleton and writes an OZSCHDResponseControl back to the stream. The type
 * code decides which fields are on the wire: property and export maps for the export and print
 * types, those maps plus a temp path for 136, a task id for 28 and 30, and only properties for 27.
 */
package oz.scheduler.cp.message;

import com.forcs.log4oz.OZLog;

import java.io.IOException;

import oz.OZThreadLocal;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.cp.ClientManager;
import oz.scheduler.cp.IMessageConst;
import oz.scheduler.main.OZScheduler;
import oz.scheduler.main.PropertiesManager;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.version.OZSCHEDULERVER;

public class OZSCHDRequestControl extends OZSCHDRequestAbstract implements IMessageConst {

	private static final OZLog defaultLog	= OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION+".OZSCHDRequestControl");
    /**
     * Used instead of defaultLog when the request's export map sets "global.serverloglevel" to
     * "forcedebug".
     */
    static final OZLog forceDebugLog = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION+OZThreadLocal.FORCEDEBUG+"OZSCHDRequestControl");

	/**
	 * Chosen per request in fetchMessage, so it is still null while read runs for a new instance.
	 */
	protected OZLog cat = null;

	/**
	 * Always sent right after the type code, so it must be set before write is called.
	 */
	private ServerInfo serverInfo;



	public OZSCHDRequestControl() {
		setClassName("oz.scheduler.cp.message.OZSCHDRequestControl");
	}
	

	public ServerInfo getServerInfo()
	{
		return serverInfo;
	}
	public void setServerInfo(ServerInfo serverInfo)
	{
		this.serverInfo = serverInfo;
	}
	


	/**
	 * Only on the wire for types 28 and 30.
	 */
	private String taskId = "";
	private int type;
	private SortProperties property;
	protected SortProperties exportMap;
	
	public String getTaskId() {
		return taskId;
	}
	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}	
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public SortProperties getProperty() {
		return property;
	}
	public void setProperty(SortProperties property) {
		this.property = property;
	}
	public SortProperties getExportProperty() {
		return exportMap;
	}
	public void setExportProperty(SortProperties exportProperty) {
		this.exportMap = exportProperty;
	}
	

	/**
	 * Only on the wire for type 136, and fetchMessage copies it into the response.
	 */
	private String localTempPath = "";

	public String getLocalTempPath() {
		return localTempPath;
	}
	public void setLocalTempPath(String localTempPath) {
		this.localTempPath = localTempPath;
	}	
	/**
	 * The field order here must match write exactly. Types with no case, such as 80 or 85, carry
	 * only the base fields, the type and the server info.
	 */
	public void read(OZDataInputStream is) throws IOException  {

		try
		{
			super.read(is);
			type =	is.readInt();

			// A new ServerInfo is built on every read, replacing any value set earlier.
			serverInfo = new ServerInfo();
			serverInfo.read(is);
			
			// message type codes as defined in IMessageConst
			switch(type) {

			case 32:
			case 33:
			case 40:
			case 47:
            case 81:
            case 82:
            case 95:
			case 98:
				// The property map comes first and the export map second, the same order write
				// uses.
				property = readProperties(is);
				exportMap = readProperties(is);
				break;
			case 136:
				property = readProperties(is);
				exportMap = readProperties(is);
				localTempPath = is.readString();
				break;
			case 28	:
				case 30	:
				taskId = is.readString();
				break;

			case 27	:
				property = readProperties(is);
				break;
			}
		}catch(IOException ioex) {
			// Falls back to defaultLog because fetchMessage, which normally sets cat, has not run
			// yet.
			if(cat == null) cat = defaultLog;
			cat.error("Error occured during reading Message via network", ioex);	
			throw ioex;
		}
	}

	public void write(OZDataOutputStream os) throws IOException
	{
		super.write(os);
		os.writeInt(type);
		serverInfo.write(os);

		switch(type) {
		case 32	:
		case 33	:
		case 40	:
		case 47	:
		case 81 :
		case 82 :
		case 95 :
		case 98	:
			writeProperties(os, property);
			writeProperties(os, exportMap);
			break;
		case 136	:
			writeProperties(os, property);
			writeProperties(os, exportMap);
			os.writeString(localTempPath);
			break;
		case 28	:
		case 30	:
			os.writeString(taskId);
			break;

		case 27	:
			writeProperties(os, property);
			break;
		}

	}
	
	/**
	 * The steps run in order: pick the logger, check the license limits, build the response,
	 * dispatch on type, then write and flush the response.
	 */
	public void fetchMessage(OZDataOutputStream os) throws SchedulerException
	{
		try
		{
         	
            if (exportMap != null){
            	String forcedebug = exportMap.getProperty("global.serverloglevel", "");                    
	            if (forcedebug.equals("forcedebug")) {
	            	// Marks the thread for forced debug output; the finally block clears this
	            	// marker.
	            	OZThreadLocal.set(forcedebug);
	     	        forceDebugLog.setPriority("FORCEDEBUG");	
		 			cat = forceDebugLog;            	
	            }else {
	 				cat = defaultLog;            	
	            }
            }else {
				cat = defaultLog;            	
            }


            // In this mode only types 27, 51, 80 and 85 get through; any other type fails with
            // 270006001. Type 51 has no dispatch case below, so it gets a response with only the
            // version and type set.
            if(OZScheduler.isSVGSERVICE()) {

            switch(type)
            {
            case 27 :
        	case 51	:
            case 80:
            case 85:
                    break;
            default :
          	  throw new SchedulerException(270006001,"Scheduler server license does not exist.");
            }
          }
   	
            // The export and print types are allowed only when the launch_type property equals
            // "immediately", ignoring case; otherwise the request fails with 270006002. The empty
            // if-branch lets matching values fall through to break.
            if(OZScheduler.getImmediately()) {
                switch(type)
                {
                case 32 :	
                case 33 :
                case 40 :
                case 47 :
                case 81 :
                case 82 :
                case 95	:
                case 98	:
                                 String launchType= property.getProperty("launch_type");
                                if(launchType.equalsIgnoreCase("immediately"));
                                else{ 
                     cat.error("Requested service is not supported in this license");
                                throw new SchedulerException(270006002,"Requested service is not supported in this license");
                         }
                          break;
                        default :
                          break;
                }
           	}    	
              
        	cat.debug("Reading Message is successfully completed");
			
			// The response reuses the request's version and type so the client can match it.
			OZSCHDResponseControl response = new OZSCHDResponseControl();
			response.setVersion(getVersion());
			response.setType(getType());
			
			String pName = "";
			// Builds a log prefix from the processor id; for example "P1" becomes "[P1] ", and an
			// empty id adds nothing.
			if(exportMap != null&&(exportMap.get("global.processorid")!=null)) {
				pName = exportMap.get("global.processorid");
				if(!StringUtil2.isEmpty(pName)) {
				pName = "["+pName+"] ";
				}
			}
			cat.debug(pName+"Function Type [" + getTypeName(getType()) + "]");
			
			ClientManager clientManager = ClientManager.getInstance();

			switch(type) {
			case 27	:
				clientManager.setSchedulerConfig(serverInfo, property);
				break;
					

			case 28	:
				clientManager.setTaskPause(serverInfo, taskId);
				break;

			case 30	:
				clientManager.setTaskResume(serverInfo, taskId);
				break;

			case 32	:
				// Type 32 returns only a success flag. Type 47 returns only the print result's
				// isSuccessful, while 82 returns the whole print result.
				boolean isSuccessed = clientManager.makePDF(serverInfo, property, exportMap);
				response.setResult(isSuccessed);
				break;

			case 47 	:
				response.setResult(clientManager.print(serverInfo, property, exportMap).isSuccessful);
				break;

			case 40 :
				// Type 40 returns only the success flag. Type 81 returns the full export result,
				// and type 95 does the same but passes false instead of true.
				response.setResult(clientManager.export(serverInfo, property, exportMap,true).isSuccessful);
				break;

	        case 81	:
		        response.setDirectExportResult(clientManager.export(serverInfo, property, exportMap,true));
				break;
	        case 98	:
		        // Types 98 and 136 both return the exported bytes; 136 also echoes the temp path
		        // it received.
		        response.setDirectExportByteArray(clientManager.exortByteArray(serverInfo, property, exportMap,true));
				break;
	        case 82	:
		        response.setDirectPrintResult(clientManager.print(serverInfo, property, exportMap));
				break;
	        case 136	:
		        response.setLocalTempPath(localTempPath);
		        response.setDirectExportByteArray(clientManager.exortByteArray(serverInfo, property, exportMap,true));
				break;
			case 95 :
				response.setDirectExportResult(clientManager.export(serverInfo, property, exportMap,false));
				break;
			case 80:
				SortProperties versions = new SortProperties();
				versions.setProperty("os.name", System.getProperty("os.name"));                
				versions.setProperty("os.version", System.getProperty("os.version"));
				versions.setProperty("java.vendor", System.getProperty("java.vendor"));
				versions.setProperty("java.version", System.getProperty("java.version"));
				versions.setProperty("scheduler.version", OZSCHEDULERVER.getVersion());
                // The processor count is read through reflection; if that fails for any reason,
                // cpu.count is simply left out.
                try{
                    java.lang.Runtime run = java.lang.Runtime.getRuntime();
                    java.lang.reflect.Method met = run.getClass().getMethod("availableProcessors", new Class[]{});
                    Object obj = met.invoke(run,new Object[]{});
                    versions.setProperty("cpu.count", obj.toString());
                }catch(Exception ex){
                }


                response.setSchedulerVersions(versions);
				break;
				
			case 86	:   	      		
				response.setUDEClass(PropertiesManager.getUDEClass());
				break;
				
			
			case 85 :
		      String threadDump = null;
		      // Any Throwable from the dump call is replaced by a warning text that includes the
		      // running Java version.
		      try {
		    threadDump = StringUtil2.getThreadDump();
		      } catch (Throwable e) {
		    String warning = "Thread Dump is available in more than JRE1.5. your jre version is ";        
		    warning += System.getProperty("java.version")+".";              
		    threadDump = warning + "\r\n";
		      }
		      response.setThrreadDumpLog(threadDump);				
				break;
			}
			// Written and flushed for every type that passes the checks, including types with no
			// case above.
			response.write(os);
			os.flush();
		}
		catch(SchedulerException cex)
		{
			// A SchedulerException is passed on unchanged, while an IOException is wrapped with
			// code 20701000 and keeps its message.
			cat.error("Exception occured during fetching", cex);	
			throw cex;
		}catch(IOException ex)
		{
			cat.error("Exception occured during fetching", ex);
			throw new SchedulerException(20701000, ex.getMessage());
		}finally{
            // Runs on success and on failure, so a forcedebug marker does not carry over to the
            // next request handled on the same thread.
            if (!StringUtil2.isEmpty(OZThreadLocal.get()))OZThreadLocal.unset();
		}
	}
}
