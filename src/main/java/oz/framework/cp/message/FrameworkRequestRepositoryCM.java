/*
 * Defines the wire format of repository requests. read decodes the environment, the int type and
 * then a payload chosen by type, and write emits the class name followed by the same fields in the
 * same order. Type 701 carries repository properties, 705 a resource-sync alias with item IDs and
 * comments, 706 and 708 item IDs, and 707 and 709 a CID with a recursive flag. Decoded values stay
 * in fields that the FrameworkRequestRepository subclass reads when it executes the request.
 */
package oz.framework.cp.message;

import com.forcs.log4oz.OZLog;

import java.io.IOException;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.util.SortProperties;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Request message for repository settings, resource synchronisation and
 * file encryption services.
 */
public class FrameworkRequestRepositoryCM extends OZCPRequestAbstract implements OZFrameworkConst {
	
	/**
	 * Used for read and write errors in this class; the subclass also falls back to it when force
	 * debug is off.
	 */
	protected static final OZLog logCat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".FrameworkRequestRepository");

	protected SortProperties prop;
	
	private String resourcesSyncAlias;
	/**
	 * Shared by 705 and by 706 and 708: setResourcesSyncItemIDs and setItemIDs both assign this
	 * same array.
	 */
	private String[] itemIDs;
	private String resourcesSyncComments;
	
	private String cid;
	private boolean isRecursive;

	public FrameworkRequestRepositoryCM() {
		super();
		// The name registered is that of the FrameworkRequestRepository subclass, not of this
		// class.
		setClassName("oz.framework.cp.message.FrameworkRequestRepository");
	}

	public SortProperties getProperty() {
		return prop;
	}

	public void setProperty(SortProperties aProp) {
		prop = aProp;
	}
	
	public void setResourcesSyncAlias( String aResourcesSyncAlias ){
		resourcesSyncAlias = aResourcesSyncAlias;
	}
	
	public String getResourcesSyncAlias(){
		return resourcesSyncAlias;
	}
	
	public void setResourcesSyncItemIDs( String[] aItemIDs ){
		itemIDs = aItemIDs;
	}
	
	public String[] getResourcesSyncItemIDs(){
		return itemIDs;
	}
	
	public void setResourcesSyncComments( String aResourcesSyncComments ){
		resourcesSyncComments = aResourcesSyncComments;
	}
	
	public String getResourcesSyncComments(){
		return resourcesSyncComments;
	}
	
	public void setItemIDs( String[] aItemIDs ){
		itemIDs = aItemIDs;
	}
	
	public String[] getItemIDs(){
		return itemIDs;
	}
	
	public void setCID( String aCID ){
		cid = aCID;
	}
	
	public String getCID(){
		return cid;
	}
	
	public void setIsRecursive( boolean aIsRecursive ){
		isRecursive=aIsRecursive;
	}
	
	public boolean getIsRecursive(){
		return isRecursive;
	}

	public void read(OZDataInputStream dis) throws IOException {
		try {
			env.read(dis);
			setType(dis.readInt());
			int i = 0;
			switch (type) {
			case 701:
				i = dis.readInt();
				prop = new SortProperties();
				// Pairs are put in stream order; a negative count reads no pairs and raises no
				// error.
				for (int j = 0; j < i; ++j) {
					prop.put(dis.readString(), dis.readString());
				}
				serviceParameter.append("RepositoryConfigProperty;");
				serviceParameter.append("Properties::");
				serviceParameter.append(i);

				break;
			case 705:
				setResourcesSyncAlias( dis.readString() );
				int itemIDsSize = dis.readInt();
				// Unlike the 701 count, a negative count here makes readStringArray throw
				// IOException.
				itemIDs = readStringArray( dis, itemIDsSize );
				setResourcesSyncComments( dis.readString() );
				break;
			case 706:
			case 708:				
				int cryptItemIDCount = dis.readInt();
				itemIDs = readStringArray( dis, cryptItemIDCount );
				break;
				
			case 707:
			case 709:
				cid = dis.readString();
				isRecursive = dis.readBoolean();
				break;
				
			default:
				break;
			}

		} catch (IOException e) {
			logCat.error("Error occured during reading Message via network", e);
			throw e;
		}
	}

	/**
	 * Reads exactly count strings in order. A count of 0 yields an empty array, never null, and a
	 * negative count throws before anything is read.
	 */
	private static String[] readStringArray(OZDataInputStream dis, int count) throws IOException {
		if (count < 0) {
			throw new IOException("Invalid item count: " + count);
		}
		Vector items = new Vector();
		for (int idx = 0; idx < count; idx++) {
			items.addElement(dis.readString());
		}
		String[] result = new String[items.size()];
		items.copyInto(result);
		return result;
	}

	public void write(OZDataOutputStream dos) throws IOException {
		try {
			dos.writeString(this.getClassName());
			env.write(dos);
			dos.writeInt(getType());
			int i = 0;
			switch (type) {
			case 701:
				dos.writeInt(prop.size());
				// Keys come in the order of the Vector that propertyNames returns, and a key with
				// no value is written as an empty string.
				Vector vtKeys = prop.propertyNames();
				String key = "";
				for (i = 0; i < vtKeys.size(); i++) {
					key = (String) vtKeys.elementAt(i);
					dos.writeString(key);
					dos.writeString(prop.getProperty(key, ""));
				}
				break;
			case 705:
				dos.writeString( getResourcesSyncAlias() );
				// A null array is sent as count 0, which read turns into an empty array, so null
				// does not survive a round trip; 706 and 708 below behave the same way.
				if( itemIDs == null )
					dos.writeInt( 0 );
				else{
					int itemIDsSize = itemIDs.length;
					dos.writeInt( itemIDsSize );
					for( int idx=0; idx < itemIDsSize; idx++ )
						dos.writeString( itemIDs[idx] );
				}
				dos.writeString( getResourcesSyncComments() );
				break;
			case 706:
			case 708:
				if( itemIDs == null )
					dos.writeInt( 0 );
				else{
					int cryptItemIDCount = itemIDs.length;
					dos.writeInt( cryptItemIDCount );
					for( int idx=0; idx < cryptItemIDCount; idx++ )
						dos.writeString( itemIDs[idx] );
				}
				break;
				
			case 707:	
			case 709:
				dos.writeString(cid);
				dos.writeBoolean(isRecursive);
				break;
				
			default:
				break;
			}
			// Flushes once after the payload, for every type including unknown ones.
			dos.flush();
		} catch (IOException ioe) {
			// Logged here and rethrown unchanged, so callers still receive the original
			// IOException.
			logCat.error("Error occured in writing Message on network", ioe);
			throw ioe;
		}
	}

}
