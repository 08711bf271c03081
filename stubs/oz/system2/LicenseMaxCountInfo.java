/*
 * Stand-in for the OZ licence library (oz.system2, a separate jar of the maker).
 * The client limits of the licence's MAX-CLIENT entry (-1: unlimited) and the viewer types it supports.
 */
package oz.system2;

import java.util.Hashtable;

public class LicenseMaxCountInfo
{
	private boolean useMaxClient = false;
	private int maxTotal = 0;
	private int maxMobile = 0;
	private int maxPC = 0;
	private int maxIOS = 0;
	private int maxAndroid = 0;
	private int maxWinRT = 0;
	private int maxActiveX = 0;
	/** viewer type flag (Integer) -> viewer name */
	private final Hashtable supportedClients = new Hashtable();

	public void setUseMaxClient(boolean useMaxClient)
	{
		this.useMaxClient = useMaxClient;
	}

	public void setMaxTotal(int max)
	{
		maxTotal = max;
	}

	public void setMaxMobile(int max)
	{
		maxMobile = max;
	}

	public void setMaxPC(int max)
	{
		maxPC = max;
	}

	public void setMaxIOS(int max)
	{
		maxIOS = max;
	}

	public void setMaxAndroid(int max)
	{
		maxAndroid = max;
	}

	public void setMaxWinRT(int max)
	{
		maxWinRT = max;
	}

	public void setMaxActiveX(int max)
	{
		maxActiveX = max;
	}

	public void addSupportedClient(int viewerType, String name)
	{
		supportedClients.put(Integer.valueOf(viewerType), name);
	}

	/**
	 * forgets the supported viewer types and supports the given one only.
	 */
	public void initSupportedClients(int viewerType)
	{
		supportedClients.clear();
		supportedClients.put(Integer.valueOf(viewerType), viewerType == 1 ? "ActiveX" : String.valueOf(viewerType));
	}
}
