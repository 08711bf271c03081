package oz.dm.meta;

import java.io.PrintStream;

/**
 * A store of file sets (OZFILESTORE): each set reads its own file (FILENAME, DESIGNTIMEFILENAME, or a
 * data source alias through USEALIAS/ALIAS), so the store itself opens nothing.
 */
public class OZFileStore extends OZAbstractDataStore {

	public void init() {
	}

	public void free() {
	}

	public void _write(PrintStream out) {
		out.println("  <OZFileStore> [NAME:" + getName() + "]");
	}
}
