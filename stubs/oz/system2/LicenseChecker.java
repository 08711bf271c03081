/*
 * Stand-in for the OZ licence library (oz.system2, a separate jar of the maker).
 * No licence key can be made or verified here: every licence check refuses, reading the named licence file
 * and answering why (missing, unreadable, or not verifiable). Nothing here lets a check pass.
 * The machine facts (host name, processors, IP addresses, local-IP test) are real.
 */
package oz.system2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import oz.dm.OZBindException;
import oz.framework.license.OZSpecialLicenseException;

public class LicenseChecker
{
	/**
	 * true once the server may serve requests. The licence-free bare modes of the product set it themselves;
	 * this check never sets it.
	 */
	public static boolean checked = false;

	public static final int ERR_LICENSE_FILE_NOT_FOUND = 13002001;
	public static final int ERR_LICENSE_FILE_UNREADABLE = 13002002;
	public static final int ERR_SPECIAL_LICENSE = 13002003;
	private static final String SPECIAL_REFUSED = "OZ-SERVER-FRAMEWORK-SPECIAL license is not verified.";

	/**
	 * checks the licence file for the product.
	 *
	 * @param licenseFile path of the licence file (ozlicense.xml)
	 * @param productKey product name, e.g. OZ-SERVER-FRAMEWORK-DAEMON
	 * @param version major version of the product
	 * @param params MAJOR_VERSION, MINOR_VERSION, VERSION, OZLOG, ...
	 * @return [0][i]: the error of the i-th licensed product (null if valid), [1][i]: its product name
	 * @throws LicenseException the file is missing or cannot be read
	 */
	public String[][] check(String licenseFile, String productKey, String version, Map params) throws LicenseException
	{
		File file = new File(licenseFile == null ? "" : licenseFile);
		if (!file.isFile())
			throw new LicenseException(ERR_LICENSE_FILE_NOT_FOUND, "License file not found : " + file.getAbsolutePath());

		long length = 0;
		InputStream in = null;
		try
		{
			in = new FileInputStream(file);
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				length += n;
		}
		catch (IOException e)
		{
			throw new LicenseException(ERR_LICENSE_FILE_UNREADABLE, "License file can not be read : " + file.getAbsolutePath() + " (" + e.getMessage() + ")");
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (IOException ignore)
			{
			}
		}

		String reason = (length == 0)
			? "License file is empty : " + file.getAbsolutePath()
			: "License of " + productKey + " " + version + " in " + file.getAbsolutePath() + " can not be verified.";
		return new String[][] { { reason }, { productKey } };
	}

	/** no licence is verified, so there is no expiration date. */
	public static String getExpireDate()
	{
		return "none";
	}

	/** the special licence is never verified here. */
	public static boolean isSpecialLicenseEnabled()
	{
		return false;
	}

	/** refuses: the special licence is not verified. */
	public static void confirmService(Hashtable info) throws OZSpecialLicenseException
	{
		throw new OZSpecialLicenseException(ERR_SPECIAL_LICENSE, SPECIAL_REFUSED);
	}

	/** refuses: the special licence is not verified. */
	public static void confirmConnection(Hashtable info) throws OZSpecialLicenseException
	{
		throw new OZSpecialLicenseException(ERR_SPECIAL_LICENSE, SPECIAL_REFUSED);
	}

	/** refuses: the special licence is not verified. */
	public static void confirmUDS(Hashtable info) throws OZBindException
	{
		throw new OZBindException(ERR_SPECIAL_LICENSE, "UDS", SPECIAL_REFUSED, null);
	}

	public static String getHostname()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (IOException e)
		{
			String name = System.getenv("HOSTNAME");
			return name != null ? name : "unknown";
		}
	}

	public static int getAvailableProcessors()
	{
		return Runtime.getRuntime().availableProcessors();
	}

	/**
	 * the addresses of this machine's network interfaces, IPv4 first.
	 *
	 * @throws RuntimeException no address can be detected
	 */
	public static String[] getSystemIPs()
	{
		Vector v4 = new Vector();
		Vector v6 = new Vector();
		try
		{
			for (Enumeration nis = NetworkInterface.getNetworkInterfaces(); nis != null && nis.hasMoreElements();)
			{
				NetworkInterface ni = (NetworkInterface) nis.nextElement();
				for (Enumeration as = ni.getInetAddresses(); as.hasMoreElements();)
				{
					InetAddress a = (InetAddress) as.nextElement();
					(a.getAddress().length == 4 ? v4 : v6).add(a.getHostAddress());
				}
			}
		}
		catch (IOException e)
		{
			throw new RuntimeException("Can not detect IP Address of this machine : " + e.getMessage());
		}
		v4.addAll(v6);
		if (v4.isEmpty())
			throw new RuntimeException("Can not detect IP Address of this machine");
		return (String[]) v4.toArray(new String[v4.size()]);
	}

	/**
	 * true if ip is a loopback address or an address of this machine.
	 */
	public static boolean containsLocalIP(String ip)
	{
		if (ip == null || ip.trim().length() == 0)
			return false;
		try
		{
			InetAddress a = InetAddress.getByName(ip.trim());
			if (a.isLoopbackAddress() || a.isAnyLocalAddress())
				return true;
			return NetworkInterface.getByInetAddress(a) != null;
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
