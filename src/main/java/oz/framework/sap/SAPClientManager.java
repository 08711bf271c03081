/*
 * Defines the abstract contract for managing pools of SAP clients by alias, and hands out one
 * shared instance. The first call to getInstance loads a concrete subclass by class name through
 * reflection and caches it in a static field. Later calls return the cached object.
 */
package oz.framework.sap;

import com.forcs.log4oz.OZLog;

import java.io.IOException;
import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.server.ManagerException;
import oz.util.OZAttributeList;
import oz.util.SortProperties;
import oz.version.OZSERVERFRAMEWORKVER;

public abstract class SAPClientManager
{
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".SAPClientManager");
	private static SAPClientManager instance = null;

	public abstract void loadProperties(SortProperties sortproperties, String name) throws Exception;
	public abstract void addClientPool(String poolName, String alias, OZAttributeList attrs) throws IOException;
	public abstract void modifyClientPool(String alias, String poolName, String sysName, OZAttributeList sysInfos) throws IOException;
	public abstract void removeClientPool(String alias) throws IOException;
	public abstract String getSID(String hostName, String sysNum, String sysName, String user, String pass, String lang, String routerStr, String msServer);
	public abstract Hashtable getAliasList();
	public abstract void release();
	public abstract Hashtable getPropertyList();

	public static synchronized SAPClientManager getInstance()
			throws ManagerException
	{
		if(instance == null)
		{
			try
			{
				// The cast throws ClassCastException if the named class does not extend this
				// class; the catch below handles it like a load failure.
				instance = (SAPClientManager)Class.forName("oz.sap.jco.OZSAPClientManager").newInstance();
			}
			catch(Exception e)
			{
				cat.debug("oz.sap.jco.OZSAPClientManager class loading error : " + e.getMessage());
				// On failure nothing is cached, so the next call tries to load the class again,
				// and callers must handle a null result.
				return null;
			}
		}
		return instance;
	}
}
