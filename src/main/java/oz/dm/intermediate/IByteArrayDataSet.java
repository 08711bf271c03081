package oz.dm.intermediate;

import com.forcs.jdbc.OZResultSet;
import com.forcs.log4oz.OZLog;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.TimeZone;

import oz.OZThreadLocal;
import oz.dm.stream.DMOutputStream;
import oz.framework.log.OZLogManager;
import oz.framework.policy.IOZUserSecurityDataField;
import oz.server.ResourceManager;
import oz.util.OZServerSystem;
import oz.util.ReflectionHelper;
import oz.util.StreamUtil;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Description: Serializes result set values into a byte stream.
 */
public final class IByteArrayDataSet extends IDataSet {

    private static Method timeZoneOffsetsMethod = null;
  public static final String PROTOCOL_NAME = "ByteArraySet";
  protected static final OZLog logcat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".dm.intermediate.IByteArrayDataSet");
  protected static final OZLog forceDebug = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".dm.intermediate" +
      OZThreadLocal.FORCEDEBUG + "IByteArrayDataSet");

  protected OZLog cat = null;

  public IByteArrayDataSet() {
    super();

    if (!StringUtil2.isEmpty(OZThreadLocal.get())) {
      forceDebug.setPriority("FORCEDEBUG");
      cat = forceDebug;
    }
    else {
      cat = logcat;
    }
  }

  @Override
  public int GetDataSetType() {
    return 1;
  }

  @Override
  public String GetProtocolName() {
    return PROTOCOL_NAME;
  }

  @Override
  public Object fillData(Object value, String colName, int colType, boolean convert) throws SQLException, IOException {
    return fillDataRealTime(oStream, value, colName, colType, convert);
  }

  @Override
  public Object fillDataRealTime(DMOutputStream os, Object value, String colName, int colType,
		  boolean convert) throws SQLException, IOException {
    long datetime = 0;
    // keeps the value as it was before the security conversion
    Object retVal = value;
    // apply the user security data field conversion
    if (securityEnabled && convert) {
      value = ReflectionHelper.invoke(securityDataField, 
	      new Object[] {cat, (ozHttpServletRequest==null?null:ozHttpServletRequest.getHttpServletRequest()), ozconn, value, colName, colType}, "convert");
    }

    switch (colType) {
      case Types.BIGINT:
      {
        if (value == null) {
          os.writeBoolean(true);
          retVal = null;
        } else {
          long longValue = Long.parseLong(value.toString());
          os.writeBoolean(false);
          os.writeLong(longValue);
          retVal = new Long(longValue);
        }
        break;
      }
      case Types.BINARY:
      case Types.LONGVARBINARY:
      case Types.VARBINARY:
      case Types.BLOB:
      {
        if (value == null) {
          os.writeInt(0);
          retVal = null;
        } else {
          String cv = value.toString();
          DumpStream(os, -1L, new java.io.ByteArrayInputStream(cv.getBytes("UTF8")));
          retVal = null;
        }
        break;
      }
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.LONGVARCHAR:
      {
        String cv = (value==null)?null:value.toString();
        // preprocess for null
        if (cv == null) {
          os.writeBoolean(true);
          retVal = null;
          break;
        }
        cv = encode(cv);

        os.writeBoolean(false);
        os.writeUTF2(cv);
        retVal = cv;
        break;
      }
      case Types.CLOB:
        if (value == null) {
          os.writeBoolean(true);
          retVal = null;
        } else {
          String cv = value.toString();
          DumpReader(os, cv.length(), new java.io.CharArrayReader(cv.toCharArray()));
          retVal = null;
        }
        break;
      case Types.DATE:
        if (value==null) {
          os.writeLong(Long.MIN_VALUE);
          retVal = null;
          break;
        }
        if (value instanceof Date) {
          datetime = ((Date)value).getTime();
          value = new java.sql.Date(datetime);
        } else {  // parse the value as a date string
          try {
            value = new java.sql.Date(Date.parse(value.toString()));
            if (value==null) {
              value = retVal;
            } else {
              datetime = ((Date)value).getTime();
            }
          } catch (Exception e) {
            cat.debug("can't convert '" + value.toString() + "' to Timestamp", e);
          }
        }
        os.writeLong(datetime);
        retVal = value.toString();
        break;
      case Types.BIT:
      {
        boolean boolValue = false;
        if (value != null && value.toString().equals("true")) {
          boolValue = true;
        }
        os.writeBoolean(boolValue);
        retVal = new Boolean(boolValue);
        break;
      }
      case Types.TINYINT:
      case Types.SMALLINT:
      {
        int intValue = 0;
        if (value == null) {
          os.writeInt(Integer.MIN_VALUE);
          retVal = null;
          break;
        }
        try {
          intValue = Integer.parseInt(value.toString());
        } catch (Exception ex) {
          // unparsable values are written as 0
        }
        os.writeInt(intValue);
        retVal = new Integer(intValue);
        break;
      }
      case Types.INTEGER:
      {
        int intValue = 0;
        if (value == null) {
          os.writeBoolean(true);
          retVal = null;
          break;
        }
        try {
          intValue = Integer.parseInt(value.toString());
        } catch (Exception ex) {
          // unparsable values are written as 0
        }
        os.writeBoolean(false);
        os.writeInt(intValue);
        retVal = new Integer(intValue);
        break;
      }
      case Types.DECIMAL:
      case Types.NUMERIC:
      {
        if (value == null) {
          os.writeUTF2("");
          retVal = null;
          break;
        }
        String strVal = value.toString().trim();

        strVal=getNumericDecimalValue(strVal);
        os.writeUTF2(strVal);
        retVal = strVal;
        break;
      }
      case Types.REAL:
      {
        if(value == null){
            os.writeBoolean(true);
            retVal = null;
        }else{
            float floatValue = Float.valueOf(value.toString()).floatValue();
            os.writeBoolean(false);
            os.writeFloat(floatValue);
            retVal = new Float(floatValue);
        }
        break;
      }
      case Types.FLOAT:
      case Types.DOUBLE:
      {
        double doubleValue = 0;
        if(value == null)  {
          os.writeBoolean(true);
          retVal = null;
          break;
        }
        try {
          doubleValue = Double.valueOf(value.toString()).doubleValue();
        }catch (Exception ex) {
          // unparsable values are written as 0
        }
        os.writeBoolean(false);
        os.writeDouble(doubleValue);
        retVal = new Double(doubleValue);
        break;
      }
      case Types.TIME:
        if (value==null) {
          os.writeLong(Long.MIN_VALUE);
          retVal = null;
          break;
        }
        if (value instanceof Date) {
          datetime = ((Date)value).getTime();
          value = new java.sql.Time(datetime);
        } else { // parse the value as a date string
          try {
            value = new java.sql.Time(Date.parse(value.toString()));
            if (value==null) {
              value = retVal;
            } else {
              datetime = ((java.sql.Time)value).getTime();
            }
          } catch (Exception e) {
            cat.debug("can't convert '" + value.toString() + "' to Timestamp", e);
          }
        }
        os.writeLong(datetime);
        retVal = value.toString();
        break;
      case Types.TIMESTAMP:
        if (value==null) {
          os.writeLong(Long.MIN_VALUE);
          retVal = null;
          break;
        }
        if (value instanceof Date) {
          datetime = ((Date)value).getTime();
          value = new java.sql.Timestamp(datetime);
        } else {  // parse the value as a date string
          try {
            value = new java.sql.Timestamp(Date.parse(value.toString()));
            if (value==null) {
              value = retVal;
            } else {
              datetime = ((java.sql.Timestamp)value).getTime();
            }
          } catch (Exception e) {
            cat.debug("can't convert '" + value.toString() + "' to Timestamp", e);
          }
        }
        os.writeLong(datetime);
        retVal = value.toString();
        break;
      case Types.NULL:
      case Types.OTHER:
      default:
      {
        String cv = (value==null)?null:value.toString();

        if (cv == null) {
          os.writeBoolean(true);
          retVal = null;
          break;
        }
        cv = encode(cv);

        os.writeBoolean(false);
        os.writeUTF2(cv);
        retVal = cv;
        break;
      }
    }

    return retVal;
  }

  @Override
  public Object fillData(OZResultSet ozrs, String colName, int colType, boolean convert) throws SQLException, IOException {
    return fillDataRealTime(oStream, ozrs, colName, colType, convert);
  }

  @Override
  public Object fillDataRealTime(DMOutputStream os, OZResultSet ozrs, String colName, int colType, boolean convert) throws SQLException, IOException {
    long datetime;
    Object retVal = null;

    switch (colType) {
      case Types.BIGINT:
      {
        long l = ozrs.getLong(colName);
        if (ozrs.wasNull()) {
          os.writeBoolean(true);
          return null;
        }
        if (convert && securityEnabled) {
          try {
            l = ((Long)ReflectionHelper.invoke(securityDataField,
                new Object[] {cat, (ozHttpServletRequest==null?null:ozHttpServletRequest.getHttpServletRequest()),
                ozconn, new Long(l), colName, colType}, "convert")).longValue();
          } catch (Exception e) {
            cat.warn(e.getMessage());
            os.writeBoolean(true);
            return null;
          }
        }
        os.writeBoolean(false);
        os.writeLong(l);
        retVal = new Long(l);
        break;
      }
      case Types.BINARY:
      case Types.LONGVARBINARY:
      case Types.VARBINARY:
      {
        InputStream ris = null;
        DataInputStream checkInput = null;
        ByteArrayOutputStream imageBytes = null;
        short magicNo1 = 0;
        short magicNo2 = 0;
        boolean shorted = false;
        try {
          ris = ozrs.getBinaryStream(colName);

          checkInput = new DataInputStream(ris);
          if (ozrs.wasNull()) {
            DumpStream(os, -1L, null);
            return null;
          }
          if (OZServerSystem.IS_15_AND_OVER) {
                if (!dbImageFormat.equalsIgnoreCase(imageFormat)) {
              shorted = true;
              magicNo1 = checkInput.readShort();
              magicNo2 = checkInput.readShort();
            }
          }
          // BMP or little-endian TIFF images are re-encoded in the configured image format
          if (magicNo1 == 0x424d || (magicNo1 == 0x4949 && magicNo2 == 0x2a00)) {
            try {
              imageBytes = new ByteArrayOutputStream();
              DataOutputStream dataOut = new DataOutputStream(imageBytes);
              dataOut.writeShort(magicNo1);
              dataOut.writeShort(magicNo2);
              dataOut.flush();
              StreamUtil.copy(checkInput, dataOut);
              dataOut.flush();
              checkInput.close();
              ris = new ByteArrayInputStream(imageBytes.toByteArray());
              dataOut.close();
              imageBytes.close();
              Class imageio = Class.forName("javax.imageio.ImageIO");
              BufferedImage asisImage = (BufferedImage)imageio.getDeclaredMethod("read",
                  new Class[] {java.io.InputStream.class}).invoke(imageio, new Object[] {ris});
              BufferedImage tobisImage = null;
              if (magicNo1 == 0x4949 && magicNo2 == 0x2a00) {
                tobisImage = this.convert(asisImage, BufferedImage.TYPE_INT_RGB);
              } else {
                tobisImage = asisImage;
              }

              ByteArrayOutputStream cvos = new ByteArrayOutputStream();
              imageio.getDeclaredMethod("write",
                  new Class[] {java.awt.image.RenderedImage.class, java.lang.String.class, java.io.OutputStream.class})
                  .invoke(imageio, new Object[] {tobisImage, imageFormat, cvos});
              DumpStream(os, -1L, new ByteArrayInputStream(cvos.toByteArray()));

              return null;
            } catch (Throwable t) {
              cat.warn(t.getMessage());
              DumpStream(os, -1L, ozrs.getBinaryStream(colName));
              return null;
            }
          }

            if (convert && securityEnabled) {
              ByteArrayOutputStream buffer = new ByteArrayOutputStream();
              DataOutputStream dataOut = new DataOutputStream(buffer);
              if (shorted) {
                dataOut.writeShort(magicNo1);
                dataOut.writeShort(magicNo2);
                dataOut.flush();
                StreamUtil.copy(checkInput, dataOut);
                dataOut.flush();
                checkInput.close();
              } else {
                StreamUtil.copy(checkInput, dataOut);
              }
              ByteArrayInputStream bais = null;
              try {
                bais = new ByteArrayInputStream(buffer.toByteArray());
                DumpStream(os, 1L, (InputStream)ReflectionHelper.invoke(securityDataField,
                    new Object[] {cat, (ozHttpServletRequest==null?null:ozHttpServletRequest.getHttpServletRequest()),
                    ozconn, bais, colName, colType}, "convert"));
              }
              catch (Exception e) {
                DumpStream(os, -1L, null);
                cat.warn(e.getMessage());
              }
              finally {
                dataOut.close();
                buffer.close();
                StreamUtil.close(bais);
              }
              return null;
            } else {
              if (shorted) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream dataOut = new DataOutputStream(buffer);
                dataOut.writeShort(magicNo1);
                dataOut.writeShort(magicNo2);
                dataOut.flush();
                StreamUtil.copy(checkInput, dataOut);
                dataOut.flush();
                checkInput.close();
                ByteArrayInputStream bais = new ByteArrayInputStream(buffer.toByteArray());
                dataOut.close();
                buffer.close();
                DumpStream(os, 1L, bais);
              } else {
                DumpStream(os, -1L, checkInput);
              }
            }
            try {
              retVal = ozrs.getString(colName);
            } catch (java.lang.Exception e2) {
              retVal = null;
            }
        } catch (Exception e)	{
          DumpStream(os, -1L, null);
          retVal = null;
          cat.debug(e.getMessage(), e);
        }
        break;
      }
      case Types.BLOB:
      {
        try {
          Blob blob = ozrs.getBlob(colName);
          if (blob == null) {
            if (ozrs.wasNull()) {
              os.writeInt(0);
            } else {
              InputStream ris = ozrs.getBinaryStream(colName);
              DumpStream(os, ris.available(), ris);
            }
          } else {
            short magicNo1 = 0;
            short magicNo2 = 0;
            DataInputStream checkInput = new DataInputStream(blob.getBinaryStream());
            boolean shorted = false;
            if (OZServerSystem.IS_15_AND_OVER) {
              if (!dbImageFormat.equalsIgnoreCase(imageFormat)) {
                shorted = true;
                magicNo1 = checkInput.readShort();
                magicNo2 = checkInput.readShort();
              }
            }
            // BMP or little-endian TIFF images are re-encoded in the configured image format
            if (magicNo1 == 0x424d || (magicNo1 == 0x4949 && magicNo2 == 0x2a00)) {
              try {
                ByteArrayOutputStream imageBytes = new ByteArrayOutputStream();
                DataOutputStream dataOut = new DataOutputStream(imageBytes);
                dataOut.writeShort(magicNo1);
                dataOut.writeShort(magicNo2);
                dataOut.flush();
                StreamUtil.copy(checkInput, dataOut);
                dataOut.flush();
                checkInput.close();
                ByteArrayInputStream ris = new ByteArrayInputStream(imageBytes.toByteArray());
                dataOut.close();
                imageBytes.close();
                Class imageio = Class.forName("javax.imageio.ImageIO");
                BufferedImage asisImage = (BufferedImage)imageio.getDeclaredMethod("read",
                    new Class[] {InputStream.class}).invoke(imageio, new Object[] {ris});
                BufferedImage tobisImage = null;
                if (magicNo1 == 0x4949 && magicNo2 == 0x2a00) {
                  tobisImage = this.convert(asisImage, BufferedImage.TYPE_INT_RGB);
                } else {
                  tobisImage = asisImage;
                }

                ByteArrayOutputStream cvos = new ByteArrayOutputStream();
                imageio.getDeclaredMethod("write",
                    new Class[] {RenderedImage.class, String.class, OutputStream.class})
                    .invoke(imageio, new Object[] {tobisImage, imageFormat, cvos});
                DumpStream(os, 1L, new ByteArrayInputStream(cvos.toByteArray()));
                cvos.close();
              } catch (Throwable t) {
                cat.warn(t.getMessage());
                DumpStream(os, (int) blob.length(), blob.getBinaryStream());
              }
            } else if (convert && securityEnabled) {
              ByteArrayOutputStream buffer = new ByteArrayOutputStream();
              DataOutputStream dataOut = new DataOutputStream(buffer);
              if (shorted) {
                dataOut.writeShort(magicNo1);
                dataOut.writeShort(magicNo2);
                dataOut.flush();
                StreamUtil.copy(checkInput, dataOut);
                dataOut.flush();
                checkInput.close();
              } else {
                StreamUtil.copy(checkInput, dataOut);
              }
              ByteArrayInputStream bais = null;
              try {
                bais = new ByteArrayInputStream(buffer.toByteArray());
                DumpStream(os, 1L, (InputStream)ReflectionHelper.invoke(securityDataField,
                    new Object[] {cat, (ozHttpServletRequest==null?null:ozHttpServletRequest.getHttpServletRequest()),
                    ozconn, bais, colName, colType}, "convert"));
              }
              catch (Exception e) {
                os.writeInt(0);
                cat.warn(e.getMessage());
              }
              finally {
                dataOut.close();
                checkInput.close();
                StreamUtil.close(bais);
              }
            } else if (shorted) {
              ByteArrayOutputStream buffer = new ByteArrayOutputStream();
              DataOutputStream dataOut = new DataOutputStream(buffer);
              dataOut.writeShort(magicNo1);
              dataOut.writeShort(magicNo2);
              dataOut.flush();
              StreamUtil.copy(checkInput, dataOut);
              dataOut.flush();
              checkInput.close();
              ByteArrayInputStream bais = new ByteArrayInputStream(buffer.toByteArray());
              dataOut.close();
              buffer.close();
              DumpStream(os, 1L, bais);
            } else {
              DumpStream(os, 1L, checkInput);
            }
          }
        } catch (Exception e) {
          os.writeInt(0);
          cat.debug(e.getMessage(), e);
        }
        retVal = null;
        break;
      }
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.LONGVARCHAR:
      {
      	String cv = null;
        if(getBytes() && !getNeedNotEncode()){
        	byte[] bytes = ozrs.getBytes(colName);
        	if (bytes == null || ozrs.wasNull()){
        	  os.writeBoolean(true);
        	  return null;
        	}
        	cv = encode(bytes);
        }else{
        	cv = ozrs.getString(colName);
        	if (cv == null || ozrs.wasNull()){ 
        	  os.writeBoolean(true);
        	  return null;
        	}
        	cv = encode(cv);
        }
        if (convert && securityEnabled) {
          cv = ReflectionHelper.invoke(securityDataField,
              new Object[] {cat, (ozHttpServletRequest==null?null:ozHttpServletRequest.getHttpServletRequest()),
              ozconn, cv, colName, colType}, "convert").toString();
        }

        retVal = cv;
        os.writeBoolean(false);
        os.writeUTF2(cv);
        break;
      }
      case Types.CLOB:
      {
        try {
          Clob cl = ozrs.getClob(colName);
          if (cl == null) {
            if (ozrs.wasNull()) {
              os.writeBoolean(true);
            } else {
              Reader reader = ozrs.getCharacterStream(colName);
              char[] buf = new char[4096];
              StringBuffer strBuf = new StringBuffer();
              int length = 0;
              while ((length = reader.read(buf))!=-1) {
                strBuf.append(buf, 0, length);
              }
              reader.close();
              DumpReader(strBuf.toString());
            }
          } else {
            if (convert && securityEnabled) {
              ByteArrayOutputStream buffer = new ByteArrayOutputStream();
              DataOutputStream dataOut = new DataOutputStream(buffer);
                StreamUtil.copy(cl.getAsciiStream(), dataOut);
              dataOut.flush();

              ByteArrayInputStream bais = null;
              try {
                bais = new ByteArrayInputStream(buffer.toByteArray());
                DumpStream(os, 1L, (InputStream)ReflectionHelper.invoke(securityDataField,
                    new Object[] {cat, (ozHttpServletRequest==null?null:ozHttpServletRequest.getHttpServletRequest()),
                    ozconn, bais, colName, colType}, "convert"));
              }
              catch (Exception e) {
                os.writeBoolean(true);
                cat.warn(e.getMessage());
              }
              finally {
                dataOut.close();
                StreamUtil.close(bais);
              }
            } else {
              DumpReader(os, cl.length(), cl.getCharacterStream());
            }
          }
        }
        catch (Exception e) {
          os.writeBoolean(true);
          cat.debug(e.getMessage(), e);
        }
        retVal = null;
        break;
      }
      case Types.DATE:
      {
        java.sql.Date jd = ozrs.getDate(colName);
        if ((jd == null || ozrs.wasNull())) {
        				os.writeLong(Long.MIN_VALUE);
          return null;
        }
        datetime = jd.getTime();
        if (convert && securityEnabled) {
          try {
            datetime = ((Long)ReflectionHelper.invoke(securityDataField,
                new Object[] {cat, (ozHttpServletRequest==null?null:ozHttpServletRequest.getHttpServletRequest()),
                ozconn, new Long(datetime), colName, colType}, "convert")).longValue();
          } catch (Exception e) {
            cat.warn(e.getMessage());
            os.writeLong(Long.MIN_VALUE);
            return null;
          }
        }
        if (OZServerSystem.IS_14_AND_OVER) {
          try {
            TimeZone defaultTZ = TimeZone.getDefault();
            int[] offsets = new int[2];

            if (timeZoneOffsetsMethod == null) {
              timeZoneOffsetsMethod = defaultTZ.getClass().getMethod("getOffsets", new Class[] {Long.TYPE, offsets.getClass()});
            }
            timeZoneOffsetsMethod.invoke(defaultTZ, new Object[] {new Long(datetime), offsets});

            datetime += offsets[1];
          } catch (Exception e) {}
        }
        os.writeLong(datetime);
        retVal = jd;
        break;
      }
      case Types.BIT:
      {
        boolean boolValue = ozrs.getBoolean(colName);
        os.writeBoolean(boolValue);
        retVal = new Boolean(boolValue);
        break;
      }
      case Types.TINYINT:
      case Types.SMALLINT:
      {
        int i = ozrs.getInt(colName);  
        if(ozrs.wasNull()){
        	os.writeInt(Integer.MIN_VALUE);
        	return null;
        }
        if (convert && securityEnabled) {
          try {
            i = ((Integer)ReflectionHelper.invoke(securityDataField,
                new Object[] {cat, (ozHttpServletRequest==null?null:ozHttpServletRequest.getHttpServletRequest()),
                ozconn, new Integer(i), colName, colType}, "convert")).intValue();
          } catch (Exception e) {
            cat.warn(e.getMessage());
            os.writeInt(Integer.MIN_VALUE);
            return null;
          }
        }
        os.writeInt(i);
        retVal = new Integer(i);
        break;
      }
      case Types.INTEGER:
      {
        int i = ozrs.getInt(colName);  
        if(ozrs.wasNull()){
        	os.writeBoolean(true);
        	return null;
        }
        if (convert && securityEnabled) {
          try {
            i = ((Integer)ReflectionHelper.invoke(securityDataField,
                new Object[] {cat, (ozHttpServletRequest==null?null:ozHttpServletRequest.getHttpServletRequest()),
                ozconn, new Integer(i), colName, colType}, "convert")).intValue();
          } catch (Exception e) {
            cat.warn(e.getMessage());
            os.writeBoolean(true);
            return null;
          }
        }
        os.writeBoolean(false);
        os.writeInt(i);
        retVal = new Integer(i);
        break;
      }
      case Types.DECIMAL:
      case Types.NUMERIC:
      {
        String strVal = ozrs.getString(colName);
        if (strVal==null || ozrs.wasNull()) {
        		strVal = "";
        		os.writeUTF2(strVal);
          return null;
        }
        if (convert && securityEnabled) {
          try {
            strVal = ReflectionHelper.invoke(securityDataField,
                new Object[] {cat, (ozHttpServletRequest==null?null:ozHttpServletRequest.getHttpServletRequest()),
                ozconn, strVal, colName, colType}, "convert").toString();
          } catch (Exception e) {
            cat.warn(e.getMessage());
            os.writeUTF2("");
            return null;
          }
        }
        strVal = getNumericDecimalValue(strVal.trim());
        os.writeUTF2(strVal);
        retVal = strVal;
        break;
      }
      case Types.REAL:
      {
        float floatValue = ozrs.getFloat(colName);
        if (ozrs.wasNull()) {
      	  os.writeBoolean(true);
          return null;
        } 
        if (convert && securityEnabled) {
          try {
            floatValue = ((Float)ReflectionHelper.invoke(securityDataField,
                new Object[] {cat, (ozHttpServletRequest==null?null:ozHttpServletRequest.getHttpServletRequest()),
                ozconn, new Float(floatValue), colName, colType}, "convert")).floatValue();
          } catch (Exception e) {
            cat.warn(e.getMessage());
            os.writeBoolean(true);
            return null;
          }
        }
        os.writeBoolean(false);
        os.writeFloat(floatValue);
        retVal = new Float(floatValue);
        break;
      }
      case Types.FLOAT:
      case Types.DOUBLE:
      {
        double dou = ozrs.getDouble(colName);
        if (ozrs.wasNull()) {
        		os.writeBoolean(true);
          return null;
        }
        if (convert && securityEnabled) {
          try {
            dou = ((Double)ReflectionHelper.invoke(securityDataField,
                new Object[] {cat, (ozHttpServletRequest==null?null:ozHttpServletRequest.getHttpServletRequest()),
                ozconn, new Double(dou), colName, colType}, "convert")).doubleValue();
          } catch (Exception e) {
            cat.warn(e.getMessage());
            os.writeBoolean(true);
            return null;
          }
        }
        os.writeBoolean(false);
        os.writeDouble(dou);
        retVal = new Double(dou);
        break;
      }
      case Types.TIME:
      {
        java.sql.Time t = ozrs.getTime(colName);
        if (t == null || ozrs.wasNull()) {
        		os.writeLong(Long.MIN_VALUE);
          return null;
        }
        datetime = t.getTime();
        if (convert && securityEnabled) {
          try {
            datetime = ((Long)ReflectionHelper.invoke(securityDataField,
                new Object[] {cat, (ozHttpServletRequest==null?null:ozHttpServletRequest.getHttpServletRequest()),
                ozconn, new Long(datetime), colName, colType}, "convert")).longValue();
          } catch (Exception e) {
            cat.warn(e.getMessage());
            os.writeLong(Long.MIN_VALUE);
            return null;
          }
        }
        if (OZServerSystem.IS_14_AND_OVER) {
          try {
            TimeZone defaultTZ = TimeZone.getDefault();
            int[] offsets = new int[2];

            if (timeZoneOffsetsMethod == null) {
              timeZoneOffsetsMethod = defaultTZ.getClass().getMethod("getOffsets", new Class[] {Long.TYPE, offsets.getClass()});
            }
            timeZoneOffsetsMethod.invoke(defaultTZ, new Object[] {new Long(datetime), offsets});

            datetime += offsets[1];
          } catch (Exception e) {}
        }
        os.writeLong(datetime);
        retVal = t;
        break;
      }
      case Types.TIMESTAMP:
      {
        java.sql.Timestamp ts = ozrs.getTimestamp(colName);
        if (ts == null || ozrs.wasNull()) {
        		os.writeLong(Long.MIN_VALUE);
          return null;
        }
        datetime = ts.getTime();
        if (convert && securityEnabled) {
          try {
            datetime = ((Long)ReflectionHelper.invoke(securityDataField,
                new Object[] {cat, (ozHttpServletRequest==null?null:ozHttpServletRequest.getHttpServletRequest()),
                ozconn, new Long(datetime), colName, colType}, "convert")).longValue();
          } catch (Exception e) {
            cat.warn(e.getMessage());
            os.writeLong(Long.MIN_VALUE);
            return null;
          }
        }
        if (OZServerSystem.IS_14_AND_OVER) {
          try {
            TimeZone defaultTZ = TimeZone.getDefault();
            int[] offsets = new int[2];

            if (timeZoneOffsetsMethod == null) {
              timeZoneOffsetsMethod = defaultTZ.getClass().getMethod("getOffsets", new Class[] {Long.TYPE, offsets.getClass()});
            }
            timeZoneOffsetsMethod.invoke(defaultTZ, new Object[] {new Long(datetime), offsets});

            datetime += offsets[1];
          } catch (Exception e) {}
        }
        if (datetime % 1000 == 0) {
          datetime += ts.getNanos() / 1000000;
        }
        os.writeLong(datetime);
        retVal = ts;
        break;
      }
      case Types.NULL:
      case Types.OTHER:
      default:
      {
      	String cv = null;
        if(getBytes() && !getNeedNotEncode()){
        	byte[] bytes = ozrs.getBytes(colName);
        	if (bytes == null || ozrs.wasNull()){
        	  os.writeBoolean(true);
        	  return null;
        	}
        	cv = encode(bytes);
        }else{
        	cv = ozrs.getString(colName);
        	if (cv == null || ozrs.wasNull()){ 
        	  os.writeBoolean(true);
        	  return null;
        	}
        	cv = encode(cv);
        }
        if (convert && securityEnabled) {
          cv = ReflectionHelper.invoke(securityDataField,
              new Object[] {cat, (ozHttpServletRequest==null?null:ozHttpServletRequest.getHttpServletRequest()),
              ozconn, cv, colName, colType}, "convert").toString();
        }

        retVal = cv;
        os.writeBoolean(false);
        os.writeUTF2(cv);
        break;
      }
    }
    return retVal;
  }

  public BufferedImage convert(BufferedImage src, int bufImgType) {
    int w = src.getWidth();
    int h = src.getHeight();
    BufferedImage img = new BufferedImage(w, h, bufImgType);
    Graphics2D g2d = img.createGraphics();
    g2d.drawImage(src, 0, 0, null);
    g2d.dispose();
    return img;
  }

  private static String dbImageFormat  = "";
  private static String imageFormat  = "";
  private static boolean securityEnabled  = false;
  private static IOZUserSecurityDataField securityDataField = null;
  static {
    try {
      if (ResourceManager.getInstance() != null) {
        dbImageFormat = ResourceManager.getInstance().getDataBindInfoManager().getInputFileFormat();
        imageFormat = ResourceManager.getInstance().getDataBindInfoManager().getOutputFileFormat();
        if (ResourceManager.getInstance().getSecurityPolicyManagerEx().isUserSecurityDataFieldEnabled()) {
          securityEnabled = true;
          securityDataField = ResourceManager.getInstance().getSecurityPolicyManagerEx().getUserSecurityDataField();
        }
      }
    }
    catch (Throwable t) {
      dbImageFormat = null;
      imageFormat = null;
      securityEnabled = false;
      securityDataField = null;
    }
  }

  @Override
  public void fillDataForShadowORG(byte buf[], int offset, int length) throws IOException {
    oStream.write(buf, offset, length);
  }

  @Override
  public String encode2(String value) {
    return encode(value);
  }
}
