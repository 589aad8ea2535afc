/*
 * Adapts the IMemCache of the com.ailk.cache.memcache library to ICache; CacheFactory uses it when
 * memcache.xml is present. Keys are cast to String, so other key types throw ClassCastException.
 */
package com.ai.ipu.server.cache.impl;

import com.ai.ipu.server.cache.intf.ICache;
import com.ailk.cache.memcache.interfaces.IMemCache;

/**
 * 基于XML配置的IMemCache实现ICache
 */
public class MCacheXML implements ICache {
	private IMemCache memCache;
	
	public MCacheXML(IMemCache memCache){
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
		// Empties the servers of this cache, as MemCache.clear does for a group.
		if(memCache!=null){
			memCache.clear();
		}
	}

}
