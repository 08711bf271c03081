package oz.dm.meta;

import java.io.PrintStream;

/**
 * The store of the parameter set (OZPARAMETERSTORE): its values come with the request, so there is
 * nothing to open.
 */
public class OZParameterStore extends OZAbstractDataStore {

	public void init() {
	}

	public void free() {
	}

	public void _write(PrintStream out) {
		out.println("  <OZParameterStore> [NAME:" + getName() + "]");
	}
}
