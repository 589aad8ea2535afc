/*
 * Shared put, get, remove and clear operations, each allowed to throw, through which either cache
 * backend is driven alike.
 */
package com.ai.ipu.server.cache.intf;

/**
 * 缓存接口,JVM缓存与memcached缓存的统一操作
 */
public interface ICache {

	public void put(Object key, Object value) throws Exception;

	public Object get(Object key) throws Exception;

	public boolean remove(Object key) throws Exception;

	public void clear() throws Exception;
}
