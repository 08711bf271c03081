package oz.script.compiler;

import java.util.Hashtable;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.RhinoException;

/**
 * Checks report scripts (JavaScript, compiled with Rhino) for the script check requests.
 */
public final class ScriptCompiler {

	private ScriptCompiler() {
	}

	/**
	 * Checks the script of a component: a syntax error throws ScriptParseException, a script that parses but
	 * can not be compiled ScriptCompileException. The checked script is kept in reportScriptsEntry (by
	 * component name) when one is given, for the checks of the report's other components.
	 *
	 * @param script the script text
	 * @param dbFieldList the DB fields the script may use (not checked)
	 * @param compName the component, the source name of errors
	 * @param reportScriptsEntry the checked scripts of the report, or null
	 * The seven flags tell what kind of script it is (report script, calculated field, init script ...);
	 * they do not change the check.
	 */
	public static void compileComponent(String script, String[] dbFieldList, String compName, Hashtable reportScriptsEntry,
			boolean useEntries, boolean calculatedField, boolean reportScript, boolean checkField, boolean initScript,
			boolean fieldScript, boolean parameterFlag) throws ScriptCompileException, ScriptParseException {
		String source = script == null ? "" : script;
		String name = compName == null ? "" : compName;

		Context cx = Context.enter();
		try {
			CompilerEnvirons env = new CompilerEnvirons();
			env.initFromContext(cx);
			try {
				new Parser(env).parse(source, name, 1);
			} catch (EvaluatorException e) {
				throw new ScriptParseException(e.details(), e.lineNumber(), e.columnNumber(), position(source, e.lineNumber(), e.columnNumber()));
			}
			try {
				cx.compileString(source, name, 1, null);
			} catch (RhinoException e) {
				throw new ScriptCompileException(e.details(), new ScriptCompileException.ErrorInfo(e.lineNumber(), e.columnNumber(),
						position(source, e.lineNumber(), e.columnNumber())));
			}
		} finally {
			Context.exit();
		}
		if (reportScriptsEntry != null) reportScriptsEntry.put(name, source);
	}

	/** The 0-based position of a 1-based line and column in the text (0 if unknown). */
	private static int position(String source, int line, int column) {
		if (line <= 0) return 0;
		int pos = 0;
		for (int l = 1; l < line && pos >= 0; l++) {
			pos = source.indexOf('\n', pos);
			if (pos >= 0) pos++;
		}
		if (pos < 0) return source.length();
		return Math.min(source.length(), pos + Math.max(column - 1, 0));
	}
}
