/*
 * Writes one column value at a time to a data module output stream, choosing the wire form from
 * the java.sql.Types code. Integer, float, numeric, decimal and date/time values go out as UTF
 * strings, with an empty string for null. Character and default types go out as a boolean null
 * flag followed by a UTF string. Binary and LOB types go out as dumped streams. Plain objects and
 * OZResultSet columns (read by name) each have a fillData method that forwards to its
 * fillDataRealTime twin with the set's own oStream. When the static block finds the user security
 * data field enabled, values first pass through its reflective "convert" call: always for plain
 * objects, and only when the getBytes argument is true for result set columns.
 */
package oz.dm.intermediate;

import com.forcs.jdbc.OZResultSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Timestamp;

import oz.framework.policy.IOZUserSecurityDataField;
import oz.util.ReflectionHelper;
import oz.util.StreamUtil;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

/**Intermediate data set that writes column values to the data module stream,
  * mostly as UTF strings, with null markers and dumped streams for large types.
  */
public final class IUTFDataSet extends IDataSet {

  /**
   * Holds the same literal that GetProtocolName returns, so the two must change together.
   */
  public static final String PROTOCOL_NAME = "UTFSet";

  /**
   * Default logger, used when the thread-local debug value is empty.
   */
  private static final com.forcs.log4oz.OZLog logger = oz.framework.log.OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".dm.intermediate.IUTFDataSet");
  /**
   * Its name embeds the FORCEDEBUG marker between package and class, so it is a separate logger
   * from the default one.
   */
  protected static final com.forcs.log4oz.OZLog forceDebug = oz.framework.log.OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".dm.intermediate"+oz.OZThreadLocal.FORCEDEBUG+"IUTFDataSet");

  /**
   * Logger picked once per instance in the constructor; every fill method logs through it and also
   * hands it to the security converter.
   */
  protected com.forcs.log4oz.OZLog cat = null;

  /**
   * Static and set only by the static initializer below, so all instances share one security
   * decision for the life of the class.
   */
  private static boolean securityEnabled = false;
  /**
   * Converter whose "convert" method is called by reflection with logger, servlet request,
   * connection, value, column name and type code.
   */
  private static IOZUserSecurityDataField securityData = null;

  static {
     // With no ResourceManager instance, the static fields keep their defaults and no value is
     // ever converted.
     if (oz.server.ResourceManager.getInstance() != null && oz.server.ResourceManager.getInstance().getSecurityPolicyManagerEx().isUserSecurityDataFieldEnabled()) {
    	 securityEnabled = true;
        securityData = oz.server.ResourceManager.getInstance().getSecurityPolicyManagerEx().getUserSecurityDataField();
     }
  }

  public IUTFDataSet(){

    super();
    // A non-empty thread-local value switches this instance to the force-debug logger. Its
    // priority is set on the shared static logger, so it affects every instance using it.
    if(StringUtil2.isEmpty(oz.OZThreadLocal.get())){
      cat = logger;
    }else{
      forceDebug.setPriority("FORCEDEBUG");
      cat = forceDebug;
    }
  }

  /**The specific type of set for this data intermediate process.
    * @return int Specifies the set type (<code>2</code>).
    */
  public int GetDataSetType(){

    // Fixed set type for UTF sets.
    return 2;
  }

	/**Returns the name of the set protocol.
	  * @return java.lang.String Return "UTFSet".
	  */
	public String GetProtocolName(){
		return "UTFSet";
	}

  /**Writes the given value to the set's own stream according to its SQL data type.
    * @param value The value to write.
    * @param tableName The column name passed on to the security conversion.
    * @param ozType The 'java.sql.Types' data type.
    * @param getBytes Not used for plain values.
    * @return java.lang.Object The written value as a string, or null.
    */
  public Object fillData(Object value, String tableName, int ozType, boolean getBytes)
    throws java.sql.SQLException, java.io.IOException{
    // Uses the set's own oStream as the target stream.
    return fillDataRealTime(oStream, value, tableName, ozType, getBytes);
  }

  /**Writes the given value to the given stream according to its SQL data type.
    * When the user security data field is enabled, the value is converted first.
    * @throws java.io.IOException if the value can't be written.
    */
  public Object fillDataRealTime(oz.dm.stream.DMOutputStream os, Object value, String tableName, int ozType, boolean getBytes)
    throws java.sql.SQLException, java.io.IOException{

    if (securityEnabled) {
      // The converter's result is turned into a String, so every branch below receives a String
      // from here on; for date types this means the String parsing path is taken.
      value = ReflectionHelper.invoke(
        securityData,
        new Object[] {
          cat,
          (ozHttpServletRequest == null ? null : ozHttpServletRequest.getHttpServletRequest()),
          ozconn,
          value,
          tableName,
          Integer.valueOf(ozType) },
        "convert").toString();
    }

    switch(ozType){

      case java.sql.Types.BIT:
      case java.sql.Types.TINYINT:
      case java.sql.Types.BIGINT:
      case java.sql.Types.INTEGER:
      case java.sql.Types.SMALLINT:
      case java.sql.Types.FLOAT:
      case java.sql.Types.REAL:
      case java.sql.Types.DOUBLE:
        // Null here becomes an empty string with no null flag, so readers cannot tell null from an
        // empty value for these types.
        if(null == value) {
          os.writeUTF2("");
        } else {
          String fValue = value.toString();
          os.writeUTF2(fValue);
          value = fValue;
        }
        break;
      // For character types a leading true flag marks null, and false is followed by the text.
      case java.sql.Types.LONGVARCHAR:
      case java.sql.Types.CHAR:
      case java.sql.Types.VARCHAR:{
        if(null == value){
          os.writeBoolean(true);
        }else{
          os.writeBoolean(false);
          String fValue = value.toString();
          os.writeUTF2(fValue);
          value = fValue;
        }
        break;
      }
      case java.sql.Types.BINARY:
      case java.sql.Types.VARBINARY:
      case java.sql.Types.LONGVARBINARY:
      case java.sql.Types.BLOB:
        if(null == value) {
          os.writeInt(0);
        } else {
          // The value's string form is dumped as UTF-8 bytes; null is written as the int 0
          // instead.
          InputStream is = new ByteArrayInputStream(value.toString().getBytes("UTF8"));
          DumpStream(os, -1L, is);  // No specified length
        }
        // Binary values are never returned, only streamed.
        value = null;
        break;
      case java.sql.Types.NUMERIC:
      case java.sql.Types.DECIMAL:{
        if(null == value) {
          os.writeUTF2("");
        } else {
        	
        	// The string form is normalized by getNumericDecimalValue; the normalized text is both
        	// written and returned.
        	String fValue = getNumericDecimalValue(value.toString());
          os.writeUTF2(fValue);
          
          value = fValue;
        }
        break;
      }
      case java.sql.Types.DATE:
      case java.sql.Types.TIME:
      case java.sql.Types.TIMESTAMP:{
        if(null == value) {
          os.writeUTF2("");
          return null;
        }
        // the value holds milliseconds as Double, String or Long
        Timestamp ts = null;
        // The value must hold epoch milliseconds. A Double is truncated by longValue (1500.9
        // becomes 1500 ms), and a String must parse as a long.
        try {
          if (value instanceof Double) {
            ts = new Timestamp(((Double)value).longValue());
          } else if (value instanceof String) {
            ts = new Timestamp(Long.parseLong((String)value));
          } else if (value instanceof Long) {
            ts = new Timestamp(((Long)value).longValue());
          } else {
            // Any other type is routed into the catch block, like an unparsable String, so an
            // empty string is written and null returned.
            throw new Exception("");
          }
          os.writeUTF2(ts.toString());
        } catch(Exception e) {
          cat.debug("can't convert '" + value.toString() + "' to Timestamp", e);
          os.writeUTF2("");
          return null;
        }
        // Returns the Timestamp text form in the JVM's local time zone, which is the same text
        // that was just written.
        return ts.toString();
      }
      case java.sql.Types.CLOB:
        if(null == value) {
          os.writeBoolean(true);
        } else {
          // The CLOB text is dumped with its character count as the length; null writes the true
          // flag.
          DumpReader(os, value.toString().length(), new CharArrayReader(value.toString().toCharArray()));
        }
        value = null;
        break;
      default:{
        if(null == value){
          os.writeBoolean(true);
        }else{
          // The text is passed through encode before writing, and the encoded form is what is
          // returned.
          String fValue = encode(value.toString());
          os.writeBoolean(false);
          os.writeUTF2(fValue);
          value = fValue;
        }
        break;
      }
    }
    return value;
  }

  /**Reads the column from the result set and writes it to the set's own stream.
    * @throws java.sql.SQLException if unable to read the value.
    * @throws java.io.IOException if the value can't be written.
    */
  public Object fillData(OZResultSet frs, String tableName, int ozType, boolean getBytes)
    throws java.sql.SQLException, java.io.IOException{
     // Uses the set's own oStream as the target stream.
     return fillDataRealTime(oStream, frs, tableName, ozType, getBytes);
  }

  /**Reads the column from the result set and writes it to the given stream according to its SQL data type.
    * The user security data field conversion is applied only when the last flag is set.
    */
  public Object fillDataRealTime(oz.dm.stream.DMOutputStream os, OZResultSet frs, String tableName, int ozType, boolean getBytes)
    throws java.sql.SQLException, java.io.IOException{

    // Stays null for stream types and for every null or failed read.
    Object value = null;

    switch(ozType){

      case java.sql.Types.BIT:
      case java.sql.Types.TINYINT:
      case java.sql.Types.BIGINT:
      case java.sql.Types.INTEGER:
      case java.sql.Types.SMALLINT:
      case java.sql.Types.FLOAT:
      case java.sql.Types.REAL:
      case java.sql.Types.DOUBLE:
      // Date and time columns are sent as the driver's getString text, not reformatted through
      // Timestamp as on the plain-value path.
      case java.sql.Types.DATE:
      case java.sql.Types.TIME:
      case java.sql.Types.TIMESTAMP:
      {
        String fValue = frs.getString(tableName);
        // Checks both the returned null and wasNull, so drivers that return a placeholder for SQL
        // NULL still yield an empty string.
        if(null == fValue || frs.wasNull()) {
          os.writeUTF2("");
        } else {

          // The getBytes argument gates only the security conversion; it is independent of the
          // inherited getBytes() method used in the character branches.
          if( getBytes && securityEnabled )
            fValue = ReflectionHelper.invoke(securityData,new Object[]{ cat, (ozHttpServletRequest==null)?null:ozHttpServletRequest.getHttpServletRequest(), ozconn, fValue, tableName, Integer.valueOf(ozType) }, "convert").toString();
          os.writeUTF2(fValue);
          value = fValue;
        }
        break;
      }
      case java.sql.Types.LONGVARBINARY:
      case java.sql.Types.VARBINARY:
      case java.sql.Types.BINARY:
     {

        InputStream is;

        try {
          is = frs.getBinaryStream(tableName);

          // wasNull is valid only after the getBinaryStream read above; a null column is dumped
          // with a null stream.
          if (frs.wasNull()){
            DumpStream(os, -1L, null);
            return null;
          }

          if( getBytes && securityEnabled ){

            // The whole column is buffered in memory because convert takes a byte array; its
            // result must be a byte array, or the cast throws and the catch block runs.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            StreamUtil.copy(is, dos);
            dos.flush();

            try{

              byte[] tmpBytes = baos.toByteArray();
              Object tmpObj = ReflectionHelper.invoke(securityData,new Object[]{ cat, (ozHttpServletRequest==null)?null:ozHttpServletRequest.getHttpServletRequest(), ozconn, tmpBytes, tableName, Integer.valueOf(ozType) }, "convert");

              is = new ByteArrayInputStream((byte[])tmpObj);

              DumpStream(os, -1L, is);

            }catch(Exception e){
              // A conversion failure is logged and the column is written as null rather than left
              // unwritten, so the stream stays aligned.
              cat.warn(e.getMessage());
              DumpStream(os, -1L, null);
              return null;
            }finally{
              dos.close();
              baos.close();
            }
            return null;
          }

          // Unconverted binary data is streamed directly. The column is then read again as a
          // string for the return value, and a failed read returns null.
          DumpStream(os, -1L, is);

          try{
            return frs.getString(tableName);
          }catch(Exception e){
            return null;
          }
        } catch(Exception e) {
          DumpStream(os, -1L, null);
          cat.debug(e.getMessage(), e);
          return null;
        }
      }

      case java.sql.Types.LONGVARCHAR:
      case java.sql.Types.CHAR:
      case java.sql.Types.VARCHAR: {
        // When the set works on bytes and encoding is required, raw bytes are read and decoded by
        // encode(byte[]); otherwise the driver's string is used as is.
        if (getBytes() && !getNeedNotEncode()) {

          byte[] b = frs.getBytes(tableName);
          if(null == b || frs.wasNull()) {
            os.writeBoolean(true);
            value = null;
          } else {
            String fValue = encode(b);
            
            if( getBytes && securityEnabled  )
              fValue = ReflectionHelper.invoke(securityData,new Object[]{ cat, (ozHttpServletRequest==null)?null:ozHttpServletRequest.getHttpServletRequest(), ozconn, fValue, tableName, Integer.valueOf(ozType) }, "convert").toString();

            os.writeBoolean(false);
            os.writeUTF2(fValue);
            value = fValue;
          }
        } else {

          String fValue = frs.getString(tableName);

          if(null == fValue || frs.wasNull()) {
            os.writeBoolean(true);
          } else {

            if( getBytes && securityEnabled  )
              fValue = ReflectionHelper.invoke(securityData,new Object[]{ cat, (ozHttpServletRequest==null)?null:ozHttpServletRequest.getHttpServletRequest(), ozconn, fValue, tableName, Integer.valueOf(ozType) }, "convert").toString();

            os.writeBoolean(false);
            os.writeUTF2(fValue);
            value = fValue;
          }
        }
        break;
      }
      case java.sql.Types.NUMERIC:
      case java.sql.Types.DECIMAL:
      {
        String fValue = frs.getString(tableName);
        if(null == fValue || frs.wasNull()) {
          os.writeUTF2("");
        } else {

          // If conversion throws, an empty string is written and break leaves the returned value
          // null.
          if( getBytes && securityEnabled ){
            try{
              fValue = ReflectionHelper.invoke(securityData,new Object[]{ cat, (ozHttpServletRequest==null)?null:ozHttpServletRequest.getHttpServletRequest(), ozconn, fValue, tableName, Integer.valueOf(ozType) }, "convert").toString();
            }catch(Exception e){
              cat.warn(e.getMessage());
              os.writeUTF2("");
              break;
            }
          }

          // Normalization runs after conversion, so the converter sees the driver's raw text.
          fValue = getNumericDecimalValue(fValue);
          os.writeUTF2(fValue);
          value = fValue;
        }
        break;
      }
      case java.sql.Types.BLOB:
        try {
          Blob blob = frs.getBlob(tableName);
          // A null Blob that is not SQL NULL falls back to the binary stream, with available() as
          // the length estimate.
          if (blob == null) {
            if (frs.wasNull()) {
              os.writeInt(0);
            } else {
              InputStream is = frs.getBinaryStream(tableName);
              DumpStream(os, is.available(), is);
            }
          } else if (getBytes && securityEnabled) {

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            StreamUtil.copy(blob.getBinaryStream(), dos);
            dos.flush();

            try{
              Object tmpObj = ReflectionHelper.invoke(securityData,new Object[]{ cat, (ozHttpServletRequest==null)?null:ozHttpServletRequest.getHttpServletRequest(), ozconn, baos.toByteArray(), tableName, Integer.valueOf(ozType) }, "convert");
              DumpStream(os, -1L, new ByteArrayInputStream((byte[])tmpObj));
            }catch(Exception e){
              cat.warn(e.getMessage());
              os.writeInt(0);
            }finally{
              dos.close();
              baos.close();
            }
          } else {
            // The Blob length is narrowed to int before dumping.
            DumpStream(os, (int)blob.length(), blob.getBinaryStream());
          }
        } catch(Exception e) {
          // The int 0 written on failure is the same form used for a NULL BLOB.
          os.writeInt(0);
          cat.debug(e.getMessage(), e);
        }
        break;
      case java.sql.Types.CLOB:
        try {
          Clob clob = frs.getClob(tableName);
          if (clob == null) {
            if (frs.wasNull()) {
              os.writeBoolean(true);
            } else {
              // Reads the whole character stream in 4096-char chunks into one string before
              // passing it on.
              Reader reader = frs.getCharacterStream(tableName);
              char[] buf = new char[4096];
              StringBuffer sb = new StringBuffer();
              int len;
              while ((len = reader.read(buf)) != -1) {
                sb.append(buf, 0, len);
              }
              reader.close();
              DumpReader(sb.toString());
            }
          } else if (getBytes && securityEnabled) {

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // The CLOB is converted as bytes taken from its ASCII stream, and the converter's byte
            // array is dumped as a stream.
            StreamUtil.copy(clob.getAsciiStream(), dos);
            dos.flush();

            try{
              Object tmpObj = ReflectionHelper.invoke(securityData,new Object[]{ cat, (ozHttpServletRequest==null)?null:ozHttpServletRequest.getHttpServletRequest(), ozconn, baos.toByteArray(), tableName, Integer.valueOf(ozType) }, "convert");
              DumpStream(os, 1L, new ByteArrayInputStream((byte[])tmpObj));
            }catch(Exception e){
              cat.warn(e.getMessage());
              // A failed conversion writes the true flag, the same form as a NULL CLOB.
              os.writeBoolean(true);
            }finally{
              dos.close();
            }
          } else {
            // Dumps the CLOB's character stream with its length in characters.
            DumpReader(os, clob.length(), clob.getCharacterStream());
          }
        } catch(Exception e) {
          os.writeBoolean(true);
          cat.debug(e.getMessage(), e);
        }
        break;
      default:{

        // Same rules as the character branch, so unknown types are sent as flagged, encoded text.
        if( getBytes() && !getNeedNotEncode()) {

          byte[] b = frs.getBytes(tableName);
          if(null == b || frs.wasNull()) {
            os.writeBoolean(true);
            value = null;
          } else {
            String fValue = encode(b);

            if( getBytes && securityEnabled  )
            	fValue = ReflectionHelper.invoke(securityData,new Object[]{ cat, (ozHttpServletRequest==null)?null:ozHttpServletRequest.getHttpServletRequest(), ozconn, fValue, tableName, Integer.valueOf(ozType) }, "convert").toString();

            os.writeBoolean(false);
            os.writeUTF2(fValue);
            value = fValue;
          }
        } else {

          String fValue = frs.getString(tableName);

          if(null == fValue || frs.wasNull()) {
            os.writeBoolean(true);
          } else {

            if( getBytes && securityEnabled )
              fValue = ReflectionHelper.invoke(securityData,new Object[]{ cat, (ozHttpServletRequest==null)?null:ozHttpServletRequest.getHttpServletRequest(), ozconn, fValue, tableName, Integer.valueOf(ozType) }, "convert").toString();

            os.writeBoolean(false);
            os.writeUTF2(fValue);
            value = fValue;
          }
        }
        break;
      }
    }
    return value;
  }

  public void fillDataForShadowORG(byte[] b,int len,int limit) throws java.io.IOException{
    // Copies raw bytes straight into oStream with no null flag or type marker; len and limit are
    // passed through as write's second and third arguments.
    oStream.write(b,len,limit);
  }

  /**Given a string argument, returns the string unchanged.
    * @param data java.lang.String Data as a string data stream.
  * @return java.lang.String Returns "data".
    */
  public final String encode2(String data){
    // Returns the input unchanged, including null.
    return  data;
  }

}
