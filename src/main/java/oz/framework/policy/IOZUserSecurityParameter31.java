/*
 * A variant of the parameter contract whose init takes only a log and a string, with no connection
 * or database alias.
 */
package oz.framework.policy;

import com.forcs.log4oz.OZLog;

public interface IOZUserSecurityParameter31
{
  public void init(OZLog paramOZLog, String paramString)
    throws OZUserSecurityParamterException;

  public void release()
    throws OZUserSecurityParamterException;
}
