package oz.script.compiler;

/**
 * A checked script that parses but can not be compiled; errorInfo tells where.
 */
public class ScriptCompileException extends Exception {

	/** Where the error is: 1-based line and column, 0-based position in the text. */
	public static class ErrorInfo {
		public final int beginLine;
		public final int beginColumn;
		public final int errorPos;

		public ErrorInfo(int beginLine, int beginColumn, int errorPos) {
			this.beginLine = beginLine;
			this.beginColumn = beginColumn;
			this.errorPos = errorPos;
		}
	}

	public final ErrorInfo errorInfo;

	public ScriptCompileException(String message, ErrorInfo errorInfo) {
		super(message);
		this.errorInfo = errorInfo;
	}
}
