package oz.script.js;

import org.mozilla.javascript.ScriptableObject;

/**
 * The "OZCreator" object of a script scope: holds the scope it serves until Release.
 */
public class ObjectCreator {

	private ScriptableObject scope;

	public ObjectCreator(ScriptableObject scope) {
		this.scope = scope;
	}

	public ScriptableObject getScope() {
		return scope;
	}

	public void Release() {
		scope = null;
	}
}
