package oz.dm.intermediate;

import com.forcs.jdbc.OZResultSet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import oz.dm.stream.DMOutputStream;
import oz.framework.db.OZConnection;
import oz.server.servlet.OZHttpServletRequest;

/**
 * One bound instance of a data set in the intermediate module: its name, fields and set id, and the rows
 * it wrote to its stream (start and length of each row in the module body).
 * <p>
 * Subclasses write the values of a row in their encoding (IByteArrayDataSet: typed binary values,
 * IUTFDataSet: mostly UTF strings); the encodings they share are here:
 * <ul>
 * <li>DumpStream (binary, BLOB): int length, then the bytes (length 0 for null);</li>
 * <li>DumpReader (CLOB): boolean false, then the text as UTF2 (a null CLOB is boolean true).</li>
 * </ul>
 * A row is marked by SetStartPosition before its values and next after them.
 */
public abstract class IDataSet {

  /** the stream the set writes its rows to (the module body, or a hidden-set stream) */
  public DMOutputStream oStream;

  /** the DB connection the rows come from (for the user security data field) */
  public OZConnection ozconn;

  /** the client request (for the user security data field) */
  public OZHttpServletRequest ozHttpServletRequest;

  private String name = "";
  private int setID = -1;
  private Vector fieldNames = new Vector();
  private Vector fieldTypes = new Vector();
  private Vector calcFlags = new Vector();
  private int numericDecimalDisplayZero = 0;
  private String encodeCharSet = null;

  private int[] rowStart = new int[16];
  private int[] rowLength = new int[16];
  private int rowCount = 0;
  private int currentStart = -1;

  /** 1: IByteArrayDataSet, 2: IUTFDataSet */
  public abstract int GetDataSetType();

  public abstract String GetProtocolName();

  public abstract Object fillData(Object value, String colName, int colType, boolean convert)
    throws java.sql.SQLException, IOException;

  public abstract Object fillDataRealTime(DMOutputStream os, Object value, String colName, int colType, boolean convert)
    throws java.sql.SQLException, IOException;

  public abstract Object fillData(OZResultSet rs, String colName, int colType, boolean convert)
    throws java.sql.SQLException, IOException;

  public abstract Object fillDataRealTime(DMOutputStream os, OZResultSet rs, String colName, int colType, boolean convert)
    throws java.sql.SQLException, IOException;

  /** Copies already encoded row bytes (of a shadowed set) to the set's stream. */
  public abstract void fillDataForShadowORG(byte[] b, int offset, int length) throws IOException;

  public abstract String encode2(String value);

  //////////////////////////////////////////////////////////////////
  // description

  public void SetName(String name) {
    this.name = name == null ? "" : name;
  }

  public String GetName() {
    return name;
  }

  public void AddField(String fieldName, int fieldType, boolean calculated) {
    fieldNames.addElement(fieldName);
    fieldTypes.addElement(Integer.valueOf(fieldType));
    calcFlags.addElement(Boolean.valueOf(calculated));
  }

  public int GetFieldCount() {
    return fieldNames.size();
  }

  public String GetFieldName(int index) {
    return (String)fieldNames.elementAt(index);
  }

  public int GetFieldType(int index) {
    return ((Integer)fieldTypes.elementAt(index)).intValue();
  }

  public boolean IsCalcField(int index) {
    return ((Boolean)calcFlags.elementAt(index)).booleanValue();
  }

  public void SetSetID(int setID) {
    this.setID = setID;
  }

  public int GetSetID() {
    return setID;
  }

  public void SetOutputStream(DMOutputStream oStream) {
    this.oStream = oStream;
  }

  /** 0: numbers as read, 1: a leading zero before the decimal point ("0.5"), 2: none (".5") */
  public void setNumericDeciamlDisplayZero(int mode) {
    this.numericDecimalDisplayZero = mode;
  }

  /** The charset the DB's text is decoded with (null: the driver's strings are taken as they are). */
  public void SetEncodeCharSet(String charSet) {
    this.encodeCharSet = (charSet == null || charSet.length() == 0) ? null : charSet;
  }

  //////////////////////////////////////////////////////////////////
  // rows

  public void SetStartPosition() {
    currentStart = oStream == null ? 0 : oStream.size();
  }

