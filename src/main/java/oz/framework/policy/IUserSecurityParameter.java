/*
 * Extends the parameter contract with convertParam, which receives the log, the HTTP request, a
 * database connection and a Parameter array, and returns a Parameter array or throws
 * OZUserSecurityParamterException.
 */
package oz.framework.policy;

import com.forcs.log4oz.OZLog;

import javax.servlet.http.HttpServletRequest;

import oz.dm.Parameter;
import oz.framework.db.OZConnection;

public abstract interface IUserSecurityParameter
        extends IOZUserSecurityParameter
{
    public abstract oz.dm.Parameter[] convertParam(com.forcs.log4oz.OZLog paramOZLog, HttpServletRequest paramHttpServletRequest, OZConnection paramOZConnection, oz.dm.Parameter[] paramArrayOfParameter)
            throws OZUserSecurityParamterException;
}
