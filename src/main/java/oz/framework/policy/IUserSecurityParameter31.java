/*
 * The connection-free counterpart: convertParam gets the log, the HTTP request and a Parameter
 * array, and returns a Parameter array or throws OZUserSecurityParamterException.
 */
package oz.framework.policy;

import com.forcs.log4oz.OZLog;

import javax.servlet.http.HttpServletRequest;

import oz.dm.Parameter;

public  interface IUserSecurityParameter31
        extends IOZUserSecurityParameter31
{
  public  oz.dm.Parameter[] convertParam(OZLog paramOZLog, HttpServletRequest paramHttpServletRequest, oz.dm.Parameter[] paramArrayOfParameter)
    throws OZUserSecurityParamterException;
}
