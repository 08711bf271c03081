package oz.external;

/**
 * Error of an external module (a customer class implementing External) while it starts or stops.
 */
public class OZExternalException extends Exception {

	public OZExternalException(String message) {
		super(message);
	}
}
