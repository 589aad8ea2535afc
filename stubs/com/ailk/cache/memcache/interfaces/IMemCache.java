// Stand-in for the maker's cache library (com.ailk.cache), which no registry serves: written from its callers in this project.
package com.ailk.cache.memcache.interfaces;

public interface IMemCache {

	boolean set(String key, Object value);

	Object get(String key);

	boolean delete(String key);

	/** Empties the servers of this cache. */
	void clear();
}
