package oz.framework.dac;

import java.io.IOException;
import java.io.InputStream;

import oz.dm.OZBindException;
import oz.dm.meta.DataModuleLoaderFactory;
import oz.dm.meta.OZDataModule;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;

/**
 * The data action module of a transaction request (FrameworkRequestTransaction): loads the ODI the
 * request names from the repository for the session, and is handed to the transaction
 * (OZTransaction.setDataActionModuler) for its scripts.
 */
public class DataActionModuler {

	/**
	 * @param owner the session the ODI is read for
	 * @param odiPath the ODI's item path in the repository ("/category/name.odi")
	 */
	public OZDataModule getDataModule(Object owner, String odiPath) throws OZBindException, OZRepositoryException {
		InputStream in = OZRepositoryAdapterFactory.getInstance().getItem(owner, odiPath, 1);
		try {
			return DataModuleLoaderFactory.getLoader(owner).getDataModule(in, false);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
}
