/*
 * Reads vendor definitions from an XML file into a map from upper-cased vendor name to Vendor. It
 * also offers static helpers that ConnectionPoolFactory uses to fill "{name}" placeholders and to
 * build connection Properties. loadXML opens the file through openXmlStream, which skips a byte
 * order mark, parses it with a DOM parser and walks the root's child elements, one per vendor.
 * Every element lookup goes through getChildElement, which returns null for a null parent, so
 * lookups can be chained. The logger is an instance field, so the loading methods need an instance
 * while the helpers are static.
 */
package oz.framework.db;

import com.forcs.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import oz.dm.OZBindException;
import oz.framework.log.OZLogManager;
import oz.server.ManagerException;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.xml.ParserFactory;

public class VendorUtil
{
  private OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".OZDBConfigManager");

  public VendorUtil()
  {
  }

  public static String replaceKey(String str, HashMap map)
  {
    String result = str;
    Object obj = null;
    int index = -1;
    Iterator iterator = map.keySet().iterator();
    String s;
    for(; iterator.hasNext();)
    {
      s = (String)iterator.next();
      do
      {
        index = indexOfKey(result, s, 0);
        if(index > -1)
          result = (new StringBuilder(String.valueOf(result.substring(0, index)))).append((String)map.get(s)).append(result.substring(index + s.length() + 2)).toString();
      } while(index > -1);
    }

    return result;
  }

  /**
   * hMap supplies VendorItem values and map supplies the setting values. Vendor items marked
   * useProperty are copied, vendor items without it are left out, and every map entry that is not
   * a vendor item key is copied too. For example, items host (unmarked) and charSet (marked) with
   * map host, charSet, user and password give charSet, user and password.
   */
  public static Properties makeProperties(HashMap hMap, HashMap map)
  {
    Properties properties = new Properties();
    List list = new ArrayList();
    int i = 0;
    Iterator iterator = hMap.values().iterator();
    for(; iterator.hasNext();)
    {
      VendorItem vendoritem = (VendorItem)iterator.next();
      if(vendoritem.getUseProperty())
        properties.setProperty(vendoritem.getKey(), (String)map.get(vendoritem.getKey()));
      list.add(vendoritem.getKey());
      i++;
    }

    Object obj = null;
    iterator = map.keySet().iterator();
    for(; iterator.hasNext();)
    {
      String s = (String)iterator.next();
      if(!list.contains(s))
        properties.put(s, (String)map.get(s));
    }

    return properties;
  }

  private static int indexOfKey(String str, String s, int i)
  {
    // Searches from position i for the name wrapped in braces, returning -1 when it is absent.
    return str.indexOf((new StringBuilder("{")).append(s).append("}").toString(), i);
  }

  /**
   * A vendor with no DRIVER/JAVA or URL/JAVA element is skipped with a warning, and a repeated
   * vendor name replaces the earlier entry. Any exception during loading is logged and rethrown as
   * a ManagerException reporting a wrong format. The stream is closed in the finally block
   * whatever happens.
   */
  public HashMap loadXML(String path)
  throws ManagerException
  {
    HashMap hMap = new HashMap();
    InputStream inputstream = null;
    Object obj = null;
    try
    {
      log.info("Loading dbconfig.xml");
      File file = new File(path);
      if(!file.exists())
      {
        String msg = "dbconfig.xml is not found.";
        log.error(msg);
        throw new ManagerException(10201000, null, msg);
      }
      DocumentBuilder parser = ParserFactory.getDOM10Parser();
      inputstream = openXmlStream(file);
      Document document = parser.parse(inputstream);
      NodeList rows = document.getChildNodes();
      // The document's first child node is taken as the root element, and text or comment nodes
      // among its children are skipped.
      rows = ((Element)rows.item(0)).getChildNodes();
      int rowslen = rows.getLength();
      Object obj2 = null;
      for(int k = 0; k < rowslen; k++)
      {
        if(!(rows.item(k) instanceof Element))
          continue;
        Vendor vendor = new Vendor();
        Element vendorRoot = (Element)rows.item(k);
        // Names are upper-cased, so lookups in the returned map must use upper case.
        String vendorName = vendorRoot.getAttribute("NAME").toUpperCase();
        if(vendorName == null || "".equals(vendorName))
        {
          log.warn("VendorName is null");
          continue;
        }
        vendor.setName(vendorName);
        Element e = getChildElement(vendorRoot, "DRIVER");
        vendor.setSupportFunction("true".equalsIgnoreCase(e.getAttribute("SUPPORTFUNCTION")));
        e = getChildElement(e, "JAVA");
        if(e == null)
        {
          log.warn((new StringBuilder("[")).append(vendorName).append("] DRIVER is null.").toString());
          continue;
        }
        Text driverFormat = null;
        // The element's first child node is read as its text. An empty element gives an empty
        // format.
        if(e.getChildNodes() != null)
          driverFormat = (Text)e.getChildNodes().item(0);
        vendor.setDriverFormat(driverFormat != null ? driverFormat.getData() : "");
        e = getChildElement(getChildElement(vendorRoot, "URL"), "JAVA");
        if(e == null)
        {
          log.warn((new StringBuilder("[")).append(vendorName).append("] URL is null.").toString());
          continue;
        }
        Text urlFormat = null;
        if(e.getChildNodes() != null)
          urlFormat = (Text)e.getChildNodes().item(0);
        vendor.setURLFormat(urlFormat != null ? urlFormat.getData() : "");
        // HANDLER and PARAMETER_FLAG are optional. When the JAVA element is missing the setter is
        // not called at all; when it is present but empty, a built-in default is used, "?" for the
        // parameter flag.
        e = getChildElement(getChildElement(vendorRoot, "HANDLER"), "JAVA");
        if(e != null)
        {
          Text handlerClass = null;
          if(e.getChildNodes() != null)
            handlerClass = (Text)e.getChildNodes().item(0);
          vendor.setHandlerClass(handlerClass != null ? handlerClass.getData() : "com.forcs.db.OZGeneralHandler");
        }
        e = getChildElement(getChildElement(vendorRoot, "PARAMETER_FLAG"), "JAVA");
        if(e != null)
        {
          Text paramFlag = null;
          if(e.getChildNodes() != null)
            paramFlag = (Text)e.getChildNodes().item(0);
          vendor.setParamFlag(paramFlag != null ? paramFlag.getData() : "?");
        }
        // The key format starts as "<VENDOR>^{user}" and gains "^{key}" for each ITEM in document
        // order. For example, items host and port give "ORACLE^{user}^{host}^{port}", which
        // createPoolInfo fills to form the pool key.
        String keyFormat = (new StringBuilder(String.valueOf(vendorName))).append("^{user}").toString();
        NodeList items = getChildElement(vendorRoot, "ITEMS").getChildNodes();
        Element itemRoot = null;
        for(int i = 0; i < items.getLength(); i++)
        {
          if(items.item(i) instanceof Element && items.item(i).getNodeName().equals("ITEM"))
          {
            itemRoot = (Element)items.item(i);
            VendorItem vendoritem = new VendorItem();
            String key = itemRoot.getAttribute("KEY");
            String useProperty = itemRoot.getAttribute("USE_PROPERTY");
            vendoritem.setDefaultValue(itemRoot.getAttribute("DEFAULTVALUE"));
            keyFormat = (new StringBuilder(String.valueOf(keyFormat))).append("^{").append(key).append("}").toString();
            vendoritem.setKey(key);
            // A missing USE_PROPERTY attribute reads as empty and so gives false.
            if("true".equalsIgnoreCase(useProperty))
              vendoritem.setUseProperty(true);
            else
              vendoritem.setUseProperty(false);
            vendor.addItem(vendoritem);
          }
        }

        vendor.setKeyFormat(keyFormat);
        e = getChildElement(getChildElement(vendorRoot, "ADDITIONAL"), "FIELDTYPES");
        if(e != null)
        {
          NodeList Fieldtypes = e.getChildNodes();
          for(int j = 0; j < Fieldtypes.getLength(); j++)
          {
            if(!(Fieldtypes.item(j) instanceof Element) || !Fieldtypes.item(j).getNodeName().equals("FIELDTYPE"))
              continue;
            Element e4 = (Element)Fieldtypes.item(j);
            String attr = e4.getAttribute("NAME");
            Text fieldType = null;
            if(e4.getChildNodes() != null)
              fieldType = (Text)e4.getChildNodes().item(0);
            String fTypeConv = fieldType != null ? fieldType.getData() : "";
            // FIELDTYPE names and values are both upper-cased, while INFO and DBESCAPESTRING keys
            // and texts are stored as written.
            vendor.addFieldTypeConv(attr.toUpperCase(), fTypeConv.toUpperCase());
          }
        }
        e = getChildElement(getChildElement(vendorRoot, "ADDITIONAL"), "INFOS");
        if(e != null)
        {
          NodeList infos = e.getChildNodes();
          for(int j = 0; j < infos.getLength(); j++)
          {
            if(!(infos.item(j) instanceof Element) || !infos.item(j).getNodeName().equals("INFO"))
              continue;
            Element e4 = (Element)infos.item(j);
            String attr = e4.getAttribute("KEY");
            Text info = null;
            if(e4.getChildNodes() != null)
              info = (Text)e4.getChildNodes().item(0);
            String infoStr = info != null ? info.getData() : "";
            vendor.addAddInfo(attr, infoStr);
          }
        }
        e = getChildElement(getChildElement(vendorRoot, "ADDITIONAL"), "DBESCAPESTRINGS");
        if(e != null)
        {
          NodeList escapeStrings = e.getChildNodes();
          for(int j = 0; j < escapeStrings.getLength(); j++)
          {
            if(!(escapeStrings.item(j) instanceof Element) || !escapeStrings.item(j).getNodeName().equals("DBESCAPESTRING"))
              continue;
            Element e4 = (Element)escapeStrings.item(j);
            String key = e4.getAttribute("KEY");
            Text escapeString = null;
            if(e4.getChildNodes() != null)
              escapeString = (Text)e4.getChildNodes().item(0);
            String escapeStr = escapeString != null ? escapeString.getData() : "";
            vendor.addExpression(key, escapeStr);
          }
        }
        log.debug(vendor.toString());
        hMap.put(vendorName, vendor);
      }
      return hMap;
    }
    catch(Exception ex)
    {
      log.error(ex.getMessage());
      throw new ManagerException(19001000, null, (new StringBuilder("dbconfig.xml format is wrong : ")).append(ex.getMessage()).toString());
    }
    finally
    {
      try
      {
        if(inputstream != null)
          inputstream.close();
      }
      catch(IOException ignored) { }
    }
  }

  /**
   * Returns the first direct child element with exactly this node name, or null. A null parent
   * gives null, so a nested lookup such as URL then JAVA yields null when either level is missing.
   */
  public static Element getChildElement(Element e, String s)
  {
    if (e == null) return null;
    NodeList list = e.getChildNodes();
    for (int i = 0; i < list.getLength(); i++) {
      if (list.item(i) instanceof Element) {
        e = (Element) list.item(i);
        if (s.equals(e.getNodeName())) {
          return e;
        }
      }
    }
    return null;
  }

  // Opens the file and skips a leading byte order mark, if there is one
  private InputStream openXmlStream(File file)
  throws OZBindException
  {
    InputStream inputstream = null;
    try
    {
      inputstream = new BufferedInputStream(new FileInputStream(file));
      // mark(3) covers the up to three bytes that hasByteOrderMark reads, so reset can rewind to
      // the first byte when no mark is found. When a mark is found, the stream stays just past it
      // and the parser never sees it.
      inputstream.mark(3);
      if(!hasByteOrderMark(inputstream))
        inputstream.reset();
      return inputstream;
    }
    catch(IOException ex)
    {
      // On failure the stream opened so far is closed before the error is logged and rethrown.
      try
      {
        if(inputstream != null)
          inputstream.close();
      }
      catch(IOException ignored) { }
      log.error(ex.getMessage());
      throw new ManagerException(19001000, null, (new StringBuilder("dbconfig.xml format is wrong : ")).append(ex.getMessage()).toString());
    }
  }

  /**
   * Reads two bytes and checks them against the two UTF-16 marks; only otherwise does it read a
   * third byte to check the three-byte UTF-8 mark. Fewer than two bytes, or end of stream before
   * the third, gives false. A true result has consumed exactly the mark: two bytes for UTF-16,
   * three for UTF-8.
   */
  private boolean hasByteOrderMark(InputStream inputstream)
  throws IOException
  {
    byte bom[] = new byte[2];
    int ccount = inputstream.read(bom, 0, 2);
    if(2 <= ccount)
    {
      if(-1 == bom[0] && -2 == bom[1])
      {
        if(log.isDebugEnabled())
          log.debug("Stream is composed of UTF-16 little endian");
        return true;
      }
      if(-2 == bom[0] && -1 == bom[1])
      {
        if(log.isDebugEnabled())
          log.debug("Stream is composed of UTF-16 big endian");
        return true;
      }
      byte c = (byte)inputstream.read();
      if(-1 == c)
        return false;
      if(-17 == bom[0] && -69 == bom[1] && -65 == c)
      {
        if(log.isDebugEnabled())
          log.debug("Stream is composed of UTF-8");
        return true;
      }
    }
    return false;
  }
}
