/*
 * Handles request type 603: it loads the report's data module, binds it with the request
 * parameters, serializes the bound module to memory, stores those bytes on the server through
 * ScheduledDataManager, and then writes a FrameworkResponseScheduler carrying the bound module to
 * the output stream. Any other type is rejected. Bind, repository and scheduled-data failures are
 * logged and rethrown as OZCPException with their own code, and IOException is rethrown with a
 * fixed code.
 */
package oz.framework.cp.message;

import oz.dm.intermediate.IDataModule;
import oz.dm.meta.OZDataModule;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;

public class FrameworkRequestScheduler extends oz.framework.cp.message.FrameworkRequestSchedulerCM {

/**
 *  Constructor
 *
 */
public FrameworkRequestScheduler() {} //end of constructor

/**
 *  fetch the data module and send to user end
 *
 */
public void fetchMessage(OZDataOutputStream dos,oz.server.OZHttpServer hs,oz.server.servlet.OZHttpServletRequest req) throws oz.framework.cp.OZCPException
{
	try{
		cat.debug ("Reading Message is successfully completed");
		
		OZRepositoryAdapterManager adm = OZRepositoryAdapterFactory.getInstance();
		OZDataModule dm = null;

		FrameworkResponseScheduler scheduler = new FrameworkResponseScheduler();
		// The response copies the request type and, through translateEnv, the environment before
		// the switch, so these are set before any type check.
		scheduler.setType(getType());

//set environment for message
		translateEnv(scheduler.getEnvironment());

		switch(getType()) {
			case 603: // get data module from Scheduled Data Manager
				oz.framework.scheduled.ScheduledDataManager sdm =oz.framework.scheduled.ScheduledDataManager.getInstance();
				adm.getOZRepository().updateSesssionState(sID,2);

				//get Table
				oz.dm.meta.DataModuleLoader loader = oz.dm.meta.DataModuleLoaderFactory.getLoader(sID);
				// The item key joins category and report, e.g. "sales" and "daily.odi" give
				// "sales/daily.odi"; the same joined path, normalized, becomes the ODI filename.
				dm = loader.getDataModule(adm.getItem(sID, getCategoryName() + "/" + getReportName(),env.getViewerType()),false);
				dm.setODIFilename(oz.util.path.PathNormalizer.normalize(getCategoryName() + "/" + getReportName()));

				//bind datamodule
				dm.setCacheType(32);
				
				IDataModule bcDM = dm.getBCDataModule(oz.framework.db.PoolManager.getInstance(null,null),params);
				// The bound module gets the fixed name "OZBINDEDDATAMODULE" before it is filled
				// and serialized.
				bcDM.GetAddress().SetAddress("OZBINDEDDATAMODULE",oz.dm.Address.DEFAULT_VERSION,"",0);
				bcDM.FillUp();

				//get data stream of bind module
				java.io.ByteArrayOutputStream tempStream = new java.io.ByteArrayOutputStream();
				// The bytes are buffered in memory so they can be passed whole to whichever
				// storage call below is taken.
				bcDM.Write(new oz.framework.cp.io.OZDataOutputStream(tempStream));


				// An explicit result name has backslashes turned into slashes; e.g. "a\\b\\c.dat"
				// becomes "a/b/c.dat", creates directory "/a/b" and is written as "/a/b/c.dat",
				// while a bare "c.dat" goes under the category as "category/c.dat".
				if(userResultFileName != null && !userResultFileName.equals("")) {

					String fname = userResultFileName.replace('\\','/');
					if(fname.startsWith("/")){
						// For a name like "/c.dat" the last slash is at index 0, so no directory
						// is created.
						int slashIdx = fname.lastIndexOf("/");
						if(slashIdx > 0) { // slashIdx == 0이면 이미 createSdmDirectory()가 가정되었음.
							sdm.createSdmDirectory(fname.substring(0,slashIdx));
						}
					}	else {
						int slashIdx = fname.lastIndexOf("/");
						if(slashIdx > 0) {
							sdm.createSdmDirectory("/"+fname.substring(0,slashIdx));
							fname = "/"+fname;
						}	else {
							sdm.createSdmDirectory(getCategoryName());
							fname = getCategoryName()+"/"+fname;
						}
					}
					sdm.writeSdmFile(fname,tempStream.toByteArray());
				}
				else { // 명시적으로 경로 지정 없을 경우.

					//check SDM is enabled. if not, throw exception.
					if(sdm.isEnabled()) {
						sdm.writeDataModule(getCategoryName(),getReportName(),params,tempStream.toByteArray());
					}
					else {
						throw new oz.framework.scheduled.ScheduledDataException(15001003,
						     "User Error: Can't leave data module in server side. use_scheduled_data in srmmgr.properteis is false.");
					}
				}

				//set bind datamodule to response
				scheduler.setDataModule(bcDM);

				//transfer
				scheduler.write(dos);

				cat.debug("FrameworkRequestDataModule fetching process is completed");

				break;

			default:
				throw new oz.framework.cp.OZCPException (10903000, "Requested service is not supported in this version");

		} //end of switch
	}catch(oz.dm.OZBindException e){
		cat.error("Bind Error occured during fetching",e);
		throw new oz.framework.cp.OZCPException(e.getErrorCode(),e.getMessage());
	}catch(java.io.IOException e){
		cat.error("Exception occured during fetching",e);
		// IOException carries no code of its own, so 10901000 is used.
		throw new oz.framework.cp.OZCPException(10901000,e.getMessage());
	} catch(oz.framework.repositoryex.OZRepositoryException e) {
		cat.error("Exception occured during fetching",e);
		throw new oz.framework.cp.OZCPException(e.getErrorCode(),e.getMessage());
	} catch(oz.framework.scheduled.ScheduledDataException e) {
		cat.error("Exception occured during fetching",e);
		throw new oz.framework.cp.OZCPException(e.getCode(),e.getMessage());
	}

} //end of fetchMessage




} // end of class.
