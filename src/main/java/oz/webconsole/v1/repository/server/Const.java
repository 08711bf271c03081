/*
 * Holds shared string constants for the server-info services: display labels used as JSON keys,
 * lowercase keys and literals, and JVM system property names. Licensesummary and Memoryusage in
 * this package read several of them as reply keys.
 */
package oz.webconsole.v1.repository.server;

public interface Const {
	
	public final static String Hostname = "Hostname";
	public final static String OSNamever = "OS Name(ver)";
	public final static String JavaVendorver = "Java Vendor(ver)";
	public final static String ServletContainer = "Servlet Container";
	public final static String RunningPath = "Running Path";
	
	public final static String systemIPs = "system.IPs";
	public final static String REQUESTURI = "REQUEST-URI";
	public final static String RepositoryType = "Repository Type";
	
	public final static String LicenseExpirationDate = "License Expiration Date";
	
	public final static String CPUCount ="CPU Count";
	public final static String getSystemCpuLoad = "getSystemCpuLoad";
	
	public final static String count = "count";
	public final static String used = "used";
	public final static String cpu = "cpu";
	/**
	 * A printf-style pattern that formats a number to two decimal places, so 0.4567 becomes
	 * "0.46".
	 */
	public final static String format2f = "%.2f";
	/**
	 * These two strings are the values written for the yes/no licence feature flags in
	 * Licensesummary.
	 */
	public final static String YES = "YES";
	public final static String NO = "NO";
	
		
	public final static String HTML5SVG = "HTML5SVG";
	public final static String ActiveHandlerCounter = "Active Handler Counter";
	public final static String DBCheckoutTotalCount = "DB Checkout Total Count";
	
	
	public final static String Usee_Form = "Use e-Form";
	public final static String UseServerBind = "Use ServerBind";
	public final static String UseSubmonitor = "Use Submonitor";
	public final static String Usewebservice = "Use webservice";
	
	/**
	 * These four match standard Java system property keys that System.getProperty can read.
	 */
	public final static String os_name = "os.name";
	public final static String os_version = "os.version";
	public final static String java_vendor = "java.vendor";
	public final static String java_version = "java.version";
	
	public final static String unknown = "unknown";
	public final static String slash = "/";
	
	public final static String total = "total";
	public final static String free = "free";
	public final static String memory = "memory";
	
	/**
	 * Suffix appended to the whole-megabyte figures in Memoryusage, giving values such as "256MB".
	 */
	public final static String MB = "MB";

}
