/*
 * Every error overload throws instead of returning, so a call ends the caller's path.
 */
package com.ai.ipu.server.util;

/**
 * 异常工具类
 */
public class MobileUtility {

	public static void error(String message) {
		throw new MobileServerException(message);
	}

	public static void error(Throwable e) {
		throw new MobileServerException(e.getMessage(), e);
	}

	public static void error(String message, Throwable e) {
		throw new MobileServerException(message, e);
	}

	/**
	 * 获取最底层的异常
	 */
	public static Throwable getBottomException(Throwable e) {
		// Follows causes to the last one, e.g. A caused by B caused by C returns C; a
		// self-referencing cause stops the walk.
		while (e.getCause() != null && e.getCause() != e) {
			e = e.getCause();
		}
		return e;
	}
}
