package oz.framework.external;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Vector;

import oz.external.External;
import oz.external.OZExternalException;
import oz.framework.log.OZLogManager;
import oz.server.ManagerException;
import oz.util.OZAttributeList;
import oz.util.SortProperties;
import oz.util.StreamUtil;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * This class loads external module plugins and manages external modules.
 */
public class ExternalModuleManager
{
	/** Logger instance. */
	private static OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".ExternalModuleManager");
	/** The singleton instance. */
	private static ExternalModuleManager instance;
	/** The path to the properties file where external modules are. */
	private String filePath;
	/** Plugin modules directory; <Namespace, Instance>	 */
	private HashMap externalModules;
	/** All of the modules, including those are not active */
	private OZAttributeList moduleAttributes;
	
	/**
	 * Constructor. 
	 * @param path
	 * @throws ManagerException 
	 */
	public ExternalModuleManager ( String path) throws ManagerException
	{
		//The path to the properties file where external modules are.
		filePath = path;
		
		// load runs before instance is assigned, so a ManagerException leaves the static instance
		// unchanged.
		load();
		
		instance = this;
	}

	/**
	 * Loads all of external modules writtene in properties file.<BR>
	 * 
	 * @throws ManagerException
	 */
	public void load() throws ManagerException
	{	
		FileInputStream fis = null;
		SortProperties moduleConfig = new SortProperties();
		
		/* Load key/value pair information from file into properties */
		logger.info("Loading external module properties from "+filePath);
		try
		{
			fis = new FileInputStream(filePath);
			moduleConfig.load(fis);
		}
		catch (FileNotFoundException ex)
		{
			logger.info("External module file is not found. Loading process is excluded. ");
			// A missing or unreadable file is not treated as an error. load returns, and
			// moduleAttributes and externalModules keep their previous values, which are null on
			// the first load.
			return;
		}
		catch (IOException e)
		{
			logger.info("Error during reading data source properties. ",e);
			return;
		}
		finally
		{
			StreamUtil.closeQuietly(fis);
		}
		
		/* Converts key/value pair informations into OZAttributeList*/
		moduleAttributes = new OZAttributeList();
		// write to OZAttributeList. Key and value should be separated into two.
		Vector keys = moduleConfig.propertyNames();
		for (String propKey : (Vector<String>) keys)
		{
			String propValue = moduleConfig.getProperty(propKey);
			moduleAttributes.put(propKey, propValue);
		}
		
		/* Split <key/value> pair informations into each external modules. */
		OZAttributeList[] moduleConfigList = moduleAttributes.split();
		// Keys have the form namespace.key, as addModule writes them, and split yields one list
		// per namespace. With no lists, externalModules is left as it was.
		if(moduleConfigList == null || moduleConfigList.length == 0)
			return;
		
		/* initialize modules from module configuration list */
		externalModules = new HashMap();

		int i = 0;
		for(int cnt = moduleConfigList.length ; i < cnt ; i++)
		{
			String namespace = moduleConfigList[i].getNamespace();
			
			//check if the module is activated
			if(!"true".equalsIgnoreCase(moduleConfigList[i].getValue("active")))
			{
				logger.info("External module is not activated; "+namespace);
				continue;
			}
			
			//NOT Exist requred key 'className'
			String className = moduleConfigList[i].getValue("classname");
			if (StringUtil2.isEmpty(className))
			{
				String msg = "External module's target class name is not specified. Check configuration file. ";
				logger.error("<"+namespace+"> "+msg);
				// A single active module without a class name aborts the whole load; modules
				// already initialized stay in externalModules.
				throw new ManagerException(msg);
			}
			
			//Exist required key 'className' and loadable
			logger.info("<"+namespace+"> Loading external module; [ClassName:"
					+className+",Description:"+moduleConfigList[i].getValue("description")+"]");

			try
			{
				Object target = Class.forName( className).newInstance();
				
				if( !(target instanceof External))
				{
					String errorMessage = "Implementation object doesn't implement External interface. ";
					logger.error(errorMessage);
					throw new ManagerException(errorMessage);
				}
				
				External external = (External) target;
				OZLog newLogger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()
					+".ExternalModule_"+moduleConfigList[i].getNamespace());
				external.setLogger(newLogger);
				// init runs before the module is registered, so a module whose init throws is
				// never put in the map.
				external.init();
				
				this.externalModules.put(namespace, external);
				logger.info("<"+namespace+"> Success to initialize external module. ");
			}
			catch (ClassNotFoundException e)
			{
				String errorMessage = "Failed to resolve external module. ";
				logger.error(errorMessage, e);
				throw new ManagerException(errorMessage);
			}
			catch (IllegalAccessException e)
			{
				String errorMessage = "Error accessing user-provided class. ";
				logger.error(errorMessage, e);
				throw new ManagerException(errorMessage);
			}
			catch (InstantiationException e)
			{
				String errorMessage = "Failed to initiate user-provided class. ";
				logger.error(errorMessage, e);
				throw new ManagerException(errorMessage);
			}
			catch (OZExternalException e)
			{
				String errorMessage = "Error occurred during initializing external module. ";
				logger.error(errorMessage, e);
				throw new ManagerException(errorMessage);
			}

		}
	}

	/**
	 * Checks whether an external module is registered for the given message code.
	 * @return true if a module exists for the message code
	 */
	public boolean hasModule (int messageCode)
	{
		// Only codes 30001 through 39999 are served; any other code is reported absent without a
		// log entry.
		boolean isSchedulerMessage = messageCode > 30000 && messageCode < 40000;
		if (!isSchedulerMessage)
			return false;
		
		// Modules are looked up by the decimal code as text, so a module's namespace must be its
		// message code, such as "30100".
		String className = String.valueOf(messageCode);
		if (externalModules == null || !externalModules.containsKey(className))
		{
			logger.error("There's is no proper external module for "+messageCode);
			return false;
		}
		
		return true;
	}

	/**
	 * Returns the external module registered for the given message code.
	 * @return External module instance
	 */
	public External getModule(int messageCode)
	{
		// There is no range or null check here. Call this only after hasModule returned true,
		// since externalModules is null when no module was loaded.
		String className = String.valueOf(messageCode);
		return (External)externalModules.get(className);
	}

	/**
	 * Returns attribute list for each modules. 
	 * @return Attribute lists for each modules.
	 */
	public OZAttributeList[] getAttributeLists() 
	{
		if(moduleAttributes == null || moduleAttributes.length() == 0)
		{
			return new OZAttributeList[0];
		}
		
		return moduleAttributes.split();
	}

	/**
	 * Check whether a module with the given namespace is configured.
	 *  
	 * @param moduleName namespace of module
	 * @return
	 */
	private boolean hasModuleNamed(String moduleName)
	{
		
		boolean result = false;
		if(moduleAttributes != null)
		{
			for(int i = moduleAttributes.count() - 1 ; i >=0 ; i--)
			{
				// The trailing dot keeps a module named "ab" from matching keys of a module named
				// "abc".
				if(moduleAttributes.getKey(i).startsWith(moduleName+'.'))
				{
					result =true;
					break;
				}
			}
		}
		
		return result;
	}

	/**
	 * Add new module.
	 */
	public void addModule(String moduleName, OZAttributeList moduleAttributesList) throws ExternalModuleException
	{
		//if the module exist throw the exception
		if(hasModuleNamed(moduleName))
			throw new ExternalModuleException("Specified external module already exist; "+moduleName);

		//moduleAttributes make and add moduleAttributesList(used attributes)  
		if(moduleAttributes == null)
			moduleAttributes = new OZAttributeList();
		
		// Only the attribute list and the file change; the module is not instantiated until load
		// runs again.
		for(int i = 0, length = moduleAttributesList.count() ; i < length ; i++)
			moduleAttributes.put(moduleName+'.'+moduleAttributesList.getKey(i),moduleAttributesList.getValue(i));

		// save the properties
		try
		{
			save();
		}
		catch (IOException e) {
			throw new ExternalModuleException("Failed to save properties; "+e.getMessage());
		}
	}

	/**
	 * Update module
	 * @param moduleName
	 * @param moduleAttributesList
	 * @throws ExternalModuleException
	 */
	public void updateModule(String moduleName, String newModuleName, OZAttributeList moduleAttributesList) throws ExternalModuleException
	{

		//if the module exist throw the exception
		if(!moduleName.equals(newModuleName) && hasModuleNamed(newModuleName))
		{
			throw new ExternalModuleException("Specified external module does not exist; "+newModuleName);
		}
		else
		{
			// The removal is saved before the add. If saving the add fails, the old module is
			// already gone from the file.
			removeModule(moduleName);
			addModule(newModuleName,moduleAttributesList);
		}
	}

	/**
	 * Remove module.
	 * 
	 * @param moduleName
	 * @throws ExternalModuleException
	 */
	 public void removeModule(String moduleName ) throws ExternalModuleException
	 {
		if(!hasModuleNamed(moduleName))
			throw new ExternalModuleException("Specified external module does not exist; "+moduleName);
		
		// The loop walks backwards so that removing an entry does not shift the indices still to
		// be visited.
		for(int i = moduleAttributes.count()-1 ; i >= 0 ; i--)
		{
			if(moduleAttributes.getKey(i).startsWith(moduleName+'.'))
			{
				moduleAttributes.remove(moduleAttributes.getKey(i));
			}		
		}
		
		// save the properties
		try
		{
			save();
		}
		catch (IOException e)
		{
			throw new ExternalModuleException("Failed to save properties; "+e.getMessage());
		}
	}
	
	/**
	 * Saves properties file.
	 * @throws IOException
	 */
	private void save() throws IOException
	{
		// The file is rewritten from scratch as one key=value line per attribute, in list order;
		// comments in the file are not kept.
		PrintWriter pw =  new PrintWriter(new FileWriter( filePath));
		try
		{
			logger.info("Start save properties...");
			
			for(int i = 0, cnt = moduleAttributes.count() ; i < cnt ; i++)
				pw.println( moduleAttributes.getKey( i) + '=' + moduleAttributes.getValue( i));
			
			pw.flush();
			logger.info("End save properties.");
		}
		finally
		{
			pw.close();
		}
	}
		
	public static final String requiredKeys[] = {"active","classname","description"};
	public boolean configExists() throws ExternalModuleException{

		try 
		{
		    // This reports only whether the path exists, not whether the file is readable or well
		    // formed.
		    return (new File(filePath)).exists();
		}
		catch (Exception e)
		{
			throw new ExternalModuleException("Error during reading data source properties. "+e.getMessage());
		}
		
	}

}
