/*
 * Lazily builds one shared repository adapter manager from a properties file, keeps it in a static
 * field, and lets callers drop or rebuild it. getInstance loads the configuration and initializes
 * the manager. It then normalizes DELETE_TEMP_DIRECTORY, optionally empties the temp directory,
 * and only after that opens the repository. Any failure clears the cached manager and is rethrown
 * as ManagerException. release closes the repository and clears the cache, and reloadRepository is
 * release followed by getInstance.
 */
package oz.framework.repositoryex.adapter;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.OZRepositoryException;
import oz.server.ManagerException;
import oz.server.OZServer;
import oz.server.PathProperties;
import oz.server.BareServerConfig;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

public class OZRepositoryAdapterFactory {
    private static String configFileName;

    private static OZRepositoryAdapterManager manager = null;
    protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Repository.factory");

    /**
     * A non-null manager is returned at once. Otherwise the field is assigned before setup, so the
     * catch block can reset it. Any exception during load, init, cleanup or open therefore leaves
     * the field null, and the next call starts over.
     */
    public static synchronized OZRepositoryAdapterManager getInstance()
        throws ManagerException {
        try {
            if (manager != null)
                return manager;

            manager = new OZRepositoryAdapterManager();
            SortProperties properties = loadConfiguration();
            manager.init(properties);

            String deleteTempDirectory = properties.getProperty("DELETE_TEMP_DIRECTORY");
            // A missing or empty value counts as "false", and any value other than a
            // case-insensitive "true" is false. So "TRUE" becomes "true" and "yes" becomes
            // "false", and this normalized text is written back before the properties reach the
            // repository.
            if(StringUtil2.isEmpty(deleteTempDirectory)) deleteTempDirectory = "false";
            boolean isDeleteTempDirectory = deleteTempDirectory.equalsIgnoreCase("true") ;

            properties.setProperty("DELETE_TEMP_DIRECTORY", isDeleteTempDirectory + "");
            // The repository gets its properties before openRepository is called, and the temp
            // cleanup runs in between.
            manager.getOZRepository().setProperty(properties);

            if(isDeleteTempDirectory){
                File tmpDir = new File(OZRepositoryAdapterManager.getTempDirectory());

                if(tmpDir.exists()){
                    // Cleanup failures are swallowed so that a file which cannot be removed does
                    // not stop the repository from opening.
                    try{
                        deleteRecursively(tmpDir);
                    }catch (Exception ne){
                    }
                }
            }

            manager.getOZRepository().openRepository();
            manager.setClassName();
            return manager;
        } catch (Exception e2) {
            // Resetting here keeps a half-initialized manager from being handed out by later
            // calls.
            manager = null;
            throw new ManagerException(10601000, null,
                                       "Repository Manager Loading error : " +
                                       e2.getMessage(), null);
        }
    }

    /**
     * Walks the tree depth first and deletes only plain files. Directories, including the one
     * passed in, stay in place. listFiles yields null for a path it cannot list, which would throw
     * here; getInstance catches and ignores that.
     */
    private static void deleteRecursively(File directory) {
        File[] fs = directory.listFiles();
        for (int i = 0; i < fs.length; i++) {
            if (fs[i].isDirectory()) {
                deleteRecursively(fs[i]);
            } else {
                fs[i].delete();
            }
        }
    }

    /**
     * Close errors are logged rather than rethrown, so release always goes on to clear the cached
     * manager.
     */
    private static void closeRepository2() {
        try {
            if (null != manager) {
                manager.getOZRepository().closeRepository();
            }
        } catch (Exception ee) {
            cat.error("Failed to close pository during restarting.", ee);
        }
    }

    public static void release() {
        closeRepository2();
        manager = null;
    }

    /**
     * Closes the current repository, then builds a new manager that rereads the configuration
     * file. If that rebuild fails, the field stays null and the ManagerException reaches the
     * caller.
     */
    public static OZRepositoryAdapterManager reloadRepository() throws
        ManagerException {
        release();
        return getInstance();
    }

    /**
     * The file name is looked up through PathProperties on every call and stored in
     * configFileName.
     */
    private static SortProperties loadConfiguration() throws OZRepositoryException {
        configFileName = PathProperties.getInstance().
                         getRepositoryConfiguerFileName();
        SortProperties prop = new SortProperties();
        try {
            // In bare stand-alone mode the built-in repository properties are the base. Without a
            // config file, the shared built-in object itself is returned, so getInstance's
            // setProperty call writes into it.
            if (OZServer.isBareStandAlone) {
                prop = BareServerConfig.repositoryProperties;
                if (new File(configFileName).isFile()) { // config/repository.properties of the bare home (saved by type 701) over the built-in settings
                    // The file is loaded over a clone, so its entries override built-in keys while
                    // the shared built-in set stays unchanged.
                    prop = BareServerConfig.repositoryProperties.clone();
                    FileInputStream in = new FileInputStream(configFileName);
                    prop.load(in);
                    in.close();
                }
            } else {
                prop.load(new FileInputStream(configFileName));
            }
            return prop;
        } catch (FileNotFoundException exception) {
            throw new OZRepositoryException(10610001,
                "Failed find the properties file; " + exception.getMessage());
        } catch (CloneNotSupportedException | IOException exception2) {
            throw new OZRepositoryException(10610002,
                "Failed read the properties file; " + exception2.getMessage());
        }
    }
}
