// Stand-in for the maker's basic library (com.ai.ipu.basic), which no registry serves: written from its callers in this project.
package com.ai.ipu.basic.thread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ThreadLocalManager {
	private static Map<String, ThreadLocal<?>> threadLocals = new ConcurrentHashMap<String, ThreadLocal<?>>();

	/**
	 * The same name always gives back the same ThreadLocal.
	 */
	@SuppressWarnings("unchecked")
	public static <T> ThreadLocal<T> getThreadLocal(String name, Class<T> type) {
		synchronized (threadLocals) {
			ThreadLocal<T> threadLocal = (ThreadLocal<T>) threadLocals.get(name);
			if (threadLocal == null) {
				threadLocal = new ThreadLocal<T>();
				threadLocals.put(name, threadLocal);
			}
			return threadLocal;
		}
	}

	/**
	 * Removes the current thread's value of every registered ThreadLocal.
	 */
	public static void removeAll() {
		for (ThreadLocal<?> threadLocal : threadLocals.values()) {
			threadLocal.remove();
		}
	}
}
