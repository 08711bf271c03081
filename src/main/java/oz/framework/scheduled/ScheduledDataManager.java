/*
 * Loads the scheduled-data settings once into a lazily created singleton, then saves and finds
 * data modules as files through a ScheduledDataStore rooted at the configured path. A write turns
 * the parameters into a key, hash, two-level hash directory and file name, then writes under a
 * lock named after the file path. A lookup first checks a key-to-file-name cache and otherwise
 * reads each candidate file, keeping the first whose stored parameters match. Reads and writes of
 * one path use the same named OZSemaphore. Every lookup also updates timing statistics shared
 * across the process.
 */
package oz.framework.scheduled;

import com.forcs.util.OZSemaphore;

import java.io.BufferedInputStream;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import oz.dm.Parameter;
import oz.dm.intermediate.IDataModule;
import oz.server.OZConfigurationException;
import oz.server.ValueUtil;
import oz.util.SortProperties;
import oz.util.StringUtil2;

public class ScheduledDataManager {

  protected static final com.forcs.log4oz.OZLog cat = oz.framework.log.OZLogManager.getLogger (oz.version.OZSERVERFRAMEWORKVER.getLogVer()
      + ".SDMManager");
  /**
   * Used instead of cat whenever the thread-local debug flag is set, as logDebug shows.
   */
  protected static com.forcs.log4oz.OZLog forceDebug = oz.framework.log.OZLogManager.getLogger (oz.version.OZSERVERFRAMEWORKVER.getLogVer()
                                                                                                + oz.OZThreadLocal.FORCEDEBUG+"SDMManager");

  private final String useScheduledDataKey = "use_scheduled_data";
  private final String datamodulePathKey = "datamodule_path";
  private final String maxConcurrentKey = "max_concurrent_process_per_sdm";
  private final String defaultMaxConcurrent = "10";
  /**
   * Set by applyProperties and handed to OZSemaphore; an unparsable or non-positive setting falls
   * back to 10.
   */
  private int maxConcurrentProcess;
  private boolean useScheduledData = false;
  /**
   * Holds the configured path with backslashes turned into slashes but %OZ_HOME% left in place,
   * while sdmPath has it replaced and becomes the store's root.
   */
  private String realDmPath = "REAL_DM_PATH";
  private String sdmPath = "SDM_PATH";
  private String scheduleConfigFile = "./";
  private static ScheduledDataManager instance = null;
  private ScheduledDataStore store = null;
  /**
   * Maps "category/report" plus the parameter key to a found file name; entries are only added, so
   * a cached name stays in use for this instance's lifetime.
   */
  private Hashtable fileCache = new Hashtable();

  /**
   * Synchronized so that simultaneous first calls build a single instance; a failing constructor
   * leaves instance null, so the next call tries again.
   */
  public static synchronized ScheduledDataManager getInstance() throws oz.server.ManagerException {
    if (instance == null) {
      instance = new ScheduledDataManager();
    }
    return instance;
  }

