/*
 * Declares the same init, alias and release contract as the data-field interface, except that init
 * here may throw OZUserSecurityParamterException.
 */
package oz.framework.policy;

import com.forcs.log4oz.OZLog;

import oz.framework.db.OZConnection;

public interface IOZUserSecurityParameter
{
  public void init(OZLog paramOZLog, OZConnection paramOZConnection, String paramString)
    throws OZUserSecurityParamterException;

  public String getOZDBAlias();

  public void release()
    throws OZUserSecurityParamterException;
}
