// Stand-in for the com.danga.MemCached client, which is served only under its renamed release: hands on to com.whalin.MemCached.
package com.danga.MemCached;

import java.util.Date;
import java.util.Map;

public class MemCachedClient {
	private final com.whalin.MemCached.MemCachedClient client;

	public MemCachedClient(String poolName) {
		client = new com.whalin.MemCached.MemCachedClient(poolName);
	}

	public boolean keyExists(String key) {
		return client.keyExists(key);
	}

	public Object get(String key) {
		return client.get(key);
	}

	public Map<String, Object> getMulti(String[] keys) {
		return client.getMulti(keys);
	}

	public boolean set(String key, Object value) {
		return client.set(key, value);
	}

	public boolean set(String key, Object value, Date expiry) {
		return client.set(key, value, expiry);
	}

	public boolean delete(String key) {
		return client.delete(key);
	}

	public long incr(String key) {
		return client.incr(key);
	}

	public long incr(String key, long inc) {
		return client.incr(key, inc);
	}

	public long decr(String key) {
		return client.decr(key);
	}

	public long decr(String key, long inc) {
		return client.decr(key, inc);
	}

	public boolean flushAll() {
		return client.flushAll();
	}
}
