package oz.script.engine;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptableObject;

import oz.dm.OZBindException;
import oz.dm.meta.OZComponent;
import oz.dm.meta.OZDataModule;
import oz.framework.policy.CPExceptionFactory;

/**
 * Runs one JavaScript (Rhino) text whose value is a string, e.g. a query built by script: the text sees
 * "DataModule" (the data module; getParameterValue(name) gives a parameter) and "This" (the owner, if any).
 * prepare makes the scope, compile compiles, evaluate runs and returns the value as a string.
 */
public class ScriptRunner {

	private final OZDataModule dataModule;
	private final OZComponent owner;
	private final String name;
	private final String source;
	private ScriptableObject scope;
	private Script script;

	public ScriptRunner(OZDataModule dataModule, OZComponent owner, String name, String source) {
		this.dataModule = dataModule;
		this.owner = owner;
		this.name = name;
		this.source = source;
	}

	public void prepare() {
		Context cx = Context.enter();
		try {
			scope = cx.initStandardObjects();
			ScriptableObject.putProperty(scope, "DataModule", Context.javaToJS(dataModule, scope));
			if (owner != null) ScriptableObject.putProperty(scope, "This", Context.javaToJS(owner, scope));
		} finally {
			Context.exit();
		}
	}

	public void compile() {
		Context cx = Context.enter();
		try {
			script = cx.compileString(source == null ? "" : source, name, 1, null);
		} finally {
			Context.exit();
		}
	}

	public String evaluate() throws OZBindException {
		Context cx = Context.enter();
		try {
			return Context.toString(script.exec(cx, scope));
		} catch (RhinoException e) {
			throw CPExceptionFactory.createBindException(10101008, name, "[Script : " + source + "] Error in running this script : " + e.getMessage(), e);
		} finally {
			Context.exit();
		}
	}
}
