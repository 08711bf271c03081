/*
 * Serves connection-pool management requests by dispatching on the message type code against the
 * shared PoolManager. Codes 400 to 402 are queries: 400 returns one pool's info by alias, 401 the
 * status list and 402 the info list, each placed into the response. Codes 403 to 405 change state
 * by adding a pool, removing one by alias, or saving. For those, the response carries only the
 * type and environment. ManagerException keeps its error code, while IOException is reported as
 * 10901000.
 */
package oz.framework.cp.message;

import java.io.IOException;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.db.PoolManager;
import oz.server.ManagerException;
import oz.server.OZHttpServer;
import oz.server.ResourceManager;
import oz.server.servlet.OZHttpServletRequest;

public class FrameworkRequestConnectionPool extends FrameworkRequestConnectionPoolCM 
{

    @Override
    public void fetchMessage(OZDataOutputStream dos, OZHttpServer server, OZHttpServletRequest request)
        throws OZCPException
    {
        try
        {
            cat.debug( "Reading Message is successfully completed" );

            PoolManager pm = ResourceManager.getInstance().getPoolManager();
            FrameworkResponseConnectionPool res = new FrameworkResponseConnectionPool();
            // 1. process
            cat.debug("Function Type [" + OZCPMessageAbstract.getTypeName(getType()) + "]");
            res.setType(getType());
            // The request's environment is translated into the response before the switch, so
            // every supported code returns it.
            translateEnv(res.getEnvironment());
            switch(getType())
            {
                case 400: // getPoolInfo
                    res.setPoolInfo(pm.getPoolInfo(getAlias()));
                    break;
                case 401: // getPoolStatusList
                    res.setPoolStatusList(pm.getPoolStatusList());
                    break;
                case 402: // getPoolInfoList
                    res.setPoolInfoList(pm.getPoolInfoList());
                    break;
                case 403: // addPool
                    // The pool definition comes from the request itself; the response gets no pool
                    // data for this code.
                    pm.addPool(getPoolInfo());
                    break;
                case 404: // removePool
                    pm.removePool(getAlias());
                    break;
                case 405: // savePool
                    // save takes no argument and acts on the manager as a whole, not on a single
                    // alias.
                    pm.save();
                    break;
                default:
                    // Unknown codes throw before res.write, so nothing reaches the stream for
                    // them.
                    throw new OZCPException(10903000, "Requested service is not supported in this version");
            }

            // 2. write to client
            res.write(dos);
        }
        catch(IOException e)
        {
            cat.error("Exception occured during fetching",e);
            throw new OZCPException(10901000, e.getMessage());
        }
        catch(ManagerException e)
        {
            cat.error("Exception occured during fetching",e);
            // The manager's own error code is passed through so the client sees the specific pool
            // failure.
            throw new OZCPException(e.getErrorCode(), e.getMessage());
        }
    }
    
    
}
