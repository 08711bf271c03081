/*
 * String key constants, set apart by blank lines into an init key, version keys, log and service
 * keys, database and data-source keys, and a scheduler key. Each value is the constant's own name
 * except SCH_VIEWERTYPE.
 */
package oz.framework.license;

public final class OZLicenseConst {
	public static final String INIT_CONFIG = "INIT_CONFIG";
	
	public static final String MAJOR_VERSION = "MAJOR_VERSION";
	public static final String MINOR_VERSION = "MINOR_VERSION";
	public static final String VERSION = "VERSION";

	public static final String OZLOG = "OZLOG";
	public static final String OZSCLOG = "OZSCLOG";
	public static final String SERVICE_HANDLER_COUNT = "SERVICE_HANDLER_COUNT";
	public static final String SERVICE_HANDLER = "SERVICE_HANDLER";
	public static final String SERVICE_CLIENT_IP = "SERVICE_CLIENT_IP";
	public static final String SERVICE_REQUEST = "SERVICE_REQUEST";

	public static final String DB_ALIAS = "DB_ALIAS";
	public static final String DB_PROPERTY = "DB_PROPERTY";
	public static final String UDS_CLASSNAME = "UDS_CLASSNAME";
	
	/**
	 * Unlike the other keys, the value differs from the constant name, so code matching on the
	 * literal must use SCHEDULER_VIEWERTYPE.
	 */
	public static final String SCH_VIEWERTYPE = "SCHEDULER_VIEWERTYPE"; 
}
