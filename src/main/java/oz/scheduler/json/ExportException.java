package oz.scheduler.json;

/**
 * Error in making or packing an HTML5 viewer output.
 */
public class ExportException extends Exception {
	public ExportException(String message) {
		super(message);
	}
}
