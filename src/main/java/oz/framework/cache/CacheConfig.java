/*
 * Holds cache settings read from a SortProperties under a caller-chosen key prefix, starting from
 * the constructor's defaults until loadConfig is called. loadConfig reads four keys, then derives
 * the single cacheEnabled flag that the getters expose alongside the raw values.
 */
package oz.framework.cache;

import oz.util.SortProperties;
import oz.util.StringUtil2;

public class CacheConfig {
	private String keyPrefix;
	private boolean cacheActive;
	private int memoryValidTime;
	private int diskValidTime;
	private int freeMemoryPercentage;
	private boolean cacheEnabled;
	
	public CacheConfig() {
		keyPrefix = "";
		cacheActive = false;
		memoryValidTime = 0;
		diskValidTime = 0;
		freeMemoryPercentage = 100;
		cacheEnabled = false;
	}
	
	/**
	 * config must be non-null, since it is read directly; each call overwrites the prefix and the
	 * four read values, with keys formed as prefix plus ".active", ".memoryCacheValidTime",
	 * ".diskCacheValidTime" and ".freeMemoryPercentage".
	 */
	public void loadConfig(String keyPrefix, SortProperties config) {
		this.keyPrefix = keyPrefix;
		
		this.cacheActive = StringUtil2.toBoolean(config.getProperty(this.keyPrefix + ".active"));
		this.memoryValidTime = StringUtil2.toInt(config.getProperty(this.keyPrefix + ".memoryCacheValidTime"));
		this.diskValidTime = StringUtil2.toInt(config.getProperty(this.keyPrefix + ".diskCacheValidTime"));
		// Only this key has an explicit fallback of 100.
		this.freeMemoryPercentage = StringUtil2.toInt(config.getProperty(this.keyPrefix + ".freeMemoryPercentage"), 100);
		
		// enabled only when active and either a memory cache with a free-memory limit or a disk cache is configured
		if (this.cacheActive && ((this.memoryValidTime > 0 && this.freeMemoryPercentage < 100) || this.diskValidTime > 0)) {
			// Example: active true, memory time 60, free memory 80 and disk time 0 sets this; the
			// same with free memory 100 does not. The flag is only ever set here, never cleared.
			this.cacheEnabled = true;
		}
	}
	
	public int getMemoryValidTime() {
		return this.memoryValidTime;
	}
	
	public int getDiskValidTime() {
		return this.diskValidTime;
	}
	
	public int getFreeMemoryPercentage() {
		return this.freeMemoryPercentage;
	}
	
	public boolean isCacheEnabled() {
		return this.cacheEnabled;
	}
}
