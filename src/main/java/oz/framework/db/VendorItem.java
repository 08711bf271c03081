/*
 * Holds one ITEM entry of a vendor definition as read by VendorUtil.loadXML: its key, whether
 * makeProperties copies it into the connection Properties, and its DEFAULTVALUE text.
 */
package oz.framework.db;

public class VendorItem
{
  private String key;                // 기본 키
  private boolean useProperty;
  private String  defaultValue;

  public VendorItem()
  {
  }

  public String getKey() {
    return key;
  }

  public void setKey(String s) {
    key = s;
  }

  public boolean getUseProperty() {
    return useProperty;
  }

  public void setUseProperty(boolean flag) {
    useProperty = flag;
  }

  public String getDefaultValue()
  {
    return defaultValue;
  }

  public void setDefaultValue(String s)
  {
    defaultValue = s;
  }

  /**
   * defaultValue is left out of this text.
   */
  @Override
  public String toString()
  {
    return (new StringBuilder("[key=")).append(key).append(",useProperty=").append(useProperty).append("]").toString();
  }
}
