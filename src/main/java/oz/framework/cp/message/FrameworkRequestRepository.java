/*
 * Executes repository requests on the server. It chooses a logger for the call, dispatches on the
 * request type to the repository adapter manager from OZRepositoryAdapterFactory, fills a
 * FrameworkResponseRepository and writes it to the output stream. Checked failures are logged and
 * rethrown as OZCPException, and a per-thread force-debug marker set at the start is cleared in
 * the finally block.
 */
package oz.framework.cp.message;

import com.forcs.log4oz.OZLog;

import java.io.IOException;

import oz.OZThreadLocal;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.server.ManagerException;
import oz.server.OZHttpServer;
import oz.server.servlet.OZHttpServletRequest;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

public class FrameworkRequestRepository extends FrameworkRequestRepositoryCM {
	
	/**
	 * Logger used in place of logCat when the request carries a force-debug value; its name embeds
	 * OZThreadLocal.FORCEDEBUG.
	 */
	protected static final OZLog forceDebug = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+OZThreadLocal.FORCEDEBUG+"FrameworkRequestRepository");
	/**
	 * Chosen anew at the start of every fetchMessage call and null before the first call.
	 */
	protected OZLog cat = null;
	
	public FrameworkRequestRepository() {
	}

	public void fetchMessage(OZDataOutputStream dos, oz.server.OZHttpServer aServer, OZHttpServletRequest req)
			throws OZCPException {
		try {
			
			// A non-empty force-debug value is stored in OZThreadLocal for this thread and routes
			// logging through forceDebug; the finally block repeats the same test to unset it, so
			// the two checks must stay identical.
			if(!StringUtil2.isEmpty(getForceDebug())){
				OZThreadLocal.set(getForceDebug());
				forceDebug.setPriority("FORCEDEBUG");
				cat = forceDebug;
			}else{
				cat = logCat;
			}
			cat.debug("Reading Message is successfully completed");
			FrameworkResponseRepository res = new FrameworkResponseRepository();
			cat.debug(getTaskID() + "Function Type [" + OZCPMessageAbstract.getTypeName(getType()) + "]");

			OZRepositoryAdapterManager fm = OZRepositoryAdapterFactory.getInstance();
			res.setType(getType());
			translateEnv(res.getEnvironment());

			switch (getType()) {

				case 700:
					res.setProperty(fm.getRepositoryProperties());
					break;
				case 701:
					// Applies the properties decoded for 701 and then persists them.
					fm.setRepositoryProperties(prop);
					fm.saveRepositoryProperty();
					break;

				case 702: {
					OZRepositoryAdapterFactory.reloadRepository();
				}
					break;

				case 703: {
					res.setRepositoryType(fm.getRepositoryTypeAsInt());
				}
					break;

				case 704: {
					res.setAvailableSearchOptions(fm.getOZRepository().getAvailableSearchOptions());
				}
					break;
				
				case 705:{
					// One slot per item ID, handed to setResourcesSync and then returned in the
					// response alongside its code.
					String[] errorMsg = new String[getResourcesSyncItemIDs().length];
					res.setResourcesSyncResponseCode(
						fm.setResourcesSync(sID,
												getResourcesSyncAlias(),
												getResourcesSyncItemIDs(),
												getResourcesSyncComments(),
												errorMsg
											));
					res.setResourcesSyncErrorMsg(errorMsg);	
				}
			break;
				
				case 706:
					// 706 and 708 act on explicit item IDs, while 707 and 709 act on getCID() with
					// the recursive flag; each places the returned log in the response.
					res.setCryptLog(fm.encryptFile(sID,getItemIDs()));
					break;
					
				case 707:
					res.setCryptLog(fm.encryptFile(sID,getCID(),getIsRecursive()));
					break;

				case 708:
					res.setCryptLog(fm.decryptFile(sID,getItemIDs()));
					break;
					
				case 709:
					res.setCryptLog(fm.decryptFile(sID,getCID(),getIsRecursive()));
					break;
					
				default:
					// This OZCPException is not caught by the handlers below, but the finally
					// block still runs.
					throw new OZCPException(10903000, "Requested service is not supported in this version");
			}
			res.write(dos);
		} catch (IOException ioe) {
			cat.error("Exception occured during fetching", ioe);
			throw new OZCPException(10901000, ioe.getMessage());
		} catch (OZRepositoryException ozRepoEx) {
			cat.error("Exception occured during fetching", ozRepoEx);
			throw new OZCPException(ozRepoEx.getErrorCode(), ozRepoEx.getMessage());
		} catch (ManagerException me) {
			cat.error("Exception occured during fetching", me);
			throw new OZCPException(me.getErrorCode(), me.getMessage());
		}finally{
			if(!StringUtil2.isEmpty(getForceDebug())){
				OZThreadLocal.unset();
			}
		}
	}

}
