/*
 * Serializes server configuration for a response message, such as system attributes, property
 * sets, data source, external module and mail settings, each selected by an integer type code.
 * write pulls most payloads directly from the server's singleton managers at send time, while a
 * few types send fields the caller set beforehand. read rebuilds the payload into the attributes,
 * dictionary, externalPropertyNames, externalModule or sortProperties fields. Collections travel
 * as an int count followed by their entries, so both sides must agree on each type's layout.
 */
package oz.framework.cp.message;

import com.forcs.log4oz.OZLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.config.DataSourceManager;
import oz.framework.external.ExternalModuleManager;
import oz.framework.log.OZLogManager;
import oz.framework.mail.OZMailManager;
import oz.framework.sap.ISAPClientInfo;
import oz.server.ResourceManager;
import oz.util.OZAttributeList;
import oz.util.SortProperties;
import oz.util.StreamUtil;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * CPMessage subclass that carries server properties and configuration information.
 * It implements read,write methods to exchange them over the network.
 */
public class FrameworkResponseProperties extends OZCPResponseAbstract implements OZFrameworkConst {
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".FrameworkResponseProperties");
	
	/**
	 * Type code choosing the payload layout in read and write.
	 */
	protected int type;
	/** names of the external module properties */
	private String[] externalPropertyNames;
	/** AttributeList to Store SystemInfo */
	private OZAttributeList attributes;
	/** Properties to Store SystemProperty */
	private Properties properties;
	/** Dictionary to Store name:attributeList or name:string array */
	private Dictionary dictionary;
	/** SortProperties to Store Sorted SystemProperty */
	private SortProperties sortProperties;
	/** Is it external_module */
	private boolean externalModule;
	
	/** Construction */
	public FrameworkResponseProperties() {
		setClassName("oz.framework.cp.message.FrameworkResponseProperties");
	}

	/** get Type */
	public int getType() {
		return type;
	}
	/** set Type */
	public void setType(int type) {
		this.type = type;
	}
	/** get externalPropertyNames */
	public String[] getExternalPropertyNames() {
		return externalPropertyNames;
	}
	/** set externalPropertyNames */
	public void setExternalPropertyNames(String[] externalPropertyNames) {
		this.externalPropertyNames = externalPropertyNames;
	}
	/** get attributes */
	public OZAttributeList getAttributes() {
		return attributes;
	}
	/** set attributes */
	public void setAttributes(OZAttributeList attributes) {
		this.attributes = attributes;
	}
	/** get properties */
	public Properties getProperties() {
		return properties;
	}
	/** set properties */
	public void setProperties(Properties properties) {
		this.properties = properties;
	}
	/** get dictionary */
	public Dictionary getDictionary() {
		return dictionary;
	}
	/** set dictionary */
	public void setDictionary(Dictionary dictionary) {
		this.dictionary = dictionary;
	}
	/** get sortProperties */
	public SortProperties getSortProperties() {
		return sortProperties;
	}
	/** set sortProperties */
	public void setSortProperties(SortProperties sortProperties) {
		this.sortProperties = sortProperties;
	}	
	/** set isExteral_module */
	public void setIsExteral_module(boolean _isExternal_module) {
		externalModule=_isExternal_module;
	}
	
	public void read(OZDataInputStream oisIn) throws IOException {
		try {
			env.read(oisIn);
			setType(oisIn.readInt());
			// Types without a case, such as 1541 and 1701 which write does send, leave every field
			// untouched on read.
			switch (type) {
				// 1501 and 1521 are both parsed as one OZAttributeList.
				case 1501:
				case 1521			:
					attributes = new OZAttributeList();
					attributes.read(oisIn);
					break;
				case 1511	:
					dictionary = new Hashtable();
					int len = oisIn.readInt();
					for(int i=0;i<len;i++){
						String fileName = oisIn.readString();
						String vendorString = oisIn.readString();
						OZAttributeList aList = new OZAttributeList();
						aList.read(oisIn);
						// The vendor string sent beside each entry is folded into its attribute
						// list under the key VENDOR, so callers find it with the other attributes.
						aList.put("VENDOR" , vendorString);
						dictionary.put( fileName , aList );
					}
					break;
				case 1512:
				case 1542:
					dictionary = new Hashtable();
					// Example: a dictionary {a: [x, y]} arrives as count 1, then a, then count 2,
					// x, y.
					len = oisIn.readInt();
					for(int i=0;i<len;i++){
						String key = oisIn.readString();
						String[] keySet = readStringArray(oisIn);
						dictionary.put(key, keySet);
					}
					break;
				case 1531:
				case 1601:
				case 1910:
					dictionary = new Hashtable();
					len = oisIn.readInt();
					for(int j=0; j<len; j++){
						String key = oisIn.readString();
						OZAttributeList aList = new OZAttributeList();
						aList.read( oisIn );
						dictionary.put(key, aList);
					}
					break;
				case 1535			:
					externalPropertyNames = readStringArray(oisIn);
					break;
				case 1536			:
					externalModule=oisIn.readBoolean();
					break;
				case 1517:
					sortProperties = StreamUtil.readSortProperties(oisIn);
					break;
			}
		} catch (IOException ie) {
			cat.error("Error occured during reading Message via network", ie);
			throw ie;
		}
	}

	public void write(OZDataOutputStream oosOut) throws IOException {
		
		// Fetched before the switch on every write, though only 1531 uses it.
		ExternalModuleManager em = ResourceManager.getInstance().getExternalModuleManager();
		// This local shadows the field, so 1535 sends the module's required keys and ignores any
		// names set through the setter.
		String[] externalPropertyNames = null;
		OZAttributeList[] alists = null;
		
		try {
			oosOut.writeString( getClassName() );
			env.write(oosOut);
			oosOut.writeInt(getType());
			
			switch (type) {
				case 1501					:
					// attributes must be set by the caller before sending 1501.
					attributes.write(oosOut);
					break;
				case 1511	:
					{
						DataSourceManager dbcpm = DataSourceManager.getInstance();
						// Each namespace is sent with its vendor and attributes, the triple that
						// read folds into one list per name for 1511.
						String[] adapterNames = dbcpm.getNamespaces();
						oosOut.writeInt(adapterNames.length);
						for( int i=0; i < adapterNames.length ; i++){
							oosOut.writeString(adapterNames[i]);
							oosOut.writeString( dbcpm.getVendor( adapterNames[i] ));
							dbcpm.getAttributes(adapterNames[i]).write(oosOut);
						}
					}
					break;
				case 1512				:
					// The count comes from size() and the loop writes each key once; Hashtable
					// order is unspecified, but read rebuilds a Hashtable, so order does not
					// matter.
					oosOut.writeInt(dictionary.size());
					{
						Enumeration e = dictionary.keys();
						while(e.hasMoreElements()){
							String key = (String)e.nextElement();
							oosOut.writeString(key);
							String[] keySet = (String[])dictionary.get(key);
							oosOut.writeInt(keySet.length);
							for(int i=0;i<keySet.length;i++){
								oosOut.writeString(keySet[i]);
							}
						}
					}
					break;
				case 1517			:
					StreamUtil.writeSortProperties( oosOut, sortProperties );
					break;
				case 1521				:
					// Sent as a count followed by name and value string pairs.
					oosOut.writeInt(properties.size());
					{
						Enumeration e = properties.propertyNames();
						while(e.hasMoreElements()){
							String key = (String)e.nextElement();
							oosOut.writeString(key);
							oosOut.writeString( properties.getProperty(key));
						}
					}
					break;
				case 1531				:
					alists = em.getAttributeLists();
					oosOut.writeInt( alists.length );
					for(int i=0; i<alists.length; i++){
						oosOut.writeString( alists[i].getNamespace() );
						alists[i].write( oosOut );
					}
					break;	
				case 1535				:
					externalPropertyNames = ExternalModuleManager.requiredKeys;
					oosOut.writeInt( externalPropertyNames.length );
					for( int i = 0; i < externalPropertyNames.length; i++ ){
						oosOut.writeString( externalPropertyNames[i] );
					}
					break;
				case 1536								:
					oosOut.writeBoolean(externalModule);
					break;
				case 1541		:
					oosOut.writeInt(dictionary.size());					
					{
						Enumeration e = dictionary.keys();
						while( e.hasMoreElements() ){
							String key = (String)e.nextElement();
							oosOut.writeString(key);
							// Each value must be an ISAPClientInfo, which writes its own fields
							// right after its key.
							ISAPClientInfo sapClientInfo = (ISAPClientInfo)dictionary.get(key);							
							sapClientInfo.write(oosOut);
						}
					}
					break;
				case 1542				:
					oosOut.writeInt(dictionary.size());					
					{
						Enumeration e = dictionary.keys();
						while( e.hasMoreElements() ){
							String key = (String)e.nextElement();
							oosOut.writeString(key);
							String[] webservicesManagerInfo = (String[])dictionary.get(key);
							int length = webservicesManagerInfo.length;
							oosOut.writeInt(length);
							for(int i=0;i<length;i++){
								oosOut.writeString(webservicesManagerInfo[i]);
							}
						}
					}
					break;
				case 1601				:
					ResourceManager.getInstance().getOZMailManager();
					// Each mail property list is sent under its namespace, matching read's
					// key-plus-attribute-list layout for 1601.
					OZAttributeList[] mailProps = OZMailManager.getInstance().getProperties();
					oosOut.writeInt(mailProps.length);
					for( int i=0;i<mailProps.length;i++){
						oosOut.writeString( mailProps[i].getNamespace() );
						mailProps[i].write( oosOut );
					}
					break;
				case 1701				:
					// The manager writes its entries straight onto the stream in its own layout.
					ResourceManager.getInstance().getUDRManager().writeEntries( oosOut );
					
					break;
				case 1910				:
					// The viewer configuration is split into one attribute list per namespace,
					// each sent as key then list, as read expects for 1910.
					OZAttributeList configs[] = ResourceManager.getInstance().getSVGViewerManager().getManagerConfig().split();
					oosOut.writeInt( configs.length );
					for( int j=0; j<configs.length; j++){
						oosOut.writeString( configs[j].getNamespace() );
						configs[j].write( oosOut );
					}
					break;
			}
			// One flush after the switch covers every type, including unknown codes that send only
			// the header.
			oosOut.flush();
		} catch (IOException ie) {
			cat.error("Error occured in writing Message on network", ie);
			throw ie;
		}
	}

	private static String[] readStringArray( OZDataInputStream oisIn ) throws IOException {
		int length = oisIn.readInt();
		// A negative count is rejected before any string is read; zero yields an empty array.
		if( length < 0 ){
			throw new IOException( "Invalid length: " + length );
		}
		ArrayList array = new ArrayList();
		for( int i = 0; i < length; i++ ){
			array.add( oisIn.readString() );
		}
		return (String[])array.toArray( new String[ array.size() ] );
	}
		
}
