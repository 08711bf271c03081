package oz.udr;

import com.forcs.log4oz.OZLog;

import oz.framework.db.OZConnection;

/**
 * A user defined resource (a class named in the UDR configuration): synchronizes a resource item of the
 * repository with the customer's resources, given a connection of its pool if it names one.
 */
public interface IOZUserDefinedResource {

	public OZUDRResult syncResource(OZConnection conn, OZLog log, OZUDRInfo info) throws Exception;
}
