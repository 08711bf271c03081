/*
 * Declares a component that takes a log, a database connection and a string in init, reports a
 * database alias, and has a release step.
 */
package oz.framework.policy;

import com.forcs.log4oz.OZLog;

import oz.framework.db.OZConnection;

public interface IOZUserSecurityDataField
{
  public void init(OZLog paramOZLog, OZConnection paramOZConnection, String paramString);

  public String getOZDBAlias();

  public void release()
    throws OZUserSecurityParamterException;
}
