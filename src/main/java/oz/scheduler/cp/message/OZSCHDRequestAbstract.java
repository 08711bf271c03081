/*
 * Base for scheduler request messages carried over an OZ data stream. It holds the common header
 * fields and gives subclasses helpers to use inside their own read and write overrides. read
 * consumes the version and then the class name. readMe wraps read and turns any IOException into a
 * SchedulerException. Other helpers handle property maps, length-prefixed character arrays and
 * readable labels for type codes.
 */
package oz.scheduler.cp.message;

import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.scheduler.SchedulerException;
import oz.scheduler.cp.IMessageConst;
import oz.util.SortProperties;

public abstract class OZSCHDRequestAbstract {


	private String id = "";
	private String password = "";
	private String className = "";
	private int	version = 0;


	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}

	public String getClassName() {
		return className;
	}
	public void setClassName(String className) {
		this.className = className;
	}

	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	

	/**
	 * Subclasses call this first from their own read, so the header is consumed before their
	 * payload; the order, version then class name, must match what the sender wrote.
	 */
	public void read(OZDataInputStream is) throws IOException  {

		setVersion(is.readInt());
		setClassName(is.readString());
	}

	public void readMe(OZDataInputStream is) throws SchedulerException  {
		try
		{
			read(is);
		} catch (IOException ioex) {
			throw new SchedulerException(20701000, ioex.getMessage());
		} 		
	}
	

	public void write(OZDataOutputStream os) throws IOException  {

		os.writeInt(getVersion());
		os.writeString(getClassName());

		os.writeInt(getVersion());
		os.writeString(getClassName());
	}

    abstract public void fetchMessage(OZDataOutputStream os) throws SchedulerException, IOException;


	/**
	 * Scans every int field declared on IMessageConst and returns the first whose value equals
	 * type, as "type : FIELDNAME"; with no match, or if reflection throws, only the number comes
	 * back, so 999 gives "999".
	 */
	public static String getTypeName(int type)
	{
		java.lang.reflect.Field[] fields = oz.scheduler.cp.IMessageConst.class.getDeclaredFields();
		try {
			for( int i = 0; i < fields.length; i++ ) {
				if(fields[i].getType().getName().equalsIgnoreCase("int")){
					// getInt is given the class object, which is ignored because interface
					// constants are static.
					if((fields[i].getInt(oz.scheduler.cp.IMessageConst.class)==type)){
						return type+" : "+fields[i].getName();
					}
				}
			}
		}catch(Exception e) {
		}
		return type+"";
	}
	
	/**
	 * Writes the entry count, then each key and value as strings in the order propertyNames gives
	 * them; readProperties reads this same layout back, and a key with no value is sent as an
	 * empty string.
	 */
	public void writeProperties(OZDataOutputStream os, SortProperties pro) throws IOException
	{

    	Vector pVec = pro.propertyNames();
    	Vector pValVec = new Vector();
    	
    	String	key = "";
    	String val = "";
		os.writeInt(pro.size());
    	for(int i = 0; i < pVec.size(); i++)
    	{
       		key = (String)pVec.elementAt(i);
       		val = pro.getProperty(key, "");
           	os.writeString(key);
           	os.writeString(val);
    	}
	}

	public SortProperties readProperties(OZDataInputStream is) throws IOException
	{
		// A count of zero returns an empty SortProperties without reading any strings.
		int arrySize = is.readInt();
		SortProperties pro = new SortProperties();

    	String	key = "";
    	String val = "";
    	for(int i = 0; i < arrySize; i++)
    	{
       		key = is.readString();
       		val = is.readString();
           	pro.setProperty(key, val);
    	}
    	return pro;
	}

	
    /**
     * Sets no field: it reads an int length and then that many two-byte big-endian characters, so
     * the bytes 0x00 0x41 become 'A'.
     */
    public String setFileName(OZDataInputStream is)  throws IOException {
      	int length = is.readInt();
      	char[] charr = new char[length];
      	int ch1, ch2;
      	for(int i = 0; i < length; i++){
           ch1 = is.read();
 	           ch2 = is.read();
           // read returns -1 at end of stream, so a negative OR of the two bytes means the data
           // ran out before length characters arrived.
           if ((ch1 | ch2) < 0)
       	    	throw new EOFException();
          	charr[i] = (char) ((ch1 << 8) + (ch2 << 0));
       	}
         return new String(charr, 0, length);
    }
}