  private ScheduledDataManager() throws oz.server.ManagerException {
    try {
      oz.util.SortProperties sp = new SortProperties();

      // Bare standalone mode uses built-in settings with the feature disabled instead of reading
      // the schedule configuration file.
      if (oz.server.OZServer.isBareStandAlone) {
        StringBuilder sb = new StringBuilder();
        sb.append(useScheduledDataKey+"=false\n");
        sb.append(datamodulePathKey + "=%OZ_HOME%/scheduled_data\n");
        java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.StringReader(sb.toString()));
        sp.load(reader);

      } else {

        scheduleConfigFile = oz.server.PathProperties.getInstance().getScheduleConfigureFileName();
        java.io.InputStream is = new BufferedInputStream(new java.io.FileInputStream(scheduleConfigFile));
        sp.load(is);
      }
      applyProperties(sp);
      // Must follow applyProperties, because sdmPath is only resolved there.
      this.store = new ScheduledDataStore(sdmPath);

    } catch (OZConfigurationException cpe) {
      throw new oz.server.ManagerException(cpe.getErrorCode(), "", cpe.getMessage());
    } catch (java.io.FileNotFoundException fnfe) {
      // Caught before IOException because FileNotFoundException is its subclass.
      throw new oz.server.ManagerException(15001001, "", "Can't find property file; " + fnfe.getMessage(), fnfe);
    } catch (java.io.IOException ioe) {
      throw new oz.server.ManagerException(15001002, "", "Failed read the property file; " + ioe.getMessage(), ioe);
    }
  }

  public boolean isEnabled() {
    return useScheduledData;
  }

  public String getSdmPath() {
    return this.sdmPath;
  }


  public boolean createSdmDirectory(String dir_name) {
    return this.store.createDirectory(dir_name);
  }

  /**
   * Write IDataModule handed.
   * @param categoryName String
   * @param reportName String
   * @param parameters Parameter[]
   * @param data byte[]
   * @return boolean
   */
  public boolean writeDataModule(String categoryName, String reportName, Parameter[] parameters,  byte[] data) throws ScheduledDataException {

    // Sorts the caller's array by name in place, so input order does not matter: b=2,a=1 gives
    // "Parameter[a=1][b=2]".
    String e_query = store.makeParameterKey(parameters);
    String hashval = store.makeHashCode(categoryName, reportName, e_query);
    // Built from characters 0 and 8 of the hash, e.g. "c/f/".
    String dir_path = store.hashDirectory(hashval);
    store.createDirectory(dir_path);
    // Reuses the name of an existing file whose stored parameters all match, otherwise creates
    // hash_sequence_query_timestamp.sdm.
    String filename = store.resolveFileName(hashval, dir_path, categoryName, reportName, parameters);

    cat.debug("write ScheduledDataModule :" + filename);  
      
    // dir_path ends in "/", so the result is e.g. "c/f/name.sdm"; writeSdmFile then adds the
    // leading slash.
    return writeSdmFile(dir_path+ filename, data);
  }

  /**
   * Thread safe writeFile
   * @param filename String
   * @param data byte[]
   * @return boolean
   */

  public boolean writeSdmFile(String filename, byte[] data) {
    // The leading slash makes the semaphore name equal the one readDataModule uses for the same
    // file.
    if (!filename.startsWith("/"))
      filename = "/"+filename;

    OZSemaphore semaphore = OZSemaphore.getInstance(filename);
    int currConcurrentProc = 0;
    // Released in finally so a failing write cannot leave the path locked; store.writeFile reports
    // errors by returning false.
    semaphore.lock();
    try {
      return store.writeFile(filename, data);
    } finally {
      semaphore.unlock();
    }
  }

  /**
   * Get IDataModule from SDM file.
   * @param categoryName String
   * @param reportName String
   * @param parameters Parameter[]
   * @throws ScheduledDataException
   * @return IDataModule
   */
  public IDataModule findDataModule(String categoryName, String reportName, Parameter[] parameters) throws ScheduledDataException {

    long start_time = System.currentTimeMillis();
    IDataModule idm = null;

    String e_query = store.makeParameterKey(parameters);
    String filename = null;
    String key = categoryName+"/"+ reportName + e_query;

    // check hashtable
    synchronized (fileCache) {
      // The whole search runs inside the fileCache monitor, so lookups of any key run one at a
      // time here.
      filename = (String)fileCache.get(key);
      if (filename == null) {
        // search file
        logDebug("Searching SDM file : " + key);
        Vector v_sdm_files = store.listMatchingFiles(categoryName, reportName, e_query);

        for (int i=0; i<v_sdm_files.size(); i++) {

          // The store returns null when the file's time, cut to seconds, is not later than this
          // value; starting at 0 lets any existing file be read.
          long[] lastModified = {0};
          String currFile = (String)v_sdm_files.elementAt(i);    

          logDebug("Read :"+currFile);  
          idm = readDataModule(currFile, lastModified);
          // A file that fails to read or has different parameters resets idm, so a rejected module
          // is never returned.
          if (null != idm && store.matchesParameters(idm, parameters)) {
            filename = currFile;
            fileCache.put(key, filename);
            logDebug("Found SDM file : " + filename);  
            break;
          } else {
            idm = null;
          }
        }
      } else {
        logDebug("Got " + reportName + "'(s) SDM file name from the hash table");
      }
    }

    // On a cache hit idm is still null, so the file is read here outside the lock; a deleted file
    // makes the store throw code 15001004.
    if (filename != null && idm == null) {
      idm = readDataModule(filename, new long[]{0});
    }

    if (idm != null) {
      logDebug("Hit ScheduledDataModule");
    }
    logDebug(formatReadStats(start_time, System.currentTimeMillis()));

    return idm;
  }

  /**
   * Static and shared by all lookups; changed only inside the synchronized formatReadStats.
   */
  private static long requestCount = 0;
  private static long totalElapsed = 0;
  private static long maxElapsed = Long.MIN_VALUE;
  private static long minElapsed = Long.MAX_VALUE;
  /**
   * Example: times 5 and 15 give average 20/2 = 10 over 2 requests and max diff 15-5 = 10.
   */
  private synchronized static String formatReadStats(long startTime, long endTime) {
    long elapsed = (endTime - startTime);

    maxElapsed = Math.max(maxElapsed, elapsed);
    minElapsed = Math.min(minElapsed, elapsed);
    totalElapsed += elapsed;

    requestCount++;

    StringBuffer sb = new StringBuffer();

    sb.append("SDM read speed : "+ elapsed);
    sb.append(", average : "+ totalElapsed/requestCount +"/" + requestCount + " request");
    sb.append(", max diff : " + (maxElapsed-minElapsed));

    return sb.toString(); 
  }

  /**
   * Thread safe readDataModule
   * @param filename String
   * @param last_modified_time long[]
   * @throws ScheduledDataException
   * @return IDataModule
   */
  public IDataModule readDataModule(String filename, long[] last_modified_time) throws ScheduledDataException {

    if (!filename.startsWith("/"))
      filename = "/"+filename;

    String thread_name = null;
    OZSemaphore semaphore = OZSemaphore.getInstance(filename);
    semaphore.acquire();
    try {
       return store.readDataModule(filename, last_modified_time);
    } finally {
      semaphore.release();
    }
  }

  /**
   * Apply properties.
   * @param sp SortProperties
   * @throws OZConfigurationException
   */
  public void applyProperties(SortProperties sp) throws oz.server.OZConfigurationException {
    // use_scheduled_data must be a boolean string, otherwise code 14001002 is thrown.
    String key = "";
    ValueUtil vu=ValueUtil.getInstance();

    key = this.useScheduledDataKey;
    String value = sp.getProperty(key, "false");

    if (vu.isBooleanString(value)) {
      this.useScheduledData = value.equalsIgnoreCase("true");
    } else {
      throw new oz.server.OZConfigurationException(14001002, value + " is incorrect value.");
    }

    key = this.datamodulePathKey;
    value = sp.getProperty(key, "%OZ_HOME%/scheduled_data");

    // %OZ_HOME% is replaced first, then backslashes become slashes, e.g. "C:\oz\sd" becomes
    // "C:/oz/sd".
    String replaced = oz.server.PathProperties.getInstance().replaceOZHOME(value);
    this.realDmPath = vu.replace(value.trim(),"\\","/");
    this.sdmPath = vu.replace(replaced.trim(),"\\","/");

    // Bare standalone mode never creates the directory; elsewhere a failed mkdirs throws code
    // 15001000.
    if (!oz.server.OZServer.isBareStandAlone) {
      File ff = new File(oz.util.path.PathNormalizer.normalize(sdmPath));
      if (!ff.exists()) {
        if (!ff.mkdirs()) {
          cat.debug("can not create ScheduledData :" + sdmPath);
          throw new oz.server.OZConfigurationException(15001000, "can not create ScheduledData :" + sdmPath);
        }
        cat.debug("ScheduledData file directory: '" + sdmPath + "' not exist. create it.");
      }
    }

    // Example: "abc" fails parsing and "0" fails the positive check; both end as 10.
    String maxConcurrentStr = sp.getProperty(maxConcurrentKey, defaultMaxConcurrent);
    try {
      this.maxConcurrentProcess = Integer.parseInt(maxConcurrentStr);
    } catch (NumberFormatException e) {
      cat.debug("Value of " + maxConcurrentKey + " is illegal. (" + maxConcurrentStr + ") Default value will be applied.");
      this.maxConcurrentProcess = Integer.parseInt(defaultMaxConcurrent);
    }
    if (this.maxConcurrentProcess <= 0) {
      cat.debug("Value of " + maxConcurrentKey + " must be positive. (" + maxConcurrentStr + ") Default value will be applied.");
      this.maxConcurrentProcess = Integer.parseInt(defaultMaxConcurrent);
    }
    // A static setting, so it applies to every named semaphore, not only this manager's.
    OZSemaphore.setMaxConcurrentProcess(this.maxConcurrentProcess);

  }

  /**
   * Drops only the static reference; the next getInstance rereads the configuration and starts
   * with an empty cache.
   */
  public void reset(){
    instance = null;
  }

  public void logDebug(String msg) {
     // A non-empty thread-local value sends the message to forceDebug at FORCEDEBUG priority.
     if(!StringUtil2.isEmpty(oz.OZThreadLocal.get())){
        forceDebug.setPriority("FORCEDEBUG");
        forceDebug.debug(msg);
      }else
        cat.debug(msg);  
   }
}
