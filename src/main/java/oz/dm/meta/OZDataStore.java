package oz.dm.meta;

import oz.dm.OZBindException;

/**
 * A data store of a data module (DB, parameters, file, user data store...): the source its sets read from.
 */
public interface OZDataStore extends OZComponent {

	/** Opens the store for binding (takes connections, runs pre-queries). */
	public void init() throws OZBindException;

	/** Releases what init() took. */
	public void free();

	public String getDBSessionID();

	public OZDataModule getDataModule();
}
