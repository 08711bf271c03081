/*
 * Handles a cache-framework control request by dispatching on the message type code against the
 * shared cache manager. It builds a response that carries the request's type and translated
 * environment. Code 420 copies the current property into it, 421 stores the request's property and
 * refreshes, and 1100 removes one cache entry by key. The response is written only after the
 * switch finishes, so a failure or unknown code writes nothing and is raised as an OZCPException
 * instead.
 */
package oz.framework.cp.message;

import java.io.IOException;

import oz.framework.cache.CacheFrameworkException;
import oz.framework.cache.CacheFrameworkManager;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.server.OZHttpServer;
import oz.server.ResourceManager;
import oz.server.servlet.OZHttpServletRequest;

public class FrameworkRequestCache extends FrameworkRequestCacheCM
{
    @Override
    public void fetchMessage(OZDataOutputStream dos, OZHttpServer server, OZHttpServletRequest request)
        throws OZCPException
    {
        try
        {
            cat.debug( "Reading Message is successfully completed" );
    
            CacheFrameworkManager cfm = ResourceManager.getInstance().getCacheFramworkManager();
        	FrameworkResponseCache res = new FrameworkResponseCache();
	        // 1. process
            cat.debug("Function Type [" + OZCPMessageAbstract.getTypeName(getType()) + "]");
            res.setType(getType());
            // The environment is copied into the response before dispatch, so it is present even
            // for the codes that add no payload.
            translateEnv(res.getEnvironment());
            switch(getType())
	        {
	            case 420: // getCacheFrameworkProperty
                    res.setProperty(cfm.getProperty());
	            	break;
	            case 421: // setCacheFrameworkProperty
                    cfm.setProperty(getProperty());
                    // refresh runs after setProperty, so it works from the property that was just
                    // stored.
                    cfm.refresh();
                    break;
	            case 1100:	// remove cache
                    cfm.removeCache(getCacheKey());
                    break;
	            default:
					// Any code other than 420, 421 or 1100 ends here before res.write, so the
					// client gets no response body.
					throw new OZCPException(10903000, "Requested service is not supported in this version");
	        }                

            // 2. write to client
            res.write(dos);
        }
        catch(CacheFrameworkException e)
        {
            cat.error("Exception occured during fetching",e);
            // Cache failures keep their own error code, unlike I/O failures, which are all mapped
            // to 10901000.
            throw new OZCPException(e.getErrorCode(), e.getMessage());
        }
        catch(IOException e)
        {
            cat.error("Exception occured during fetching",e);
            throw new OZCPException(10901000, e.getMessage());
        }
    }
}
