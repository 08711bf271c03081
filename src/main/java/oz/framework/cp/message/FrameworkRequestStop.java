/*
 * Handles server control requests: type 500 stops the ResourceManager and type 501 restarts it.
 * Each first needs SecurityPolicy.checkAdmin to pass for the session and environment. Any other
 * type is rejected with code 10903000.
 */
package oz.framework.cp.message;

import oz.framework.cp.io.OZDataOutputStream;
import oz.server.OZHttpServer;

public class FrameworkRequestStop extends oz.framework.cp.message.FrameworkRequestStopCM {

/**
 *  Constructor
 */
public FrameworkRequestStop() {} //end of constructor

/**
 *	Stops or restart the server
 */
public void fetchMessage(OZDataOutputStream dos,OZHttpServer hs,oz.server.servlet.OZHttpServletRequest req) throws oz.framework.cp.OZCPException
{
	try{
		oz.server.ResourceManager rManager = oz.server.ResourceManager.getInstance();
        oz.framework.policy.SecurityPolicy policy = oz.framework.policy.SecurityPolicy.getInstance();
		switch (type) {
			case 500 :
				if(!policy.checkAdmin(sID, getEnvironment())) throw new oz.framework.cp.OZCPException("Only Admin can stop Server");
				rManager.stop(true);
				break;
			case 501 :
				if(!policy.checkAdmin(sID, getEnvironment())) throw new oz.framework.cp.OZCPException("Only Admin can restart Server");
				rManager.restart();
				break;
			default:
				throw new oz.framework.cp.OZCPException(10903000, "Requested service is not supported in this version");
		}
	}catch(oz.framework.cp.OZCPException e){
		throw e;
	}catch(Exception e){
		throw new oz.framework.cp.OZCPException(e.getMessage());
	}
} //end of fetchMessage

} // end of class.
