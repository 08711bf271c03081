/*
 * Holds the settings of one database connection pool and moves them to and from a stream as a flat
 * attribute list. read fills the named fields from attributes, copies every remaining attribute
 * into items, and then asks the configured vendor for its driver, URL, key and property formats,
 * filling them in from those items. write puts the named fields and every item back into one
 * attribute list. The fields url, driver, properties, active, encrypted and autoCommit are not
 * written, so after a read they are rebuilt from the vendor or keep their defaults.
 */
package oz.framework.db;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.server.ResourceManager;
import oz.util.OZAttributeList;

public class ConnectionPoolInfo implements Serializable
{
  private String alias;
  private String vendor;
  private String driver;
  private String url;
  /**
   * key is first read from the stream, but read replaces it with the expanded vendor key format
   * once the vendor lookup succeeds.
   */
  private String key;
  public String getAlias()
  {
    return this.alias;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }

  public String getVendor() {
    return this.vendor;
  }

  public void setVendor(String vendor) {
    this.vendor = vendor;
  }

  public String getDriver()
  {
    return this.driver;
  }

  public void setDriver(String driver) {
    this.driver = driver;
  }

  public String getURL() {
    return this.url;
  }

  public void setURL(String url) {
    this.url = url;
  }

  public String getKey() {
    return this.key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  /**
   * Every attribute that read does not map to a named field lands here, keyed by attribute name,
   * with a trimmed String value. write casts each value to String, so a map passed to setItems
   * with non-String values makes write throw ClassCastException.
   */
  private HashMap items = new HashMap();

  public HashMap getItems()
  {
    return this.items;
  }

  public void setItems(HashMap items) {
    this.items = items;
  }

  private int initConns = 0;

  public int getInitConns() {
    return this.initConns;
  }

  public void setInitConns(int initConns) {
    this.initConns = initConns;
  }

  /**
   * Both maxConns and timeout default to 5, but read always overwrites them.
   */
  private int maxConns = 5;

  public int getMaxConns() {
    return this.maxConns;
  }

  public void setMaxConns(int maxConns) {
    this.maxConns = maxConns;
  }

  private int timeout = 5;

  public int getTimeout() {
    return this.timeout;
  }

  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  private boolean doConnectionCheck = false;

  public boolean getDoConnectionCheck()
  {
    return this.doConnectionCheck;
  }

  public void setDoConnectionCheck(boolean doConnectionCheck) {
    this.doConnectionCheck = doConnectionCheck;
  }

  private String testQueryString = "";

  public String getTestQueryString()
  {
    return this.testQueryString;
  }

  public void setTestQueryString(String testQueryString) {
    this.testQueryString = testQueryString;
  }

  private String autoCommit = "";

  /**
   * autoCommit is neither read nor written by the stream methods, so it keeps whatever the setter
   * last gave it.
   */
  public String getDoAutoCommit()
  {
    return this.autoCommit;
  }

  public void setAutoCommit(String autoCommit) {
    this.autoCommit = autoCommit;
  }

  private String initSqls = "";

  public String getInitSqls()
  {
    return this.initSqls;
  }

  public void setInitSqls(String sql) {
    this.initSqls = sql;
  }

  private String closeSqls = "";

  public String getCloseSqls()
  {
    return this.closeSqls;
  }

  public void setCloseSqls(String sql) {
    this.closeSqls = sql;
  }

  private String sessionQuery = "";
  /**
   * Stays null until read builds it from the vendor's items.
   */
  private Properties properties;

  public String getSessionQuery()
  {
    return this.sessionQuery;
  }

  public void setSessionQuery(String sql) {
    this.sessionQuery = sql;
  }

  public Properties getProperties() {
    return this.properties;
  }

  public void setProperties(Properties properties) {
    this.properties = properties;
  }

  private String encodeCharSet = "";

  public String getEncodeCharSet()
  {
    return this.encodeCharSet;
  }

  public void setEncodeCharSet(String encodeCharSet) {
    this.encodeCharSet = encodeCharSet;
  }

  private String decodeCharSet = "";

  public String getDecodeCharSet()
  {
    return this.decodeCharSet;
  }

  public void setDecodeCharSet(String decodeCharSet) {
    this.decodeCharSet = decodeCharSet;
  }

  private int fetchRow = 0;

  public int getFetchRow() {
    return this.fetchRow;
  }

  public void setFetchRow(int i) {
    this.fetchRow = i;
  }

  private int doConnectionCheckMinTime = 0;

  public int getDoConnectionCheckMinTime() {
    return this.doConnectionCheckMinTime;
  }

  public void setDoConnectionCheckMinTime(int min)
  {
    this.doConnectionCheckMinTime = min;
  }

  private int doConnectionCheckMaxTime = 0;

  public int getDoConnectionCheckMaxTime() {
    return this.doConnectionCheckMaxTime;
  }

  public void setDoConnectionCheckMaxTime(int min) {
    this.doConnectionCheckMaxTime = min;
  }

  private int queryTimeout = 0;

  public int getQueryTimeout() {
    return this.queryTimeout;
  }

  public void setQueryTimeout(int timeout)
  {
    this.queryTimeout = timeout;
  }

  private boolean ignoreQueryError = false;

  public boolean getIgnoreQueryError() {
    return this.ignoreQueryError;
  }

  public void setIgnoreQueryError(boolean ignoreQueryError) {
    this.ignoreQueryError = ignoreQueryError;
  }

  /**
   * active and encrypted are not part of the serialized form, so a round trip leaves them at their
   * defaults.
   */
  private boolean active = true;

  public boolean getActive() {
    return this.active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  private boolean encrypted = false;

  public boolean getEncrypted() {
    return this.encrypted;
  }

  public void setEncrypted(boolean encrypted) {
    this.encrypted = encrypted;
  }

  /**
   * The order matters: the named attributes are taken first and then removed, the leftovers become
   * items, and only then is the vendor resolved, because its formats are expanded with those
   * items.
   */
  public void read(OZDataInputStream in) throws IOException {
    OZAttributeList a = new OZAttributeList();
    a.read(in);
    this.alias = readAttribute(a, "alias");
    this.vendor = readAttribute(a, "vendor");
    this.key = readAttribute(a, "key");

    // readAttribute returns "" for a missing attribute, so a missing flag becomes false instead of
    // throwing.
    this.doConnectionCheck = readAttribute(a, "doConnectionCheck").equalsIgnoreCase("true");

    this.testQueryString = readAttribute(a, "testQueryString");

    // These three parses have no fallback. A missing or non-numeric maxconns, timeout or initconns
    // passes "" or bad text to Integer.parseInt, and its NumberFormatException leaves read.
    this.maxConns = Integer.parseInt(readAttribute(a, "maxconns"));

    this.timeout = Integer.parseInt(readAttribute(a, "timeout"));

    this.initConns = Integer.parseInt(readAttribute(a, "initconns"));

    this.initSqls = readAttribute(a, "initSqls");

    this.closeSqls = readAttribute(a, "closeSqls");

    this.sessionQuery = readAttribute(a, "sessionQuery");

    this.encodeCharSet = readAttribute(a, "encodecharset");
    this.decodeCharSet = readAttribute(a, "decodecharset");

    try
    {
      // fetchrow wins over fetchsize. If fetchrow is missing and fetchsize is " 100 ", the trimmed
      // "100" gives 100. If both are missing, the result is 0. If the text is "abc", the exception
      // is caught and the result is 0.
      String s = readAttribute(a, "fetchrow");
      if ((s == null) || ("".equals(s))) {
        s = readAttribute(a, "fetchsize");
        if ((s == null) || ("".equals(s)))
          s = "0";
      }
      this.fetchRow = Integer.parseInt(s);
    }
    catch (Exception ee) {
      this.fetchRow = 0;
    }

    try
    {
      // A missing querytimeout maps to "0", and non-numeric text falls to the catch, so
      // queryTimeout is 0 in both cases.
      String s = readAttribute(a, "querytimeout");

      if ((s == null) || ("".equals(s)))
        s = "0";
      this.queryTimeout = Integer.parseInt(s);
    }
    catch (Exception ee) {
      this.queryTimeout = 0;
    }

    String temp = null;

    // The min and max check times follow the same rule: empty becomes "0", and unparsable text
    // becomes 0.
    temp = readAttribute(a, "doConnectionCheckMinTime");

    if ((temp == null) || ("".equals(temp)))
      temp = "0";
    try
    {
      this.doConnectionCheckMinTime = Integer.parseInt(temp);
    }
    catch (Exception ee) {
      this.doConnectionCheckMinTime = 0;
    }

    temp = readAttribute(a, "doConnectionCheckMaxTime");

    if ((temp == null) || ("".equals(temp)))
      temp = "0";
    try
    {
      this.doConnectionCheckMaxTime = Integer.parseInt(temp);
    }
    catch (Exception ee) {
      this.doConnectionCheckMaxTime = 0;
    }

    temp = readAttribute(a, "ignoreQueryError");
    this.ignoreQueryError = temp.equalsIgnoreCase("true");
    // Removing the handled names leaves only unrecognised attributes for the loop below. fetchsize
    // is not removed, so when present it is also copied into items.
    a.remove("alias");
    a.remove("vendor");
    a.remove("key");
    a.remove("doConnectionCheck");
    a.remove("testQueryString");
    a.remove("maxconns");
    a.remove("timeout");
    a.remove("initconns");
    a.remove("initSqls");
    a.remove("closeSqls");
    a.remove("sessionQuery");
    a.remove("encodecharset");
    a.remove("decodecharset");
    a.remove("doConnectionCheckMinTime");
    a.remove("doConnectionCheckMaxTime");
    a.remove("fetchrow");
    a.remove("querytimeout");
    a.remove("ignoreQueryError");

    // The count is taken after the removals, so every index 0 to count-1 refers to a leftover
    // attribute.
    int count = a.size();
    Object v = null;
    for (int i = 0; i < count; i++) {
      String id = a.getKey(i);
      String value = readAttribute(a, id);
      this.items.put(id, value);
    }

    try
    {
      // Any exception in this block is swallowed. If so, driver, URL and properties keep their
      // earlier values, and key keeps the value read from the stream.
      ResourceManager resourceMgr = ResourceManager.getInstance();
      OZDBConfigManager mgr = resourceMgr.getOZDBConfigManager();
      // The vendor name is upper-cased before lookup, so "oracle" and "ORACLE" resolve to the same
      // vendor.
      Vendor v1 = mgr.getVendor(this.vendor.toUpperCase());
      this.url = v1.getURLFormat();

      // The items are copied into a map of strings, which is the form VendorUtil uses to fill the
      // placeholders in the vendor formats.
      HashMap param = new HashMap();
      Set<String> set = this.items.keySet();
      for (String key : set)
        param.put(key, this.items.get(key).toString());

      setDriver(VendorUtil.replaceKey(v1.getDriverFormat(), param));
      // url holds the raw vendor format for a moment and is then replaced by its expanded form.
      setURL(VendorUtil.replaceKey(this.url, param));
      setProperties(VendorUtil.makeProperties(v1.getItems(), param));
      setKey(VendorUtil.replaceKey(v1.getKeyFormat(), param));
    }
    catch (Exception e) {
    }
  }

  /**
   * The fixed names mirror the ones read looks for. The exception is fetchrow: it is always
   * written under that name, so on the next read it takes precedence over any fetchsize item.
   */
  public void write(OZDataOutputStream out) throws IOException {
    OZAttributeList a = new OZAttributeList();
    a.put("alias", this.alias);
    a.put("vendor", this.vendor);
    a.put("key", this.key);
    a.put("doConnectionCheck", this.doConnectionCheck ? "true" : "false");
    a.put("testQueryString", this.testQueryString);
    a.put("maxconns", Integer.toString(this.maxConns));
    a.put("timeout", Integer.toString(this.timeout));
    a.put("initconns", Integer.toString(this.initConns));
    a.put("initSqls", this.initSqls);
    a.put("closeSqls", this.closeSqls);
    a.put("sessionQuery", this.sessionQuery);
    a.put("encodecharset", this.encodeCharSet);
    a.put("decodecharset", this.decodeCharSet);
    a.put("fetchrow", Integer.toString(this.fetchRow));
    a.put("doConnectionCheckMinTime", Integer.toString(this.doConnectionCheckMinTime));
    a.put("doConnectionCheckMaxTime", Integer.toString(this.doConnectionCheckMaxTime));
    a.put("querytimeout", Integer.toString(this.queryTimeout));
    a.put("ignoreQueryError", this.ignoreQueryError ? "true" : "false");

    Object v = null;
    // Items are added after the named fields, so each one becomes its own attribute in the same
    // list that read later splits apart again.
    Set<String> set = this.items.keySet();
    for (String key : set) {
      String value = (String)this.items.get(key);
      a.put(key, value);
    }
    a.write(out);
  }

  /**
   * Normalises every lookup: a missing attribute becomes "" and a present one is trimmed, which is
   * why the callers above test for "" and not for null.
   */
  private String readAttribute(OZAttributeList a, String key) {
    String value = a.get(key);
    return value == null ? "" : value.trim();
  }
}
