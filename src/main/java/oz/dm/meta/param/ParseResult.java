package oz.dm.meta.param;

/**
 * One piece of a parsed text: plain text (KIND_TEXT) or a parameter reference (KIND_PARAMETER) written
 * FLAG[set.]field[,option]FLAG, whose function name is the set name (null if none was written) and whose
 * argument is the rest.
 */
public final class ParseResult {

	public static final int KIND_TEXT = 1;
	public static final int KIND_PARAMETER = 2;

	private final int kind;
	private final String text;
	private final String functionName;
	private final String functionArgument;

	ParseResult(int kind, String text, String functionName, String functionArgument) {
		this.kind = kind;
		this.text = text;
		this.functionName = functionName;
		this.functionArgument = functionArgument;
	}

	public int getKind() {
		return kind;
	}

	/** The plain text, or the whole reference with its flags. */
	public String getText() {
		return text;
	}

	public String getFunctionName() {
		return functionName;
	}

	public String getFunctionArgument() {
		return functionArgument;
	}
}
