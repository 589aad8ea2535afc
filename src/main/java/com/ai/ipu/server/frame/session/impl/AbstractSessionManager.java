/*
 * Keeps sessions in the cache named session_cache and holds the current request's session and app
 * ids in thread locals. verify splits an incoming id at its first underscore, records both parts
 * and fails when the matching entry is gone; the create and update methods then write under those
 * ids. getInstance builds one manager of the class stored by the first initManageClass call, so
 * that call must come first. Updates clear the dirty flag, and sessions are stored wrapped in a
 * new Session each time.
 */
package com.ai.ipu.server.frame.session.impl;

import com.ai.ipu.basic.reflect.ReflectUtil;
import com.ai.ipu.basic.thread.ThreadLocalManager;
import com.ai.ipu.server.cache.CacheFactory;
import com.ai.ipu.server.cache.intf.ICache;
import com.ai.ipu.server.frame.context.IContextData;
import com.ai.ipu.server.frame.session.ISessionManager;
import com.ai.ipu.server.util.MobileUtility;
import com.ailk.common.data.IData;

import java.util.UUID;

/**
 * 会话管理抽象类,会话缓存在session_cache中: 主会话以"<session>"为key存放ISession,
 * 子上下文以"<session>_<appId>"为key存放IContextData
 */
public abstract class AbstractSessionManager implements ISessionManager {

	private static final String SEPARATOR = "_";

	/**
	 * Shared manager, created by the first getInstance call.
	 */
	private static ISessionManager manager;

	/**
	 * Set only by the first initManageClass call; getInstance reads it.
	 */
	private static String sessionManagerClass;

	protected ThreadLocal<String> sessionIdThreadLocal = ThreadLocalManager.getThreadLocal("sessionIdThreadLocal",
			String.class);

	protected ThreadLocal<String> appIdThreadLocal = ThreadLocalManager.getThreadLocal("appIdThreadLocal",
			String.class);

	public static ISessionManager getInstance() throws Exception {
		if (manager == null) {
			synchronized (AbstractSessionManager.class) {
				if (manager == null) {
					manager = (ISessionManager) ReflectUtil.newInstance(sessionManagerClass, null, null);
				}
			}
		}
		return manager;
	}

	/**
	 * 初始化处理类 这里只允许初始化一次
	 */
	public static void initManageClass(String className) {
		// Later calls are ignored, so the first configured class is kept.
		if (sessionManagerClass == null) {
			sessionManagerClass = className;
		}
	}

	public static ICache getSessionCache() throws Exception {
		// Looked up from CacheFactory on every call rather than held here.
		return CacheFactory.getCache("session_cache");
	}

	@Override
	public void verify(String sessionId, IData param) throws Exception {
		String appId = null;
		// Splits at the first underscore: "abc_def" gives session abc and app def, and "abc" gives
		// a null app; a null id throws NullPointerException here.
		int index = sessionId.indexOf(SEPARATOR);
		if (index > -1) {
			appId = sessionId.substring(index + 1);
			sessionId = sessionId.substring(0, index);
		}
		// The ids are recorded before the cache check, so they stay set even when the check fails.
		sessionIdThreadLocal.set(sessionId);
		appIdThreadLocal.set(appId);
		// An empty session id skips the check; a sub-context is looked up under the rejoined key,
		// which equals the incoming id.
		if (!"".equals(sessionId) && getSessionCache().get(appId == null ? sessionId : sessionId + SEPARATOR + appId) == null) {
			// error always throws, so the request ends with the timeout message; CacheIT reads it
			// from X_RESULTINFO.
			error("登陆超时,请重新登录");
		}
	}

	@Override
	public String getSessionId() throws Exception {
		return sessionIdThreadLocal.get();
	}

	@Override
	public String getAppId() throws Exception {
		return appIdThreadLocal.get();
	}

	@Override
	public boolean checkSession(String sessionId) throws Exception {
		// The id is looked up exactly as given, without splitting off an app id.
		return sessionId != null && !"".equals(sessionId) && getSessionCache().get(sessionId) != null;
	}

	@Override
	public String createSession(IContextData contextData) throws Exception {
		String sessionId = newId();
		// The new id is not put in the thread locals; the caller returns it, as CacheIT's login
		// does, for later verify calls.
		getSessionCache().put(sessionId, new Session(contextData));
		return sessionId;
	}

	@Override
	public String createSubContextData(IContextData contextData) throws Exception {
		// Uses the session id set by verify in this thread; without it the string concatenation
		// gives a key starting with "null_".
		String subContextId = getSessionId() + SEPARATOR + newId();
		getSessionCache().put(subContextId, contextData);
		return subContextId;
	}

	@Override
	public void updateSession(IContextData contextData) throws Exception {
		// Cleared before the put, so the object stored is already marked clean.
		contextData.setDirty(false);
		getSessionCache().put(getSessionId(), new Session(contextData));
	}

	@Override
	public void updateSubContextData(IContextData contextData) throws Exception {
		contextData.setDirty(false);
		// Rebuilds the key verify split apart, e.g. abc and def give abc_def.
		getSessionCache().put(getSessionId() + SEPARATOR + getAppId(), contextData);
	}

	@Override
	public void error(String message) throws Exception {
		MobileUtility.error(message);
	}

	private static String newId() {
		// 32 lowercase hex digits with no underscore, so verify's split never falls inside a
		// generated id.
		return UUID.randomUUID().toString().replace("-", "");
	}
}
