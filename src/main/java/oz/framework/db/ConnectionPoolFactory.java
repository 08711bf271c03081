/*
 * Builds a ConnectionPoolInfo for one pool alias from configuration entries named
 * "<alias>.<setting>" and from a Vendor description. Every scalar setting is read through
 * getSetting, which hands off to resolveSetting, so each value is trimmed and may come from a
 * plain entry or an "_encrypted" entry. Vendor item values, the "props" string and explicit user
 * and password are merged into one map in that order. That map then fills the vendor's driver, URL
 * and key templates through VendorUtil.
 */
package oz.framework.db;

import com.forcs.log4oz.OZLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import oz.framework.log.OZLogManager;
import oz.server.ConfigProperties;
import oz.version.OZSERVERFRAMEWORKVER;

public class ConnectionPoolFactory
{

  public ConnectionPoolFactory()
  {
  }

  /**
   * A number that fails to parse is logged and replaced by a fixed fallback, so a bad value does
   * not stop the pool from being built. Each boolean setting is true only for a case-insensitive
   * "true".
   */
  public static ConnectionPoolInfo createPoolInfo(String vendorName, String key, ConfigProperties configProperties, Vendor vendor)
  throws IllegalArgumentException
  {
    OZLog logcat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".server.ConnectionPool-"+key);
    ConnectionPoolInfo pInfo = new ConnectionPoolInfo();

    pInfo.setVendor(vendorName);
    pInfo.setAlias(key);
    pInfo.setDoConnectionCheck(getSetting(key, configProperties, "doConnectionCheck", "false").equalsIgnoreCase("true"));
    pInfo.setAutoCommit(getSetting(key, configProperties, "doAutoCommit",""));
    pInfo.setTestQueryString(getSetting(key, configProperties, "testQueryString",""));
    pInfo.setInitSqls(getSetting(key, configProperties, "initSqls",""));
    pInfo.setCloseSqls(getSetting(key, configProperties, "closeSqls",""));
    pInfo.setSessionQuery(getSetting(key, configProperties, "sessionQuery",""));
    pInfo.setEncodeCharSet(getSetting(key, configProperties, "encodecharset",""));
    pInfo.setDecodeCharSet(getSetting(key, configProperties, "decodecharset",""));

    // A fetchrow of "0", whether missing or written out, falls back to fetchsize. For example, no
    // fetchrow and fetchsize=100 gives 100, while fetchrow=20 ignores fetchsize.
    String sFetchRow = getSetting(key, configProperties, "fetchrow","0");
    if("0".equals(sFetchRow))
      sFetchRow = getSetting(key, configProperties, "fetchsize","0");
    try { pInfo.setFetchRow(Integer.valueOf(sFetchRow)); }
    catch(NumberFormatException ex)
    {
      logcat.error((new StringBuilder("Invalid fetch row '")).append(sFetchRow).append("'").toString());
      // The fallback on a parse failure is 5, not the 0 used when neither setting is present.
      pInfo.setFetchRow(5);
    }

    String sMaxConns = getSetting(key, configProperties, "maxconns","5");
    try { pInfo.setMaxConns(Integer.valueOf(sMaxConns));  }
    catch(NumberFormatException ex)
    {
      logcat.error((new StringBuilder("Invalid maxconns value '")).append(sMaxConns).append("'").toString());
      pInfo.setMaxConns(5);
    }

    String sInitConns = getSetting(key, configProperties, "initconns","0");
    try
    {
      pInfo.setInitConns(Integer.valueOf(sInitConns));
    }
    catch(NumberFormatException ex)
    {
      logcat.error((new StringBuilder("Invalid initconns value '")).append(sInitConns).append("'").toString());
      pInfo.setInitConns(0);
    }

    String sTimeout = getSetting(key, configProperties, "timeout","5");
    try
    {
      pInfo.setTimeout(Integer.valueOf(sTimeout));
    }
    catch(NumberFormatException ex)
    {
      logcat.error((new StringBuilder("Invalid logintimeout value '")).append(sTimeout).append("'").toString());
      pInfo.setTimeout(5);
    }

    String sDoConnectionCheckMinTime = getSetting(key, configProperties, "doConnectionCheckMinTime","0");
    try
    {
      pInfo.setDoConnectionCheckMinTime(Integer.valueOf(sDoConnectionCheckMinTime));
    }
    catch(NumberFormatException ex)
    {
      logcat.error((new StringBuilder("Invalid doConnectionCheckMinTime value '")).append(sDoConnectionCheckMinTime).append("'").toString());
      pInfo.setDoConnectionCheckMinTime(0);
    }

    String sDoConnectionCheckMaxTime = getSetting(key, configProperties, "doConnectionCheckMaxTime","0");
    try
    {
      pInfo.setDoConnectionCheckMaxTime(Integer.valueOf(sDoConnectionCheckMaxTime));
    }
    catch(NumberFormatException ex)
    {
      logcat.error((new StringBuilder("Invalid doConnectionCheckMaxTime value '")).append(sDoConnectionCheckMaxTime).append("'").toString());
      pInfo.setDoConnectionCheckMaxTime(0);
    }

