package oz.script.compiler;

/**
 * A syntax error of a checked script: where it is (1-based line and column, 0-based position in the text).
 * The message of the last parse error is kept in the static field message as well.
 */
public class ScriptParseException extends Exception {

	public static String message = "";

	public final int line;
	public final int column;
	public final int pos;

	public ScriptParseException(String msg, int line, int column, int pos) {
		super(msg);
		message = msg;
		this.line = line;
		this.column = column;
		this.pos = pos;
	}
}
