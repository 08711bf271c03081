package oz.framework.cache;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import oz.framework.log.OZLogManager;
import oz.server.ManagerException;
import oz.server.PathProperties;
import oz.server.servlet.OZHttpServletRequest;
import oz.util.SortProperties;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * The server's cache framework, configured by cachemngr.properties:
 * <ul>
 * <li>datamodule.* (CacheConfig keys active, memoryCacheValidTime, diskCacheValidTime, freeMemoryPercentage,
 * times in seconds): the responses of data module requests (Cacheable), kept in memory while at least
 * freeMemoryPercentage % of the heap is free, else on disk, until their valid time is over;</li>
 * <li>report.*: the report results of the HTTP export (getReportCache, files of ServerBindCache);</li>
 * <li>CacheDirectory (default %OZ_HOME%/cache) and FileNamePrefix (of data module files, default "ozdm").</li>
 * </ul>
 * It also keeps the binding state of each cache key while a request binds it (0 binding, 1 done).
 */
public class CacheFrameworkManager {

	private static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".cache.CacheFrameworkManager");

	private static final String DEFAULT_PREFIX = "ozdm";
	private static CacheFrameworkManager instance = null;

	private final String configPath;
	private SortProperties properties = new SortProperties();
	private CacheConfig dataModuleConfig = new CacheConfig();
	private CacheConfig reportConfig = new CacheConfig();
	private String cacheDirectory;
	private String fileNamePrefix = DEFAULT_PREFIX;

	private final Hashtable bindingStates = new Hashtable();
	private final Hashtable entries = new Hashtable();
	private final ReportCache reportCache = new ReportCache();

	/** A kept response: in memory (data) or in a file. */
	private static final class Entry {
		final byte[] data;
		final File file;
		final long time = System.currentTimeMillis();
		final long validTime;

		Entry(byte[] data, File file, long validTime) {
			this.data = data;
			this.file = file;
			this.validTime = validTime;
		}

		boolean isExpired() {
			return System.currentTimeMillis() - time > validTime;
		}

		void discard() {
			if (file != null && file.exists() && !file.delete()) {
				cat.debug("Fail to delete " + file.getAbsolutePath());
			}
		}
	}

	public static synchronized CacheFrameworkManager getInstance() throws ManagerException {
		if (instance == null) {
			instance = new CacheFrameworkManager(PathProperties.getInstance().getCacheConfigureFileName());
		}
		return instance;
	}

	private CacheFrameworkManager(String configPath) throws ManagerException {
		this.configPath = configPath;
		try {
			load();
		} catch (CacheFrameworkException e) {
			throw new ManagerException(e.getErrorCode(), "Cache Framework Manager", e.getMessage(), e);
		}
	}

	private void load() throws CacheFrameworkException {
		SortProperties props = new SortProperties();
		File file = new File(configPath);
		if (file.exists()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(file);
				props.load(in);
			} catch (IOException e) {
				throw new CacheFrameworkException(17101000, "[File Name : " + configPath + "] Fail to read this configuration file. " + e.getMessage(), e);
			} finally {
				try {
					if (in != null) in.close();
				} catch (IOException e) {
				}
			}
		} else {
			cat.debug("can't find " + configPath + ", the cache is not used");
		}
		apply(props);
	}

	private synchronized void apply(SortProperties props) {
		properties = props;
		CacheConfig dm = new CacheConfig();
		dm.loadConfig("datamodule", props);
		CacheConfig report = new CacheConfig();
		report.loadConfig("report", props);
		dataModuleConfig = dm;
		reportConfig = report;
		cacheDirectory = PathProperties.getInstance().replaceOZHOME(props.getProperty("CacheDirectory", "%OZ_HOME%/cache"));
		fileNamePrefix = props.getProperty("FileNamePrefix", DEFAULT_PREFIX);
		cat.info("Data module cache " + (dm.isCacheEnabled() ? "enabled" : "disabled") + ", report cache "
				+ (report.isCacheEnabled() ? "enabled" : "disabled") + ".");
		if (!dm.isCacheEnabled()) clear();
	}

	/** The prefix of the files of file data modules. */
	public static String getFileNamePrefix() {
		CacheFrameworkManager manager = instance;
		return manager == null ? DEFAULT_PREFIX : manager.fileNamePrefix;
	}

	/** True if the data module cache or the report cache is used. */
	public boolean isEnabled() {
		return dataModuleConfig.isCacheEnabled() || reportConfig.isCacheEnabled();
	}

	public String getCacheDirectoryPath() {
		return cacheDirectory;
	}

	/** How long (seconds) a report result stays valid. */
	public int getCacheValidTime() {
		return reportConfig.getDiskValidTime() > 0 ? reportConfig.getDiskValidTime() : reportConfig.getMemoryValidTime();
	}

	public ReportCache getReportCache() {
		return reportCache;
	}

	//////////////////////////////////////////////////////////////////
	// binding states

	/**
	 * @return -1 if responses of this key are not cached, 1 if a request binds (or bound) the key, else 0
	 */
	public int hasValidCacheKey(String cacheKey) throws ManagerException {
		if (cacheKey == null || !dataModuleConfig.isCacheEnabled()) return -1;
		return bindingStates.containsKey(cacheKey) ? 1 : 0;
	}

	public void insertCacheBindingState(String cacheKey, int state) throws ManagerException {
		if (cacheKey != null) bindingStates.put(cacheKey, Integer.valueOf(state));
	}

	/** @return the binding state of the key, -1 if it has none */
	public int getCacheBindingState(String cacheKey) throws ManagerException {
		Integer state = cacheKey == null ? null : (Integer)bindingStates.get(cacheKey);
		return state == null ? -1 : state.intValue();
	}

	public void deleteCacheBindingState(String cacheKey) throws ManagerException {
		if (cacheKey != null) bindingStates.remove(cacheKey);
	}

	//////////////////////////////////////////////////////////////////
	// responses

	/** The response kept for the request, if still valid. */
	public CacheResult lookup(Cacheable request) throws CacheFrameworkException {
		String key = request.getCacheKey();
		if (key == null || !dataModuleConfig.isCacheEnabled()) return new CacheResult(key, null);
		Entry entry;
		synchronized (this) {
			entry = (Entry)entries.get(key);
			if (entry != null && entry.isExpired()) {
				entries.remove(key);
				entry.discard();
				entry = null;
			}
		}
		if (entry == null) return new CacheResult(key, null);
		if (entry.data != null) return new CacheResult(key, entry.data);
		try {
			return new CacheResult(key, Files.readAllBytes(entry.file.toPath()));
		} catch (IOException e) {
			removeCache(key);
			throw new CacheFrameworkException(17101002, "Fail to read the cached response of " + key + " : " + e.getMessage(), e);
		}
	}

	public CacheResult getCacheResult(Cacheable request) throws ManagerException, CacheFrameworkException {
		return lookup(request);
	}

	/** Keeps the response of the request (in memory if enough of the heap is free, else on disk). */
	public void registerResponse(Cacheable request, CacheResult result) throws ManagerException, CacheFrameworkException {
		String key = request.getCacheKey();
		byte[] data = request.getCacheObject();
		CacheConfig config = dataModuleConfig;
		if (key == null || data == null || !config.isCacheEnabled()) return;

		Entry entry = null;
		if (config.getMemoryValidTime() > 0 && freeMemoryPercentage() >= config.getFreeMemoryPercentage()) {
			entry = new Entry(data, null, config.getMemoryValidTime() * 1000L);
		} else if (config.getDiskValidTime() > 0) {
			try {
				File dir = new File(cacheDirectory);
				if (!dir.exists() && !dir.mkdirs()) throw new IOException("Can't make directory : " + dir.getAbsolutePath());
				File file = File.createTempFile(fileNamePrefix.length() < 3 ? "ozdm" : fileNamePrefix, ".cache", dir);
				FileOutputStream out = new FileOutputStream(file);
				try {
					out.write(data);
				} finally {
					out.close();
				}
				entry = new Entry(null, file, config.getDiskValidTime() * 1000L);
			} catch (IOException e) {
				throw new CacheFrameworkException(17101003, "Fail to keep the response of " + key + " : " + e.getMessage(), e);
			}
		}
		if (entry == null) return;
		Entry old;
		synchronized (this) {
			old = (Entry)entries.put(key, entry);
		}
		if (old != null) old.discard();
	}

	private static int freeMemoryPercentage() {
		Runtime rt = Runtime.getRuntime();
		long used = rt.totalMemory() - rt.freeMemory();
		return (int)((rt.maxMemory() - used) * 100 / rt.maxMemory());
	}

	public void clearCachedResponse(Cacheable request) throws ManagerException {
		removeCache(request.getCacheKey());
	}

	/** Drops the response kept under the key; a null or empty key drops all. */
	public void removeCache(String cacheKey) {
		if (cacheKey == null || cacheKey.length() == 0) {
			clear();
			return;
		}
		Entry entry;
		synchronized (this) {
			entry = (Entry)entries.remove(cacheKey);
		}
		if (entry != null) entry.discard();
	}

	private void clear() {
		Vector all;
		synchronized (this) {
			all = new Vector(entries.values());
			entries.clear();
		}
		for (int i = 0; i < all.size(); i++) ((Entry)all.elementAt(i)).discard();
	}

	//////////////////////////////////////////////////////////////////
	// configuration

	public SortProperties getProperty() {
		try {
			return properties.clone();
		} catch (CloneNotSupportedException e) {
			return properties;
		}
	}

	/** Saves the given configuration to cachemngr.properties; refresh applies it. */
	public void setProperty(SortProperties props) throws CacheFrameworkException {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(configPath, false);
			props.save(out, "configuration of OZ Cache Framework");
		} catch (IOException e) {
			throw new CacheFrameworkException(17101001, "[File Name : " + configPath + "] Fail to save this configuration file. " + e.getMessage(), e);
		} finally {
			try {
				if (out != null) out.close();
			} catch (IOException e) {
			}
		}
	}

	/** Reads cachemngr.properties again. */
	public void refresh() throws CacheFrameworkException {
		load();
	}

	public void release() {
		clear();
		bindingStates.clear();
		reportCache.cache.clear();
		instance = null;
	}

	/** The report result cache of the HTTP export: files of a ServerBindCache, used while report.* is enabled. */
	public final class ReportCache {

		private final ServerBindCache cache = new ServerBindCache();

		public byte[] getCachedData(Hashtable key, OZHttpServletRequest req, long[] lastUpdateTime) {
			if (!reportConfig.isCacheEnabled()) return null;
			return cache.readCache(key, req, lastUpdateTime);
		}

		public void putCachedData(Hashtable key, Vector lastUpdateTime, byte[] data, long[] cacheUsedLastUpdateTime, Hashtable sessionAttributes) {
			if (!reportConfig.isCacheEnabled()) return;
			cache.writeCache(key, lastUpdateTime, data, cacheUsedLastUpdateTime, sessionAttributes);
		}
	}
}
