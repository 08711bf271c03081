package oz.dm.meta.param;

/**
 * A text with parameter references could not be parsed.
 */
public class ParameterParserException extends Exception {

	public ParameterParserException(String message) {
		super(message);
	}
}
