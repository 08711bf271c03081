/*
 * Holds data source definitions read from a properties file, keyed by namespace, each as an
 * OZAttributeList. The constructor resolves the path, runs load() and only then publishes itself
 * as the instance that getInstance() returns. load() copies every property into one flat list and
 * calls split() on it, storing each resulting list under its getNamespace() in sources. The add,
 * modify and remove methods change that map first and then call save(), which rewrites the whole
 * file from the map. getDataSource() checks the vendor and hands out a copy in which '#' is
 * replaced.
 */
package oz.framework.config;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import oz.Helper;
import oz.framework.log.OZLogManager;
import oz.server.ManagerException;
import oz.server.OZServer;
import oz.util.OZAttributeList;
import oz.util.SortProperties;
import oz.util.StreamUtil;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

public class DataSourceManager {

	protected static OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".DataSourceManager");
	
	/**
	 * Assigned only at the end of the constructor, after load() returns, so getInstance() gives
	 * null until one constructor has finished; a later constructor replaces it.
	 */
	private static DataSourceManager instance; // SingleTon

	public static boolean enabled;
	private String configFile;
	
	/**
	 * Maps namespace to its OZAttributeList; rebuilt from scratch on every load().
	 */
	private HashMap sources;

	/**
	 * True when the file exists but could not be read; save() then refuses to write, so an
	 * unreadable file is never truncated and replaced by an empty or partial set.
	 */
	private boolean loadFailed;
	
	/**
	 * Both tables map a source type name to an array of key names.
	 */
	public static final Dictionary requiredKeys = new Hashtable();
	public static final Dictionary allowedKeys = new Hashtable();	
	
	static {
		requiredKeys.put("XML", new String[]{"XMLURL","SAMPLEXMLURL","SCHEMAPATH","FILENAMETOLOG","XMLPARSER"});
		requiredKeys.put("SOAP", new String[]{"WSDLURL","ENDPOINT","ID","PASSWORD"});

		requiredKeys.put("FILE", new String[]{"FILENAME","DESIGNTIMEFILENAME","DATASETNODENAME","RECORDNODENAME","STARTINDEX","CHECKERROR","CHARACTERSET","HASFIELDTYPE","FIELDDELIMETER","LINEDELIMITER","NULLMARK","HASDOUBLEQUOTES"});
		requiredKeys.put("HTTP", new String[]{"URL","DOPOST","URLENCODE","FILENAMETOLOG","DESIGNTIMEFILENAME","DATASETNODENAME","RECORDNODENAME","STARTINDEX","CHECKERROR","CHARACTERSET","HASFIELDTYPE","FIELDDELIMETER","LINEDELIMITER","NULLMARK","HASDOUBLEQUOTES"});
	
		
		allowedKeys.put("XML", new String[]{"XMLURL","SAMPLEXMLURL","SCHEMAPATH","FILENAMETOLOG","XMLPARSER","DOPOST","URLENCODE","active"});
		allowedKeys.put("SOAP", new String[]{"WSDLURL","ENDPOINT","ID","PASSWORD","active"});
		allowedKeys.put("FILE-CSV", new String[]{"FILENAME","DESIGNTIMEFILENAME","STARTINDEX","CHECKERROR","CHARACTERSET","HASFIELDTYPE","FIELDDELIMETER","LINEDELIMITER","NULLMARK","ERRORRETRYCOUNT","HASDOUBLEQUOTES","active"});
		allowedKeys.put("FILE-XML", new String[]{"FILENAME","DESIGNTIMEFILENAME","DATASETNODENAME","RECORDNODENAME","STARTINDEX","active"});
		allowedKeys.put("HTTP-CSV", new String[]{"URL","DOPOST","URLENCODE","FILENAMETOLOG","DESIGNTIMEFILENAME","STARTINDEX","CHECKERROR","CHARACTERSET","HASFIELDTYPE","FIELDDELIMETER","LINEDELIMITER","NULLMARK","ERRORRETRYCOUNT","HASDOUBLEQUOTES","active"});
		allowedKeys.put("HTTP-XML", new String[]{"URL","DOPOST","URLENCODE","FILENAMETOLOG","DESIGNTIMEFILENAME","DATASETNODENAME","RECORDNODENAME","STARTINDEX","ERRORRETRYCOUNT","active"});
	}
	
	/**
	 * Returns the loaded instance, or null if none was created yet.
	 */
	public static DataSourceManager getInstance () {
		// Does not create an instance on demand; callers must construct one first.
		if ( instance != null ) return instance;
		else {
			cat.error("[OZ Internal Error] Not instantiate yet");
			return null;
		}
	}
	
	
	/**
	 * 
	 * @throws ManagerException
	 */
	public DataSourceManager ( String configFile ) throws ManagerException {
		// The path is passed through resolvePath only in bare stand-alone mode; otherwise it is
		// used exactly as given.
		if ( OZServer.isBareStandAlone ) {
			this.configFile = oz.util.StringUtil2.resolvePath(configFile); 
		} else {
			this.configFile = configFile;
		}

		load();

		instance = this;
	}


	/**
	 * Loads the data source properties from the configuration file.
	 *
	 * @throws ManagerException
	 */
	public void load () throws ManagerException {
		// Any reload discards everything in memory, including entries added since the last load;
		// saved entries come back from the file.
		sources = new HashMap();
		loadFailed = false;

		FileInputStream fis = null;
		SortProperties props = new SortProperties();
		cat.info("Loading data source properties from "+configFile);

		try {
			fis = new FileInputStream(configFile);
			props.load(fis);
		} catch ( FileNotFoundException ffe ) {
			//데이터소스에 실제로 아무런 존재도 하지 않아도 된다.
			cat.info("Data source file is not found. Loading process is excluded. ");
			// A missing file is not an error and leaves loadFailed false, so a later save() can
			// create the file; if the file exists but cannot be opened, for example because it is
			// a directory, saving is blocked.
			loadFailed = new File(configFile).exists();
			return;
		} catch ( IOException ioe ) {
			cat.info("Error during reading data source properties. ", ioe);
			loadFailed = true;
			return;
		} finally {
			// Runs on both early returns above as well, so the stream is closed in every case.
			StreamUtil.closeQuietly(fis);
		}

		// make source ( store )
		OZAttributeList source = new OZAttributeList();
		Vector sourceNames = props.propertyNames();

		String sourceName;
		for ( Iterator iter = sourceNames.iterator(); iter.hasNext(); ) {
			sourceName = (String)iter.next();
			source.put(sourceName, props.getProperty(sourceName));
		}

		// A null or empty result leaves sources as an empty map.
		OZAttributeList[] dataSources = source.split();
		if ( null == dataSources || 0 == dataSources.length ) return;

		OZAttributeList dataSource;
		for ( int z = 0, n = dataSources.length; z < n; z++ ) {

			dataSource = dataSources[z];

			// If two lists report the same namespace, the later one replaces the earlier.
			sources.put(dataSource.getNamespace(), dataSource);

			// Attribute logging is skipped in bare stand-alone mode.
			if ( !OZServer.isBareStandAlone ) {
				logAttributes(dataSource);
			}
		}
	}

	/**
	 * 
	 * @param dataSource
	 */
	private void  logAttributes (OZAttributeList dataSource) {
		StringBuffer sb = new StringBuffer();
		sb.append("Name:").append(dataSource.getNamespace());
		int l = dataSource.getLength();
		for ( int a = 0; a < l; a++ ) {
			sb.append("[").append(dataSource.getKey(a));
			// Only the value of a key named PASSWORD, in any case, is masked; every other value is
			// logged as is.
			if ( "PASSWORD".equalsIgnoreCase(dataSource.getKey(a)) ) {
				sb.append("=").append("****").append("]");
			} else {
				sb.append("=").append(dataSource.getValue(a)).append("]");
			}
		}
		cat.info(sb.toString());
	}


	/**
	 * Returns a copy of the data source attributes in which '#' is replaced by
	 * the first character of the gateway node name.
	 *
	 * @param namespace
	 * @param vendorName
	 * @param gatewayNodeName
	 * @throws DataSourceException
	 */
	public OZAttributeList getDataSource (String namespace, String vendorName, String gatewayNodeName ) throws DataSourceException {
		cat.debug("Request data source for "+namespace+", vendor : "+vendorName );

		// The vendor is checked before the namespace lookup, so an empty vendor fails with
		// 24001001 even for an unknown namespace.
		if ( StringUtil2.isEmpty(vendorName) ) {
			throw new DataSourceException(24001001,"Invalid vendor name. ");
		}

		//namespace 검색
		if ( null == sources || !sources.containsKey(namespace) ) {
			throw new DataSourceException(24001000,"There is no data source information for "+namespace);
		}


		OZAttributeList configuredSource = (OZAttributeList)sources.get(namespace);
		String configuredVendor = configuredSource.get("VENDOR");
		String inputVendor = vendorName;

		//vendor 검색
		if ( !inputVendor.equalsIgnoreCase(configuredVendor) ) {
			throw new DataSourceException(24001001,"Vendor name does not match. In configuration : "+configuredVendor+", requested vendor : "+inputVendor);
		}

		char gatewayNode = '#';
		// gatewayNodeName must be non-null and non-empty. For "Beta", a value "C:/data/#/in.csv"
		// becomes "C:/data/B/in.csv"; every '#' in every value is replaced.
		char replacement = gatewayNodeName.charAt(0);

		// A new list is built so the stored configuration keeps its '#' placeholders for later
		// requests.
		OZAttributeList source2 = new OZAttributeList();

		String key;
		String value;
		for ( int a = 0, n = configuredSource.getLength(); a < n; a++ ) {
			key = configuredSource.getKey(a);
			value = configuredSource.getValue(a).replace(gatewayNode, replacement);
			source2.put(key, value);
		}

		cat.debug("Success to resolve data source information; "+ namespace);
		logAttributes(source2);

		return source2;
	}


	/**
	 *
	 * @param namespace
	 * @param vendor
	 * @param attrs
	 * @throws DataSourceException
	 */
	public void addDataSource (String namespace, String vendor, OZAttributeList attrs ) throws DataSourceException {
		cat.debug("Trying to add data source property; "+namespace);
		// The caller's list itself is stored, with VENDOR put into it; later changes to that list
		// reach the map.
		if ( sources.containsKey(namespace) ) {
			throw new DataSourceException(24001002,"Specified data source is already existing; "+namespace);
		}
		attrs.put("VENDOR", vendor);
		sources.put(namespace, attrs);
		// The map is changed before save(); if save() throws, the in-memory change stays in place.
		save();

		cat.info("Success to add data source property; "+ namespace);
	}


	/**
	 *
	 * @param currentNameSpace
	 * @param newNameSpace
	 * @param vendor
	 * @param attrs
	 * @throws DataSourceException
	 */
	public void modifyDataSource (String currentNameSpace, String newNameSpace, String vendor, OZAttributeList attrs ) throws DataSourceException {
		cat.debug("Trying to modify data source property; "+currentNameSpace);

		if ( !sources.containsKey(currentNameSpace) ) {
			throw new DataSourceException(24001003,"Specified data source does not exist; "+currentNameSpace);
		}

		// Keeping the same name is allowed, which turns the call into an in-place update.
		if ( !currentNameSpace.equals(newNameSpace) ) {
			if ( sources.containsKey(newNameSpace) ) {
				throw new DataSourceException(24001002,"Specified data source is already existing; "+newNameSpace);
			}
		}

		// Removing before putting lets a rename, or an update under the same name, leave exactly
		// one entry.
		sources.remove(currentNameSpace);
		attrs.put("VENDOR", vendor);
		sources.put(newNameSpace, attrs);

		save();

		cat.info("Success to modify data source property; "+currentNameSpace+" -> "+newNameSpace);
	}

	/**
	 *
	 * @param namespace
	 * @throws DataSourceException
	 */
	public void removeDataSource (String namespace ) throws DataSourceException {

		if ( !sources.containsKey(namespace) ) {
			throw new DataSourceException(24001003,"Specified data source does not exist; "+namespace);
		}

		sources.remove(namespace);
		save();

		cat.info("Success to remove data source property; "+namespace);
	}


	/**
	 * Writes all data sources back to the configuration file.
	 *
	 * @throws DataSourceException
	 */
	private void save () throws DataSourceException {
		if ( loadFailed ) {
			String msg = "Data source configuration could not be read; it is not overwritten. ";
			cat.error(Helper.msg(24001004, msg));
			throw new DataSourceException(24001004, msg);
		}
		FileOutputStream fos = null;
		PrintWriter outfile = null;

		try {
			cat.info("Start save properties...");

			// The false argument truncates the file, so the output holds only what the map
			// currently contains.
			fos = new FileOutputStream(configFile, false);
			// OutputStreamWriter uses the platform default charset. PrintWriter does not throw
			// IOException on writes, so only a failure to open the file reaches the catch below.
			outfile = new PrintWriter(new OutputStreamWriter(fos));

			outfile.println("###");
			outfile.println("###    DataSource Properties");
			outfile.println("###    Last Modified : "+ new Date());
			outfile.println("###");
			outfile.println();

			// Order follows the HashMap key set, which need not match the order of the loaded
			// file.
			String[] namespaces = getNamespaces();
			OZAttributeList attrs;
			for ( int k = 0; k < namespaces.length; k++ ) {
				outfile.println("# ----------------------------------------------------");
				outfile.println("# configuraion of "+getVendor(namespaces[k])+" Store");
				outfile.println("# ----------------------------------------------------");

				attrs = getAttributes(namespaces[k]);

				outfile.println("#");
				outfile.println("# " + namespaces[k]);
				outfile.println("#");

				for ( int i=0; i < attrs.getLength(); i++ ) {
					// Each line has the form namespace.key=value, the layout load() reads back;
					// only values are escaped, keys are written as they are.
					outfile.println(namespaces[k]+'.'+attrs.getKey(i)+'='+escapeValue(attrs.getValue(i)));
				}

				outfile.println();
			}

			outfile.println("###    End.");

			outfile.flush();

			cat.info("End save properties.");

		} catch ( FileNotFoundException e ) {
			String msg = "Fail to save data source configuration to file. ";
			cat.error(Helper.msg(24001004, msg), e);
			throw new DataSourceException(24001004, msg);

		} finally {
			try {
				// The writer was flushed above; any exception from closing either stream is
				// ignored.
				if ( fos != null ) {
					fos.close();
				}
			} catch ( Exception e ) {
			}

			try {
				if ( outfile != null ) {
					outfile.close();
				}
			} catch ( Exception e ) {
			}
		}
	}

	/**
	 * Escapes backslash, newline, carriage return, tab and a leading space so that
	 * Properties-style loading reads the same value back. For example, " a\b" is written as "\
	 * a\\b"; a space after the first character is left alone.
	 */
	private static String escapeValue (String value) {
		// A null value goes back to the caller, and the string concatenation in save() writes it
		// as the text "null".
		if ( value == null ) return value;
		StringBuffer sb = new StringBuffer();
		for ( int i = 0; i < value.length(); i++ ) {
			char c = value.charAt(i);
			if ( c == '\\' ) sb.append("\\\\");
			else if ( c == '\n' ) sb.append("\\n");
			else if ( c == '\r' ) sb.append("\\r");
			else if ( c == '\t' ) sb.append("\\t");
			else if ( c == ' ' && i == 0 ) sb.append("\\ ");
			else sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Returns the names of all data sources.
	 */
	public String[] getNamespaces () {
		Set resourceset = sources.keySet();
		return (String[])resourceset.toArray(new String[0]);
	}

	/**
	 * Returns the vendor of the data source, or an empty string if it is unknown.
	 *
	 * @param namespace
	 */
	public String getVendor (  String namespace ) {
		// An unknown namespace gives ""; a known one without a VENDOR entry gives whatever get
		// returns for a missing key.
		if ( sources.containsKey(namespace) ) {
			return ((OZAttributeList)sources.get(namespace)).get("VENDOR");
		} else {
			return "";
		}
	}

	/**
	 *
	 * @param namespace
	 */
	public OZAttributeList getAttributes (  String namespace ) {
		// Returns the stored list itself, or null for an unknown namespace; changing it changes
		// what the next save() writes.
		return (OZAttributeList)sources.get(namespace);
	}




}
