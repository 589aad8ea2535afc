/*
 * Builds one memcached pool per group from memcache.properties when the class is first loaded, and
 * looks them up by group name. It also builds and keeps MemCluster instances that span several
 * groups. A group's name is the second dot-separated part of each property key. Any exception
 * while loading is logged and ends the loop, so only groups handled before it stay registered, and
 * HashSet order decides which those are. getCache never creates a pool; it only reads what the
 * static block stored.
 */
package com.ai.ipu.server.cache;

import com.ai.ipu.server.cache.impl.MemCache;
import com.ai.ipu.server.cache.impl.MemCluster;
import com.ai.ipu.server.cache.intf.IMemCache;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MemCacheFactory {
    private static transient Logger log = Logger.getLogger(MemCacheFactory.class);

    /**
     * Group name to pool, filled only by the static initializer.
     */
    private static Map<String, IMemCache> caches = new ConcurrentHashMap<String, IMemCache>();

    private static final String MEMCACHE_PROPERTIES = "memcache.properties";

    /**
     * MemCluster instances keyed by the text of Arrays.hashCode over the requested names, so the
     * key depends on the names and their order.
     */
    private static Map<String, IMemCache> cacheCluster = new ConcurrentHashMap<String, IMemCache>();

    static {
        InputStream ins = null;
        try {
            // 加载文件
            ins = CacheFactory.class.getClassLoader().getResourceAsStream(MEMCACHE_PROPERTIES);
            // A missing file throws here, the catch only logs it, and caches stays empty, so every
            // getCache call then returns null.
            if (null == ins) {
                throw new FileNotFoundException(MEMCACHE_PROPERTIES);
            }

            Properties props = new Properties();
            props.load(ins);

            // ----------------------
            // 连接池初始化策略
            // ----------------------
            Set<String> groups = getGroups(props);
            for (String group : groups) {
                // 哈希算法
                int hashing_alg = Integer.parseInt(props.getProperty("memcache." + group + ".hashing_alg", "0"));

                String init_conn = props.getProperty("memcache." + group + ".init_conn", "5");
                String min_conn = props.getProperty("memcache." + group + ".min_conn", "5");
                String max_conn = props.getProperty("memcache." + group + ".max_conn", "20");
                String max_idle = props.getProperty("memcache." + group + ".max_idle", "60000");// socket最大空闲时间
                String maint_sleep = props.getProperty("memcache." + group + ".maint_sleep", "30");
                // 集群地址，排序后保证顺序一致
                String cluster = props.getProperty("memcache." + group + ".cluster");

                // A group with no cluster property makes split return null and the sort throw,
                // which ends the loop through the catch.
                String[] address = StringUtils.split(cluster, ',');
                Arrays.sort(address);

                IMemCache cache = new MemCache(group, Integer.parseInt(init_conn), Integer.parseInt(min_conn), Integer.parseInt(max_conn), Integer.parseInt(max_idle), Integer.parseInt(maint_sleep), address,
                        hashing_alg);
                log.info("Memcached连接初始化成功，分组组名:" + group);
                caches.put(group, cache);
            }

        } catch (Exception e) {
            // Only the message is logged; class loading still succeeds.
            log.error(e.getMessage());
        } finally {
            if (null != ins) {
                try {
                    ins.close();
                } catch (IOException e) {
                    log.error(e.getMessage());
                }
            }
        }
    }

    private MemCacheFactory()
    {

    }

    public static IMemCache getCache(String cacheName)
    {
        IMemCache cache = caches.get(cacheName);
        if (null == cache) {
            // Null is logged and still returned; callers such as CacheFactory and MemCluster
            // receive it unchanged.
            log.error("缓存池中没有可用的连接cacheName=" + cacheName + "，请确认缓存地址是否配置正确、缓存是否开启!");
        }
        return cache;
    }

    private static Set<String> getGroups(Properties props)
    {
        Set<String> groups = new HashSet<String>();
        Set<String> keys = props.stringPropertyNames();
        for (String key : keys) {
            // For example "memcache.session_cache.max_conn" splits into three parts and adds group
            // session_cache; the first part is not checked against "memcache".
            String[] items = StringUtils.split(key, '.');
            if (items.length < 2) {
                log.error("memcache.properties格式有误！ " + key);
                continue;
            }
            groups.add(items[1]);
        }
        return groups;
    }

    public static IMemCache getCluster(String... cacheNames)
    {
       	String key = String.valueOf(Arrays.hashCode(cacheNames));
        IMemCache cluster = cacheCluster.get(key);
        if (null == cluster) { // 双重检查
            synchronized (MemCacheFactory.class) {
                // A thread that waited on the lock reuses the cluster stored by the thread that
                // held it.
                if (null!=cacheCluster.get(key)) {
                    return cacheCluster.get(key);
                }
            	cluster = new MemCluster(cacheNames);
                cacheCluster.put(key, cluster);
                if (log.isInfoEnabled()) {
                    log.info("初始化缓存集群"+key+"成功");
                }
            }
        }
        return cluster;
    }
    
}
