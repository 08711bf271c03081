/*
 * Reads user-defined resource entries from a properties file, keeps them in a map by symbol, and
 * writes them to an OZDataOutputStream. The constructor reads the file and builds entries through
 * loadConfig, then stores itself in the static instance field, which clearInstance resets.
 * loadConfig collects keys of the form symbol.attribute into one UdrEntry per symbol. It then
 * test-instantiates each active entry's class and deactivates entries whose class name is empty or
 * fails to load.
 */
package oz.framework.udr;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.server.ManagerException;
import oz.server.OZServer;
import oz.util.SortProperties;
import oz.version.OZSERVERFRAMEWORKVER;

public class UdrManager {

	protected static OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".udr");
	
	String configPath;
	private static UdrManager instance;

	/**
	 * Keyed by symbol, the text before the first dot of a property key. As a HashMap it gives
	 * writeEntries no fixed iteration order.
	 */
	private HashMap entries = null;

	public void clearInstance() {
		instance = null;
	}

	public UdrManager(String configPath) throws ManagerException {
		this.configPath = configPath;

		entries = new HashMap();

		// Initializing
		loadConfig();
		// This is reached only if loadConfig succeeds, so a ManagerException from reading leaves
		// any earlier instance in place.
		instance = this;
	}

	public void loadConfig() throws ManagerException {
		SortProperties prop = readProperties();
		Vector keys = prop.propertyNames();
		int dotIndex;

		for (int i = 0; i < keys.size(); i++) {
			String symbol = "";
			String property = "";
			String keyName = (String) keys.get(i);
			UdrEntry entry = null;

			// Keys with no dot, or with a dot at index 0, are skipped. For example, "sales.class"
			// gives symbol "sales" and attribute "class". Only the first dot splits, so "a.b.c"
			// gives attribute "b.c", which matches none of the four names, though it still creates
			// entry "a".
			if ((dotIndex = keyName.indexOf(".")) > 0) {
				symbol = keyName.substring(0, dotIndex);
				entry = null;

				if ((entry = (UdrEntry) entries.get(symbol)) == null) {
					entry = new UdrEntry(symbol);
					entries.put(symbol, entry);
				}

				// Active, Class, DBAliasName, Property별로 속성값 확인
				if ((property = prop.getProperty(keyName)) != null) {
					keyName = keyName.substring(dotIndex + 1);

					if (keyName.equalsIgnoreCase("active")) {
						// Any value other than "true", in any case, disables the entry.
						entry.setActive((property.equalsIgnoreCase("true") ? true : false));
						if(!entry.getActive()) {
							cat.debug("Disable "+symbol+" oz user defined resources service.");
						}
					} else if (keyName.equalsIgnoreCase("class")) {
						entry.setClassName(property);
					} else if (keyName.equalsIgnoreCase("dbaliasname")) {
						entry.setDbAliasName(property);
					} else if (keyName.equalsIgnoreCase("props")) {
						entry.setProps(property);
					}
				}
			}
		}
		
		// 활성화된 항목의 클래스 로딩, 실패하거나 클래스명이 없으면 비활성화
		Iterator itr = entries.keySet().iterator();
		String name = "";
		
		while(itr.hasNext()) {
			name = (String)itr.next();
			UdrEntry entry = (UdrEntry)entries.get(name);
			
			if(entry.getActive()) {
				if (entry.getClassName() != null && !("".equals(entry.getClassName()))) {
					try {
						// The new object is discarded. This only checks that the class loads and
						// has a usable no-argument constructor.
						Class.forName(entry.getClassName()).newInstance();
						cat.debug("oz user defined resources service class loading : " + entry.getClassName());
					} catch (Exception ce) {
						entry.setActive(false);
						cat.error("oz user defined resources service class loading error : "+ce.getMessage(), ce);
					} 
				} else {
					entry.setActive(false);
					cat.debug("oz user defined resources ["+name+"] classname is empty.");
				}
			}
		}
	}
	
	public void writeEntries(OZDataOutputStream dos) throws IOException {
		Iterator itr = null;
		UdrEntry entry = null;
		String name = "";
		
		// Stream format: the entry count, then for each entry its name, active flag, class name,
		// DB alias and props. An empty map writes just 0.
		if(entries.size() > 0) {
			dos.writeInt(entries.size());
			itr = entries.keySet().iterator();
			while(itr.hasNext()) {
				name = (String)itr.next();
				entry = (UdrEntry)entries.get(name);
				dos.writeString(name);
				dos.writeBoolean(entry.getActive());
				dos.writeString(entry.getClassName());
				dos.writeString(entry.getDbAliasName());
				dos.writeString(entry.getProps());
			}
		} else {
			dos.writeInt(0);
		}
		
	}
	
	public UdrEntry getEntry(String name) {
		return (UdrEntry)entries.get(name);
	}
	
	public OZLog getLogger() {
		return cat;
	}

	private SortProperties readProperties() throws ManagerException {
		FileInputStream fis = null;
		SortProperties prop = null;

		try {
			prop = new SortProperties();
			// The file is read unless the server is in bare stand-alone mode and the file is
			// absent. In that case, or when the file is not found, an empty property set is
			// returned and no entries are created.
			if (!OZServer.isBareStandAlone || new File(this.configPath).exists()) {
				System.out.println(" use '" + this.configPath + "' as ozudr.properites");
				fis = new FileInputStream(this.configPath);
				prop.load(fis);
			}
		} catch (FileNotFoundException fe) {
			// prop 객체는 명시적으로 초기화를 해주었으므로 null이 될 일은 없다.
		} catch (IOException ioe) {
			File f = new File(".");
			String str = "oz currnet path: " + f.getAbsolutePath() + " [File Name : " + this.configPath + "] I/O Error. Fail to read this configuration file.";
			cat.error(str, ioe);
			// Other I/O errors are logged and rethrown as ManagerException, which aborts
			// construction.
			throw new ManagerException(10401004, "User Defined Resources Manager", str, ioe);
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (IOException ioe) {
				cat.error("Can't close OZUDRManager configure file");
			}
		}
		return prop;
	}
}
