package oz.dm.meta;

import java.io.File;
import java.io.InputStream;

import oz.dm.OZBindException;

/**
 * Loads an ODI file (header and XML) into its component tree.
 */
public interface DataModuleLoader {

	/**
	 * @param createObjStream true when the module is loaded only to describe it (no script is compiled)
	 */
	public OZDataModule getDataModule(InputStream in, boolean createObjStream) throws OZBindException;

	public OZDataModule getDataModule(File file) throws OZBindException;
}
