/*
 * Memcached operations by string key: existence check, single and batch reads, writes with or
 * without a timeout, deletion, and counters that step by one or by a given amount.
 */
package com.ai.ipu.server.cache.intf;

import java.util.Map;

/**
 * memcached缓存接口,单组(MemCache)与集群(MemCluster)的统一操作
 */
public interface IMemCache {

	public boolean keyExists(String cacheKey);

	public Object get(String cacheKey);

	public Map<String, Object> getMulti(String[] keys);

	public boolean set(String cacheKey, Object value);

	public boolean set(String cacheKey, Object value, long secondTimeout);

	public boolean delete(String cacheKey);

	public long incr(String cacheKey);

	public long incr(String cacheKey, long inc);

	public long decr(String cacheKey);

	public long decr(String cacheKey, long inc);
}
