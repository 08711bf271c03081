/*
 * Answers USL requests on the server using USLManager. Type 900 returns client and server USL
 * names for the requested report and category, or empty names when USL is off. Type 901 returns
 * only whether USL is in use, and any other type raises error 10903000. Every response carries the
 * manager's USL version.
 */
package oz.framework.cp.message;

import com.forcs.log4oz.OZLog;

import java.io.IOException;

import oz.OZThreadLocal;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.server.OZHttpServer;
import oz.server.ResourceManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.user.USLManager;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

public class FrameworkRequestUSL extends FrameworkRequestUSLCM
{
	/**
	 * Used in place of logCat when the request carries a force-debug value; that value is set in
	 * the thread-local and removed in finally.
	 */
	protected static final OZLog forceDebug = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+OZThreadLocal.FORCEDEBUG+"FrameworkRequestUSL");
	protected OZLog cat = null;
	
	@Override
	public void fetchMessage(OZDataOutputStream out,OZHttpServer ozHttpServer,OZHttpServletRequest ozHttpServletRequest) throws OZCPException
	{
		try
		{
			if(StringUtil2.isEmpty(getForceDebug())){
				cat = logCat;
			}else{
				OZThreadLocal.set(getForceDebug());
				forceDebug.setPriority("FORCEDEBUG");
				cat = forceDebug;
			}
			
			cat.debug("Reading Message is successfully completed");
			USLManager um = ResourceManager.getInstance().getUSLManager();
			FrameworkResponseUSL	resp = new FrameworkResponseUSL();

			cat.debug(getTaskID() + "Function Type [" + OZCPMessageAbstract.getTypeName(getType()) + "]");

			resp.setType(getType());
			this.translateEnv(resp.getEnvironment());
			resp.setUSLVersion(um.getUSLVersion());

			switch (getType()) {
			case 900 :
				if(um.isUseUSL())
				{
					resp.setClientUSLName(um.getClientUSL(getReportName(), getCategoryName()));
					resp.setServerUSLName(um.getServerUSL(getReportName(), getCategoryName()));
				}
				else
				{
					resp.setClientUSLName("");
					resp.setServerUSLName("");
				}
				break;
			case 901 :
				resp.setUseUSL(um.isUseUSL());
				break;	
			default:
				throw new OZCPException(10903000, "Requested service is not supported in this version");
			}
			resp.write(out);
		}catch(IOException ex){
			cat.error("Exception occured during fetching", ex);
			throw(new OZCPException(10901000,ex.getMessage()));
		}
		finally{
			if(!StringUtil2.isEmpty(this.getForceDebug())){
				OZThreadLocal.unset();
			}
		}
	}
}
