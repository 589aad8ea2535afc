/*
 * Hands out one ICache per cache name, creating it on the first request and keeping it in a static
 * concurrent map for the life of the class. The backend comes from the "cache" setting in
 * MobileConfig, which defaults to "jvm". When the setting is "mem", a memcache.properties file on
 * the classpath selects MCache, and otherwise memcache.xml selects MCacheXML. Every other case
 * yields an in-process JCache. Creation runs under the class lock with a second lookup, so
 * concurrent first callers share one instance.
 */
package com.ai.ipu.server.cache;

import com.ai.ipu.basic.file.FileUtil;
import com.ai.ipu.server.cache.impl.JCache;
import com.ai.ipu.server.cache.impl.MCache;
import com.ai.ipu.server.cache.impl.MCacheXML;
import com.ai.ipu.server.cache.intf.ICache;
import com.ai.ipu.server.config.MobileConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class CacheFactory {
    private static transient Logger log = Logger.getLogger(CacheFactory.class);

    /**
     * Cache name to instance; entries are only added, never replaced or removed.
     */
    private static Map<String, ICache> caches = new ConcurrentHashMap<String, ICache>();

    private static final String MEMCACHE_PROPERTIES = "memcache.properties";
    private static final String MEMCACHE_XML = "memcache.xml";

    public static ICache getCache(String cacheName) throws Exception
    {
        ICache cache = caches.get(cacheName);
        if (null == cache)
        { // 双重检查
            synchronized (CacheFactory.class) {
                // A second thread that passed the outer null check takes the instance stored by
                // the first.
                if (null!=caches.get(cacheName)) {
                    return caches.get(cacheName);
                }
                cache = createCache(cacheName);
                caches.put(cacheName, cache);
                if (log.isInfoEnabled()) {
                    log.info("初始化缓存"+cacheName+"成功");
                }
            }
        }
        return cache;
    }

    private static ICache createCache(String cacheName) throws Exception
    {
        String cache = MobileConfig.getValue("cache", "jvm");
        // Only the exact string "mem" selects memcached; with "mem" set but neither file present,
        // control falls through to JCache.
        if(cache.equals("mem"))
        {
            if(FileUtil.checkFileInClasspath(MEMCACHE_PROPERTIES)) {
                // The cache name doubles as the memcached group name from memcache.properties;
                // MemCacheFactory returns null for a group it did not load.
                return new MCache(MemCacheFactory.getCache(cacheName));
            }else if(FileUtil.checkFileInClasspath(MEMCACHE_XML)){
            	return new MCacheXML(com.ailk.cache.memcache.MemCacheFactory.getCache(cacheName));
            }
        }

        return new JCache();
    }

}