    String sQueryTimeOut = getSetting(key, configProperties, "querytimeout","0");
    try { pInfo.setQueryTimeout(Integer.valueOf(sQueryTimeOut)); }
    catch(NumberFormatException ex)
    {
      logcat.error((new StringBuilder("Invalid querytimeout '")).append(sQueryTimeOut).append("'").toString());
      pInfo.setQueryTimeout(0);
    }
    String sIgnoreQueryError = getSetting(key, configProperties, "ignoreQueryError", "false");
    pInfo.setIgnoreQueryError(sIgnoreQueryError.equalsIgnoreCase("true"));
    String sActive = getSetting(key, configProperties, "active", "true");
    pInfo.setActive(sActive.equalsIgnoreCase("true"));
    // user and password start empty, so the map holds both keys even when the vendor declares
    // neither.
    HashMap items = new HashMap();
    items.put("user","");
    items.put("password","");
    // Each vendor item name is looked up as "<alias>.<item>". Passing pInfo lets resolveSetting
    // mark the pool as encrypted when an item comes from an _encrypted entry.
    for(Iterator iterator1 = vendor.getItems().keySet().iterator(); iterator1.hasNext(); )
    {
      String keyItem = (String)iterator1.next();
      String item = resolveSetting(pInfo, key, configProperties, keyItem,"");
      items.put(keyItem, item);
    }

    try
    {
      // The order sets precedence. Pairs from props overwrite vendor item values, and a non-empty
      // user or password setting overwrites both; an empty one keeps the earlier value.
      parseKeyValuePairs(getSetting(key, configProperties, "props",""), items);
      String propUser = resolveSetting(pInfo, key, configProperties, "user","");
      String propPassword = resolveSetting(pInfo, key, configProperties, "password","");
      if(propUser != null && propUser.length() > 0)
        items.put("user", propUser);
      if(propPassword != null && propPassword.length() > 0)
        items.put("password", propPassword);
    }
    catch(Exception ignored)
    {
    }
    // If anything in the block above throws, items keeps whatever had been put into it before that
    // point.
    pInfo.setItems(items);
    pInfo.setProperties(VendorUtil.makeProperties(vendor.getItems(), items));
    String driver = vendor.getDriverFormat();
    String url = vendor.getURLFormat();
    String realKey = vendor.getKeyFormat();
    // Templates are filled from the merged map. With key format "ORACLE^{user}^{host}", user=u1
    // and host=db1, the pool key becomes "ORACLE^u1^db1".
    pInfo.setDriver(VendorUtil.replaceKey(driver, items));
    pInfo.setURL(VendorUtil.replaceKey(url, items));
    pInfo.setKey(VendorUtil.replaceKey(realKey, items));
    logcat.info("Loading properties is done.");
    return pInfo;
  }

  // Parses "name=value;name=value" pairs into the map
  private static void parseKeyValuePairs(String propString, Map hMap)
  {
    StringTokenizer st = null;
    if(propString == null || propString.length() == 0)
      return;
    st = new StringTokenizer(propString, ";");
    int index = 0;
    Object obj = null;
    Object obj1 = null;
    Object obj2 = null;
    int i = 0;
    // Pairs split on ';' and then at the first '='. So "a=1;b=x=y;c" yields a=1 and b=x=y, and "c"
    // is skipped. Names and values are not trimmed, and a later duplicate name overwrites an
    // earlier one.
    for(; st.hasMoreElements(); )
    {
      String pair = (String)st.nextElement();
      i = pair.indexOf("=");
      if(i == -1)
        continue;
      hMap.put(pair.substring(0, i), pair.substring(i + 1));
    }

  }

  /**
   * Same lookup as resolveSetting, but with no pool passed, so an encrypted source is not recorded
   * anywhere.
   */
  public static String getSetting(String key, ConfigProperties configProperties, String name, String defVal)
  {
    return resolveSetting(null, key, configProperties, name, defVal);
  }

  /**
   * "<key>.<name>" is tried first and returned trimmed. "<key>.<name>_encrypted" is tried only
   * when that entry is absent, so a present but empty plain entry yields "" and hides an encrypted
   * one. A null default gives "".
   */
  public static String resolveSetting(ConnectionPoolInfo pInfo, String key, ConfigProperties configProperties, String name, String defVal)
  {
    OZLog logcat = OZLogManager.getLogger((new StringBuilder(String.valueOf(OZSERVERFRAMEWORKVER.getLogVer()))).append(".server.ConnectionPool-").append(key).toString());
    String value = configProperties.getProperty((new StringBuilder(String.valueOf(key))).append(".").append(name).toString());
    if(value == null)
    {
      value = configProperties.getProperty((new StringBuilder(String.valueOf(key))).append(".").append(name).append("_encrypted").toString());
      if(value != null)
      {
        // Auth.denc must return an array whose first element equals the pool key; the second
        // element is then the value. On a mismatch an error is logged and the default is returned
        // instead.
        String values[] = Auth.denc(value);
        if(values[0] == null || !values[0].equals(key))
        {
          logcat.error((new StringBuilder("encryped property '")).append(key).append(".").append(name).append("' has illigal value!").toString());
          return defVal != null ? defVal.trim() : "";
        }
        if(pInfo != null)
          pInfo.setEncrypted(true);
        return values[1].trim();
      }
      return defVal != null ? defVal.trim() : "";
    } else
    {
      return value.trim();
    }
  }
}
