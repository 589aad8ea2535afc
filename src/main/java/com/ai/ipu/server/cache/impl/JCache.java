/*
 * Keeps entries in a HashMap owned by each instance, so data stays in this JVM and each
 * CacheFactory name has a separate map.
 */
package com.ai.ipu.server.cache.impl;

import com.ai.ipu.server.cache.intf.ICache;

import java.util.HashMap;

/**
 * 内存扩展，本扩展是将数据直接存放在JVM中
 */
public class JCache implements ICache {

    private HashMap cacheMap;

    public JCache()
    {
        cacheMap = new HashMap();
    }

    @Override
	public void put(Object key, Object value) throws Exception {
        cacheMap.put(key, value);
    }

    @Override
	public Object get(Object key) throws Exception {
        return cacheMap.get(key);
    }

    @Override
	public boolean remove(Object key) throws Exception {
        // False both for an absent key and for a key whose stored value was null.
        Object value = cacheMap.remove(key);
        if (value != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
	public void clear() throws Exception {
    cacheMap.clear();
    }
}
