package oz.framework.cache;

import static org.junit.Assert.*;

import java.io.StringReader;

import org.junit.Test;

import oz.util.SortProperties;

public class CacheConfigTest {

	private static CacheConfig load(String text) throws Exception {
		SortProperties props = new SortProperties();
		props.load(new StringReader(text));
		CacheConfig config = new CacheConfig();
		config.loadConfig("dm", props);
		return config;
	}

	@Test
	public void cacheIsEnabledOnlyWhenActiveWithAMemoryLimitOrADiskCache() throws Exception {
		CacheConfig memory = load("dm.active=true\ndm.memoryCacheValidTime=60\ndm.freeMemoryPercentage=80\n");
		assertTrue(memory.isCacheEnabled());
		assertEquals(60, memory.getMemoryValidTime());
		assertEquals(80, memory.getFreeMemoryPercentage());

		assertTrue(load("dm.active=true\ndm.diskCacheValidTime=30\n").isCacheEnabled());

		CacheConfig noLimit = load("dm.active=true\ndm.memoryCacheValidTime=60\n");
		assertEquals(100, noLimit.getFreeMemoryPercentage());
		assertFalse(noLimit.isCacheEnabled());

		assertFalse(load("dm.active=false\ndm.diskCacheValidTime=30\n").isCacheEnabled());
	}
}
