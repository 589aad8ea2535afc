/*
 * Adapts one memcached group to ICache by casting each key to String, so a non-String key throws
 * ClassCastException.
 */
package com.ai.ipu.server.cache.impl;

import com.ai.ipu.server.cache.intf.ICache;
import com.ai.ipu.server.cache.intf.IMemCache;

/**
 * 基于IMemCache实现ICache
 */
public class MCache implements ICache {
	private IMemCache memCache;
	
	public MCache(IMemCache memCache){
		this.memCache = memCache;
	}

	@Override
	public void put(Object key, Object value) throws Exception {
		memCache.set((String) key, value);
	}

	@Override
	public Object get(Object key) throws Exception {
		return memCache.get((String) key);
	}

	@Override
	public boolean remove(Object key) throws Exception {
		return memCache.delete((String) key);
	}

	@Override
	public void clear() throws Exception {
		// The cast holds because MemCacheFactory only stores MemCache objects; flushing empties
		// every server of the group, not only this cache's keys.
		if(memCache!=null){
			((MemCache)memCache).clear();
		}
	}

}