  /** Ends the row begun by SetStartPosition. */
  public void next() {
    if (currentStart < 0) return;
    int end = oStream == null ? currentStart : oStream.size();
    AddRow(currentStart, end - currentStart);
    currentStart = -1;
  }

  /** Ends the set: what it wrote is flushed to its stream. */
  public void endup() throws IOException {
    currentStart = -1;
    if (oStream != null) oStream.flush();
  }

  public void AddRow(int start, int length) {
    if (rowCount == rowStart.length) {
      int[] s = new int[rowCount * 2];
      int[] l = new int[rowCount * 2];
      System.arraycopy(rowStart, 0, s, 0, rowCount);
      System.arraycopy(rowLength, 0, l, 0, rowCount);
      rowStart = s;
      rowLength = l;
    }
    rowStart[rowCount] = start;
    rowLength[rowCount] = length;
    rowCount++;
  }

  public int GetRowCount() {
    return rowCount;
  }

  public int GetRowStart(int row) {
    return rowStart[row];
  }

  public int GetRowLength(int row) {
    return rowLength[row];
  }

  //////////////////////////////////////////////////////////////////
  // value helpers

  /** Writes a binary value: int length, then the bytes (a null stream is length 0). len is not trusted. */
  protected void DumpStream(DMOutputStream os, long len, InputStream is) throws IOException {
    if (is == null) {
      os.writeInt(0);
      return;
    }
    ByteArrayOutputStream bos = new ByteArrayOutputStream(len > 0 && len < 65536 ? (int)len : 4096);
    byte[] buf = new byte[4096];
    int n;
    try {
      while ((n = is.read(buf)) > 0) {
        bos.write(buf, 0, n);
      }
    } finally {
      is.close();
    }
    os.writeInt(bos.size());
    os.write(bos.toByteArray(), 0, bos.size());
  }

  /** Writes a CLOB: boolean false, then its text as UTF2. */
  protected void DumpReader(DMOutputStream os, long len, Reader reader) throws IOException {
    StringBuffer sb = new StringBuffer(len > 0 && len < 65536 ? (int)len : 4096);
    char[] buf = new char[4096];
    int n;
    try {
      while ((n = reader.read(buf)) > 0) {
        sb.append(buf, 0, n);
      }
    } finally {
      reader.close();
    }
    os.writeBoolean(false);
    os.writeUTF2(sb.toString());
  }

  /** Writes a CLOB read as text to the set's own stream. */
  protected void DumpReader(String text) throws IOException {
    oStream.writeBoolean(false);
    oStream.writeUTF2(text);
  }

  /** Reads text columns as bytes and decodes them here (the driver's strings can not be used). */
  protected boolean getBytes() {
    return ozconn != null && ozconn.getIsBytes();
  }

  /** True if text needs no decoding (no charset is set). */
  protected boolean getNeedNotEncode() {
    return encodeCharSet == null;
  }

  /** The text of a driver string in the DB charset: its ISO-8859-1 bytes decoded with the charset set. */
  protected String encode(String value) {
    if (value == null || encodeCharSet == null) return value;
    try {
      return new String(value.getBytes("ISO-8859-1"), encodeCharSet);
    } catch (UnsupportedEncodingException e) {
      return value;
    }
  }

  /** The text of column bytes, decoded with the charset set (else the platform's). */
  protected String encode(byte[] value) {
    if (value == null) return null;
    if (encodeCharSet != null) {
      try {
        return new String(value, encodeCharSet);
      } catch (UnsupportedEncodingException e) {
      }
    }
    return new String(value);
  }

  /** A NUMERIC/DECIMAL value with the leading zero of a fraction as the display mode says. */
  protected String getNumericDecimalValue(String value) {
    if (value == null || numericDecimalDisplayZero == 0) return value;
    String sign = "";
    String digits = value;
    if (digits.startsWith("-")) {
      sign = "-";
      digits = digits.substring(1);
    }
    if (numericDecimalDisplayZero == 1 && digits.startsWith(".")) {
      return sign + "0" + digits;
    }
    if (numericDecimalDisplayZero == 2 && digits.startsWith("0.")) {
      return sign + digits.substring(1);
    }
    return value;
  }
}
