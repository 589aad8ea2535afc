/*
 * Presents up to three memcached groups as one IMemCache. Writes, deletes and counter changes go
 * to every member in array order. Reads use a rotating counter to choose the starting member and
 * ask the following members after a miss. Members are looked up through MemCacheFactory.getCache
 * when the cluster is built, so each name must be a group loaded from memcache.properties. The
 * counter is a plain instance field that every caller of the shared cluster changes.
 */
package com.ai.ipu.server.cache.impl;

import com.ai.ipu.server.cache.MemCacheFactory;
import com.ai.ipu.server.cache.intf.IMemCache;
import com.ai.ipu.server.util.MobileServerException;

import java.util.Map;

/**
 * 集群缓存
 */
public class MemCluster implements IMemCache {
	/**
	 * Members in the order the names were given; an unknown name leaves a null entry.
	 */
	private IMemCache[] memCaches;
	private int cacheLength;

	public MemCluster(String... cacheNames) {
		cacheLength = cacheNames.length;
		if (cacheLength>3) {
			// With zero names the array is empty, and getIndex's modulo by zero throws
			// ArithmeticException on the first read.
			throw new MobileServerException("memcache集群服务数不能超过3个");
		}
		memCaches = new IMemCache[cacheLength];
		for (int i=0;i<cacheLength;i++) {
			memCaches[i] = MemCacheFactory.getCache(cacheNames[i]);
		}
	}
	/**
	 * 负载均衡策略:轮询使用，如果有一台查询失败，就换另一个集群尝试一次,最多不能超过3个集群
	 */
	@Override
	public boolean keyExists(String cacheKey) {
		// Reads start from the rotating index. A miss then tries the next cacheLength-1 members,
		// so each member is asked at most once.
		boolean exists = memCaches[getIndex()].keyExists(cacheKey);
		if (!exists) {
			for (int i=0;i<cacheLength-1;i++) {
				exists = memCaches[getIndex()].keyExists(cacheKey);
				if (exists) return exists;
			}
			return exists;
		}
		return exists;
	}

	@Override
	public Object get(String cacheKey) {
		// With two members and counter 4, the read starts at member 0; on a miss counter 5 selects
		// member 1.
		int index = getIndex();
		Object result = memCaches[index].get(cacheKey);
		if (result == null) {
			for (int i=0;i<cacheLength-1;i++) {
				result = memCaches[getIndex()].get(cacheKey);
				if (result != null) return result;
			}
			return result;
		}
		return result;
	}

	@Override
	public Map<String, Object> getMulti(String[] keys) {
		Map<String, Object> result = memCaches[getIndex()].getMulti(keys);
		// Only null triggers the fallback; an empty map is returned as a result.
		if (result == null) {
			for (int i=0;i<cacheLength-1;i++) {
				result = memCaches[getIndex()].getMulti(keys);
				if (result != null) return result;
			}
			return result;
		}
		return result;
	}

	@Override
	public boolean set(String cacheKey, Object value) {
		boolean success = false;
		// True if any member accepted the write; a failing member does not stop the writes to the
		// rest.
		for (IMemCache memCache : memCaches) {
			boolean done = memCache.set(cacheKey, value);
			if(done) success = done;
		}
		return success;
	}

	@Override
	public boolean set(String cacheKey, Object value, long secondTimeout) {
		boolean success = false;
		for (IMemCache memCache : memCaches) {
			boolean done = memCache.set(cacheKey, value, secondTimeout);
			if(done) success = done;
		}
		return success;
	}

	@Override
	public boolean delete(String cacheKey) {
		boolean success = false;
		for (IMemCache memCache : memCaches) {
			boolean done = memCache.delete(cacheKey);
			if(done) success = done;
		}
		return success;
	}

	@Override
	public long incr(String cacheKey) {
		long r = 0;
		// Every member is changed, and the value returned is the last member's; members at 3 and 7
		// become 4 and 8, and 8 is returned.
		for (IMemCache memCache : memCaches) {
			r = memCache.incr(cacheKey);
		}
		return r;
	}

	@Override
	public long incr(String cacheKey, long inc) {
		long r = 0;
		for (IMemCache memCache : memCaches) {
			r = memCache.incr(cacheKey, inc);
		}
		return r;
	}

	@Override
	public long decr(String cacheKey) {
		long r = 0;
		for (IMemCache memCache : memCaches) {
			r = memCache.decr(cacheKey);
		}
		return r;
	}

	@Override
	public long decr(String cacheKey, long inc) {
		long r = 0;
		for (IMemCache memCache : memCaches) {
			r = memCache.decr(cacheKey, inc);
		}
		return r;
	}

	int counter = 0;int max = 9999; 
	private int getIndex() {
		// Once counter passes 9999 it drops by 9999, so 10000 becomes 1 and the counter stays well
		// clear of int overflow.
		counter = counter > max ? counter -max : counter;
		return counter++%cacheLength;
	}

}
