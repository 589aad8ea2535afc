// Stand-in for the com.danga.MemCached client, which is served only under its renamed release: hands on to com.whalin.MemCached.
package com.danga.MemCached;

public class SockIOPool {
	public static final int NATIVE_HASH = com.whalin.MemCached.SockIOPool.NATIVE_HASH;
	public static final int OLD_COMPAT_HASH = com.whalin.MemCached.SockIOPool.OLD_COMPAT_HASH;
	public static final int NEW_COMPAT_HASH = com.whalin.MemCached.SockIOPool.NEW_COMPAT_HASH;
	public static final int CONSISTENT_HASH = com.whalin.MemCached.SockIOPool.CONSISTENT_HASH;

	private final com.whalin.MemCached.SockIOPool pool;

	private SockIOPool(com.whalin.MemCached.SockIOPool pool) {
		this.pool = pool;
	}

	/**
	 * A new wrapper is built on each call, so two calls with one name give different objects over
	 * one shared pool, whereas the library returns the same SockIOPool.
	 */
	public static SockIOPool getInstance(String poolName) {
		return new SockIOPool(com.whalin.MemCached.SockIOPool.getInstance(poolName));
	}

	public void setServers(String[] servers) {
		pool.setServers(servers);
	}

	public void setInitConn(int initConn) {
		pool.setInitConn(initConn);
	}

	public void setMinConn(int minConn) {
		pool.setMinConn(minConn);
	}

	public void setMaxConn(int maxConn) {
		pool.setMaxConn(maxConn);
	}

	public void setMaxIdle(int maxIdle) {
		pool.setMaxIdle(maxIdle);
	}

	public void setMaintSleep(int maintSleep) {
		pool.setMaintSleep(maintSleep);
	}

	public void setNagle(boolean nagle) {
		pool.setNagle(nagle);
	}

	public void setSocketTO(int socketTO) {
		pool.setSocketTO(socketTO);
	}

	public void setSocketConnectTO(int socketConnectTO) {
		pool.setSocketConnectTO(socketConnectTO);
	}

	public void setHashingAlg(int alg) {
		pool.setHashingAlg(alg);
	}

	public void initialize() {
		pool.initialize();
	}
}
