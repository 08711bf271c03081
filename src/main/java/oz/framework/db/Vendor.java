/*
 * Holds one database vendor's settings (driver, URL and key formats, handler class name, parameter
 * marker, item definitions, field-type conversions, extra info and expression pairs), which
 * PoolManager looks up by upper-cased vendor name when building pools. All collection getters
 * return the live internal maps, so changes made by callers affect this vendor directly.
 */
package oz.framework.db;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 DB 벤더별 설정정보(각 벤더들이 구현하는 SQL규칙을 정의한 정보)
 */

public class Vendor {
    private String name;
    private String driverFormat;
    private String urlFormat;
    private String keyFormat;
    /**
     * Insertion-ordered map of VendorItem keyed by each item's own key; adding an item with an
     * existing key replaces the earlier one.
     */
    private LinkedHashMap items = new LinkedHashMap();

    public String getName() {
        return name;
    }

    public void setName(String n) {
        name = n;
    }

    public String getDriverFormat() {
        return driverFormat;
    }

    public void setDriverFormat(String s) {
        driverFormat = s;
    }

    public String getURLFormat() {
        return urlFormat;
    }

    public void setURLFormat(String s) {
        urlFormat = s;
    }

    public String getKeyFormat() {
        return keyFormat;
    }

    public void setKeyFormat(String s) {
        keyFormat = s;
    }

    public HashMap getItems() {
        return items;
    }

    public VendorItem getItem(String s) {
        return (VendorItem) items.get(s);
    }

    public void addItem(VendorItem item) {
        items.put(item.getKey(), item);
    }

    private String handlerClass = "com.forcs.db.OZGeneralHandler";

    public String getHandlerClass() {
        return handlerClass;
    }

    public void setHandlerClass(String s) {
        handlerClass = s;
    }

    private String paramFlag = "?";

    public String getParamFlag() {
        return paramFlag;
    }

    public void setParamFlag(String s) {
        paramFlag = s;
    }

    private HashMap fieldTypeConv = new HashMap();

    public HashMap getFieldTypeConv() {
        return fieldTypeConv;
    }

    public void addFieldTypeConv(String s, String s1) {
        fieldTypeConv.put(s, s1);
    }

    /**
     * A missing conversion yields an empty string rather than null.
     */
    public String getFieldTypeConv(String s) {
        Object obj = fieldTypeConv.get(s);
        return obj != null ? obj.toString() : "";
    }

    private HashMap addInfo = new HashMap();

    public HashMap getAddInfo() {
        return addInfo;
    }

    public void addAddInfo(String s, String s1) {
        addInfo.put(s, s1);
    }

    /**
     * Like getFieldTypeConv, an absent entry returns an empty string.
     */
    public String getAddInfo(String s) {
        Object obj = addInfo.get(s);
        return obj != null ? obj.toString() : "";
    }

    private boolean supportFunction = false;

    public void setSupportFunction(boolean flag) {
        supportFunction = flag;
    }

    public boolean getSupportfunction() {
        return supportFunction;
    }

    /**
     * Two parallel maps sharing generated keys: index 0 holds expression keys and index 1 their
     * values.
     */
    private HashMap expressions[] = new HashMap[2];

    public HashMap[] getExpression() {
        return expressions;
    }

    /**
     * The generated name comes from the current size of the first map, so the first call stores
     * under "Key0" in both maps and the second under "Key1".
     */
    public void addExpression(String k, String v) {
        String name = "Key" + expressions[0].size();
        expressions[0].put(name, k);
        expressions[1].put(name, v);
    }

    /**
     * Both expression maps must exist before addExpression runs, which is why the constructor
     * fills the array.
     */
    public Vendor() {
        expressions[0] = new HashMap();
        expressions[1] = new HashMap();
    }

    /**
     * Builds a multi-line summary; the URL format and expressions are not included.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        try {
            String line = System.getProperty("line.separator");
            sb.append(line);
            sb.append("          Vendor Name          : " + name + line);
            sb.append("                 Driver Format : " + driverFormat + line);
            sb.append("                 Key Format    : " + keyFormat + line);

            sb.append("                 HandlerClass  : " + handlerClass + line);
            sb.append("                 ParamFlag     : " + paramFlag + line);
            sb.append("                 ITEMS         : " + items.toString() + line);
            sb.append("                 FieldTypeConv : " + fieldTypeConv.toString() + line);
            sb.append("                 Support Fun.  : " + supportFunction + line);
            sb.append("                 AddInfo       : " + addInfo.toString() + line);
        } catch (Exception e) {

        }
        return sb.toString();
    }


}
