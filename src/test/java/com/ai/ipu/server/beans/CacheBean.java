/*
 * Test bean that exposes cache operations as data actions. put, get, remove and clear go to the
 * session_cache from CacheFactory. set, memGet, delete, incr and decr go to a memory cache chosen
 * per request from GROUP or GROUPS. Every method answers its value under VALUE.
 */
package com.ai.ipu.server.beans;

import com.ai.ipu.server.cache.CacheFactory;
import com.ai.ipu.server.cache.MemCacheFactory;
import com.ai.ipu.server.cache.intf.ICache;
import com.ai.ipu.server.cache.intf.IMemCache;
import com.ai.ipu.server.frame.bean.AbstractBean;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

/** A user's bean over the caches: CacheFactory's session_cache, MemCacheFactory's GROUP or cluster of GROUPS. */
public class CacheBean extends AbstractBean {

	public IData put(IData param) throws Exception {
		getCache().put(param.getString("KEY"), param.getString("VALUE"));
		return result(null);
	}

	public IData get(IData param) throws Exception {
		return result(getCache().get(param.getString("KEY")));
	}

	public IData remove(IData param) throws Exception {
		return result(getCache().remove(param.getString("KEY")));
	}

	public IData clear(IData param) throws Exception {
		getCache().clear();
		return result(null);
	}

	public IData set(IData param) {
		// TIMEOUT must be present and numeric; parseLong throws on null or text.
		return result(getMemCache(param).set(param.getString("KEY"), param.getString("VALUE"),
				Long.parseLong(param.getString("TIMEOUT"))));
	}

	public IData memGet(IData param) {
		return result(getMemCache(param).get(param.getString("KEY")));
	}

	public IData delete(IData param) {
		return result(getMemCache(param).delete(param.getString("KEY")));
	}

	public IData incr(IData param) {
		return result(getMemCache(param).incr(param.getString("KEY")));
	}

	public IData decr(IData param) {
		// BY must be numeric, like TIMEOUT in set.
		return result(getMemCache(param).decr(param.getString("KEY"), Long.parseLong(param.getString("BY"))));
	}

	private static ICache getCache() throws Exception {
		return CacheFactory.getCache("session_cache");
	}

	private static IMemCache getMemCache(IData param) {
		// GROUPS, when present, is split on commas into a cluster and takes precedence over GROUP.
		String groups = param.getString("GROUPS");
		return groups == null ? MemCacheFactory.getCache(param.getString("GROUP")) : MemCacheFactory.getCluster(groups.split(","));
	}

	private static IData result(Object value) {
		IData result = new DataMap();
		result.put("VALUE", value);
		return result;
	}
}
