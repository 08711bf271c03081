package oz.framework.policy;

/**
 * Error of a user security parameter or data field class (the customer classes named in spmgr.properties).
 */
public class OZUserSecurityParamterException extends Exception {

	public OZUserSecurityParamterException(String message) {
		super(message);
	}
}
