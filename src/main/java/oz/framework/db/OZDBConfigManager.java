/*
 * Keeps one shared map of database vendor definitions, loaded from an XML file through VendorUtil
 * when the first instance is created. Callers look vendors up by name or add them; release empties
 * the map and drops the instance, so the next getInstance loads again.
 */
package oz.framework.db;

import java.util.HashMap;

import oz.server.ManagerException;
import oz.server.OZServer;

public class OZDBConfigManager
{
  private static OZDBConfigManager instance = null;
  private String configPath = null;

  /**
   * Pre-filled with an empty map, so it stays empty if both standalone loads fail.
   */
  private HashMap vendors = new HashMap();

  private OZDBConfigManager(String path) throws ManagerException {
    this.configPath = path;
    // In bare standalone mode a failed load retries with the relative name "dbconfig.xml" and
    // swallows a second failure. Otherwise the load exception reaches the caller.
    if (OZServer.isBareStandAlone)
      try {
        this.vendors = new VendorUtil().loadXML(this.configPath);
      } catch (ManagerException ee) {
        try {
          this.vendors = new VendorUtil().loadXML("dbconfig.xml");
        } catch (ManagerException eix) {
        }
      }
    else
      this.vendors = new VendorUtil().loadXML(this.configPath);
  }

  /**
   * Only the first call's path is used; later calls return the existing instance whatever path
   * they pass.
   */
  public static OZDBConfigManager getInstance(String path) throws ManagerException
  {
    if (instance == null) {
      instance = new OZDBConfigManager(path);
    }
    return instance;
  }

  public HashMap getVendors()
  {
    return this.vendors;
  }

  public void addVendor(String key, Vendor v) {
    this.vendors.put(key, v);
  }

  public Vendor getVendor(String vendor) throws ManagerException {
    if ((null == vendor) || ("".equals(vendor))) {
      throw new ManagerException(10201000, null, "Vendor Name is null.");
    }
    // The name is upper-cased before lookup, so only entries stored under upper-case keys can be
    // found here.
    Vendor v = (Vendor)this.vendors.get(vendor.toUpperCase());

    if (null == v) {
      String message = "Vendor is null :[" + vendor + "]";
      throw new ManagerException(10201000, null, message);
    }
    return v;
  }

  public void release() {
    this.vendors.clear();
    instance = null;
  }
}
