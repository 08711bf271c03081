/*
 * Builds a registry of request classes from a resource that lists class names, then creates new
 * instances by name. init picks the list by product code, clears the shared table, and loads each
 * trimmed, non-blank line as a class. getClass looks names up in that table and instantiates them,
 * so init must run first or every lookup fails.
 */
package oz.framework.cp.message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import oz.framework.cp.OZCPException;
import oz.system2.LicenseException;

public class OZFrameworkFactory
{

	private OZFrameworkFactory()
	{
	}

	/**
	 * Shared by init and getClass. Keys are trimmed class names and values are the loaded Class
	 * objects, so duplicate lines collapse into one entry.
	 */
	private static Hashtable commandClasses = new Hashtable();

	public static int init(int product) throws LicenseException
	{
		String cmdResource = null;
		if (product == 1)
		{
			cmdResource = "cmd/report.cmd";
		}
		else if (product == 2)
		{
			cmdResource = "cmd/application.cmd";
		}
		else if (product == 0)
		{
			cmdResource = "cmd/allproducts.cmd";
		}
		else
		{
			String msg = "Unknown Product [ " + product + " ]";
			throw new LicenseException(13001001, msg);
		}

		int result = 0;
		String cName = null;
		BufferedReader bReader = null;

		// Class object used to locate the cmd resource.
		Class c = null;
		try
		{
			c = Class.forName("oz.framework.cp.message.OZFrameworkFactory");
		}
		catch (ClassNotFoundException e)
		{
			throw new LicenseException(13001002, "Fail to load cmd resource location.");
		}

		// read resources and loading class from names.
		try
		{
			// Clearing first makes a repeated init for another product replace the earlier set
			// instead of merging with it.
			commandClasses.clear();

			InputStream is = c.getResourceAsStream(cmdResource);
			bReader = new BufferedReader(new InputStreamReader(is));
			Class prepareS;
			while ((cName = bReader.readLine()) != null)
			{
				cName = cName.trim();
				if (cName.length() == 0)
				{
					continue;
				}
				else
				{
					prepareS = Class.forName(cName);
				}
				commandClasses.put(cName, prepareS);
			}
			// Counts distinct classes, so three lines with one repeated name give 2.
			result = commandClasses.size();
		}
		catch (IOException e)
		{
			throw new LicenseException(13001003, "Fail to load cmd resource.");
		}
		catch (ClassNotFoundException cne)
		{
			String msg = "fail to loading [ " + cName + " ]";
			throw new LicenseException(13001003, msg);
		}
		catch (NoClassDefFoundError ne)
		{
			String msg =
				"java.lang.NoClassDefFoundError : fail to loading [ " + cName + " ]"
					+ ne.getMessage();
			throw new LicenseException(13001003, msg);

		}
		finally
		{
			// Close errors are swallowed so they cannot hide the returned count or an exception
			// already thrown.
			try
			{
				if (bReader != null)
				{
					bReader.close();
				}
			}
			catch (IOException e)
			{
			}
		}
		return result;

	}

	public static synchronized OZCPRequestAbstract getClass(String cName) throws OZCPException
	{
		Class result = (Class) commandClasses.get(cName);
		if (result == null)
		{
			throw new OZCPException(13001004, "Not supported service name.");
		}

		OZCPRequestAbstract cp = null;
		try
		{
			// Each call builds a fresh instance through the no-argument constructor, and any
			// failure is reported as code 13001005.
			cp = (OZCPRequestAbstract) result.newInstance();
		}
		catch (Exception ex)
		{
			throw new OZCPException(13001005, "Fail to create service.");

		}
		return cp;

	}

}
