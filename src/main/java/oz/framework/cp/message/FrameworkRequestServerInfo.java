/*
 * Answers administrative and monitoring requests by filling a FrameworkResponseServerInfo
 * according to the request type. Types cover versions, garbage collection, memory, connection
 * count, monitor log, system properties, thread dump, license checks and license client reset.
 * Most types fill one field and fall through to the single write at the end. Type 424, and type
 * 431 for new-enough clients, write at once, mark the service OK and return early. Unknown types
 * throw before anything is written. IOException and ManagerException from the try block become
 * OZCPException, and a ManagerException keeps its own error code.
 */
package oz.framework.cp.message;

import oz.framework.cp.io.OZDataOutputStream;

public class FrameworkRequestServerInfo extends oz.framework.cp.message.FrameworkRequestServerInfoCM {

/**
 *  Constructor
 */
public FrameworkRequestServerInfo() {} //end of constructor

/**
 * fetch the requested server information and send to user end
 *
 */
public void fetchMessage(OZDataOutputStream dos,oz.server.OZHttpServer hs,oz.server.servlet.OZHttpServletRequest req) throws oz.framework.cp.OZCPException
{
	try{
		cat.debug ("Reading Message is successfully completed");
		// Fetched before the switch even though only types 414 and 419 use it.
		oz.framework.context.MonitorLogManager  monitor = oz.server.ResourceManager.getInstance().getMonitor();

		FrameworkResponseServerInfo hmt = new FrameworkResponseServerInfo();
		cat.debug("Function Type ["+OZCPMessageAbstract.getTypeName(getType())+"]");

		hmt.setType(getType());
		translateEnv(hmt.getEnvironment());
		switch(getType()) {
			case 411: // 411 : get server versions
				hmt.setVersion(new oz.server.monitor.Versions());
				break;
			case 412: // 412 : request garbage collection
				// Only asks the JVM to collect, and the response carries no extra data.
				Runtime.getRuntime().gc();
				cat.info("Did garbage collection!!");
				break;
			case 413: // 413 : get current memory state
				hmt.setMemoryInfo(new oz.server.monitor.MemoryStatus());
				break;
			case 414: // 414 : get number of connection
				hmt.setHandlerCount(monitor.getRunningCount());
				break;
			case 419: // 419 : download whole log conetnt.
				hmt.setLogContent(monitor.downloadMonitorLog());
				break;
			case 424: // 424 : test whether server is alive.
				hmt.write(dos);
				this.setServiceOK();
				return;
			case 431: // 431 : download License Info
				// Clients reporting a version number below 20060206 get an unsupported-service
				// error instead of a response.
				if(env.getCPYourVersion() >= 20060206) {
					hmt.write(dos);
					this.setServiceOK();
					return;
				}
				else throw new oz.framework.cp.OZCPException(10903000, "License infomation requested service is not supported in this version");	
				//no break
			case 432: // 432 : get Sytstem.properties
				oz.util.OZAttributeList al = new oz.util.OZAttributeList();
				java.util.Properties p = System.getProperties();
				hmt.setSystemProperty(al);
				for(java.util.Enumeration e = p.propertyNames();e.hasMoreElements();) {
					String key = (String)e.nextElement();
					al.put(key,p.getProperty(key));
				}

				// Unlike the other filling cases, this one marks the service OK before the shared
				// write.
				this.setServiceOK();
				break;
			case 433: // 433 : thread dump
				String threadDump = null;
				// Any Throwable from the dump helper is replaced by a readable message naming the
				// running Java version, so the client still receives text.
				try{
					threadDump = oz.util.StringUtil2.getThreadDump();
				}catch(Throwable e){
					// for later than jdk1.5
					threadDump = "Thread Dump is available in more than JRE1.5. your jre version is " + System.getProperty("java.version") + ".";
					threadDump += "\r\n";
				}
				hmt.setThreadDump(threadDump);
				break;
			case 434: // 434 : check License Error
				// The license file name, product code and version come from server settings. The
				// constant 1 and null are passed as they stand.
				hmt.setLicenseError(oz.server.LicenseHandler.checkEx(oz.server.ResourceManager.getInstance().getPathProperties().getLicenseFileName(), oz.framework.license.LicenseSettings.getProductCode(), oz.framework.license.LicenseSettings.getProductVersion(), 1,null));
				break;
			case 1802: // 1802 : reset max client of license
				oz.server.LicenseHandler.initMaxClient();
				break;
			default:
				throw new oz.framework.cp.OZCPException(10903000, "Requested service is not supported in this version");
		}

		hmt.write(dos);

	}catch(java.io.IOException e){
		cat.error("Exception occured during fetching",e);
		throw new oz.framework.cp.OZCPException(10901000,e.getMessage());
	} catch(oz.server.ManagerException e) {
		cat.error("Exception occured during fetching",e);
		throw new oz.framework.cp.OZCPException(e.getErrorCode(),e.getMessage());
	}

} // end of fetchMessage





} // end of class.
