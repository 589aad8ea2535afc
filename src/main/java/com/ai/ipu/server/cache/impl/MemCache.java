/*
 * Binds one MemCachedClient to the named SockIOPool of its group, configures and starts that pool
 * in the constructor, and then passes each operation straight to the client. Because the client
 * and the pool share the group name, the client sends its requests through the servers set here.
 */
package com.ai.ipu.server.cache.impl;

import com.ai.ipu.server.cache.intf.IMemCache;
import com.danga.MemCached.MemCachedClient;
import com.danga.MemCached.SockIOPool;

import java.util.Date;
import java.util.Map;

public class MemCache implements IMemCache {

    /**
     * Client created with the group name, which makes it use the pool of the same name.
     */
    private MemCachedClient mcc;

    /**
     * Named pool instance from SockIOPool.getInstance, shared with anything else that asks for the
     * same group name.
     */
    private SockIOPool pool;

    public MemCache(String group, int init_conn, int min_conn, int max_conn, int max_idle, int maint_sleep, String[] address, int hashing_alg)
    {
        // 获取客户端实例
        mcc = new MemCachedClient(group);

        // 获取连接池实例
        pool = SockIOPool.getInstance(group);

        // 服务器地址
        pool.setServers(address);
        // 设置初始连接数
        pool.setInitConn(init_conn);
        // 设置最小连接数
        pool.setMinConn(min_conn);
        // 设置最大连接数
        pool.setMaxConn(max_conn);
        // 设置最大空闲时间
        pool.setMaxIdle(max_idle);
        // 设置维护线程的休眠时间
        pool.setMaintSleep(maint_sleep);
        // 设置TCP的参数，不缓冲立即发送
        pool.setNagle(false);
        // socket阻塞读取数据的超时时间
        pool.setSocketTO(2000);
        // socket连接的超时时间
        pool.setSocketConnectTO(50);

        // Only the three named library constants are passed through; any other number, including
        // an unknown one from the properties, gives NATIVE_HASH. Settings must be in place before
        // initialize below.
        switch (hashing_alg) {
        case SockIOPool.OLD_COMPAT_HASH:
            pool.setHashingAlg(SockIOPool.OLD_COMPAT_HASH);
            break;
        case SockIOPool.NEW_COMPAT_HASH:
            pool.setHashingAlg(SockIOPool.NEW_COMPAT_HASH);
            break;
        case SockIOPool.CONSISTENT_HASH:
            pool.setHashingAlg(SockIOPool.CONSISTENT_HASH);
            break;
        default:
        	pool.setHashingAlg(SockIOPool.NATIVE_HASH);
        }

        // 初始化连接池
        pool.initialize();
    }

    /**
     * key是否存在
     * 
     * @param cacheKey
     * @return
     */
    @Override
	public boolean keyExists(String cacheKey)
    {
        return mcc.keyExists(cacheKey);
    }

    /**
     * 读取数据
     * 
     * @param cacheKey
     * @return
     */
    @Override
	public Object get(String cacheKey)
    {
        // Returns null when the key is absent; MemCluster relies on that null to try another
        // member.
        return mcc.get(cacheKey);
    }

    /**
     * 获取多个key对应的值
     * 
     * @param keys
     * @return
     */
    @Override
	public Map<String, Object> getMulti(String[] keys)
    {
        return mcc.getMulti(keys);
    }

    /**
     * 永久存储在缓存中
     * 
     * @param cacheKey
     * @param value
     * @return
     */
    @Override
	public boolean set(String cacheKey, Object value)
    {
        return mcc.set(cacheKey, value);
    }

    /**
     * 带过期时间存储在缓存中
     * 
     * @param cacheKey
     * @param value
     * @param timeout 保存时间，单位：秒
     * @return
     */
    @Override
	public boolean set(String cacheKey, Object value, long timeout)
    {
        // Seconds become an absolute expiry date, e.g. a timeout of 60 stores now plus 60000 ms.
        return mcc.set(cacheKey, value, new Date(System.currentTimeMillis() + (timeout * 1000)));
    }

    /**
     * 按key删除
     * 
     * @param cacheKey
     * @return
     */
    @Override
	public boolean delete(String cacheKey)
    {
        return mcc.delete(cacheKey);
    }

    /**
     * 在原有值上增加1
     * 
     * @param cacheKey
     * @return
     */
    @Override
	public long incr(String cacheKey)
    {
        // The counter result comes straight from the client, which MemCluster returns from its
        // last member.
        return mcc.incr(cacheKey);
    }

    /**
     * 在原有值增加某个值
     * 
     * @param cacheKey
     * @param inc
     * @return
     */
    @Override
	public long incr(String cacheKey, long inc)
    {
        return mcc.incr(cacheKey, inc);
    }

    /**
     * 原有值减少1
     * 
     * @param cacheKey
     * @return
     */
    @Override
	public long decr(String cacheKey)
    {
        return mcc.decr(cacheKey);
    }

    /**
     * 原有值减少某个值
     * 
     * @param cacheKey
     * @param inc
     * @return
     */
    @Override
	public long decr(String cacheKey, long inc)
    {
        return mcc.decr(cacheKey, inc);
    }

    public void clear() {
    	// flushAll empties every server in this group's pool, removing all keys stored there by
    	// any user.
    	mcc.flushAll();
    }

}
