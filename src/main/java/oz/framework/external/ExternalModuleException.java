package oz.framework.external;

/**
 * Error of adding, changing or removing an external module configuration.
 */
public class ExternalModuleException extends oz.framework.cp.OZCPException {

	public ExternalModuleException(String message) {
		super(message);
	}
}
