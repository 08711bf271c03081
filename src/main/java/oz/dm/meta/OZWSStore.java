package oz.dm.meta;

import java.io.PrintStream;

/**
 * A web service store (OZWSSTORE): its sets call operations of a web service. The server describes such
 * stores (object stream); each set calls its service itself, so the store opens nothing.
 */
public class OZWSStore extends OZAbstractDataStore {

	public void init() {
	}

	public void free() {
	}

	public void _write(PrintStream out) {
		out.println("  <OZWSStore> [NAME:" + getName() + "]");
	}
}
