package oz.script.js;

/**
 * Error of a data module's JavaScript.
 */
public class OZJavaScriptException extends Exception {

	public OZJavaScriptException(String message) {
		super(message);
	}

	public OZJavaScriptException(String message, Throwable cause) {
		super(message, cause);
	}
}
