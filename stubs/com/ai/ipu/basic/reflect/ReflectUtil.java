// Stand-in for the maker's basic library (com.ai.ipu.basic), which no registry serves: written from its callers in this project.
package com.ai.ipu.basic.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class ReflectUtil {

	public static Object newInstance(String className) throws Exception {
		return newInstance(className, null, null);
	}

	/**
	 * With params and types both null the no-argument constructor is used.
	 */
	public static Object newInstance(String className, Object[] params, Class<?>[] types) throws Exception {
		Class<?> clazz = Class.forName(className);
		if (types == null) {
			types = new Class<?>[0];
			params = new Object[0];
		}
		return clazz.getConstructor(types).newInstance(params);
	}

	/**
	 * Uses the first public constructor whose parameters accept the given values.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T newInstance(Class<T> clazz, Object... params) throws Exception {
		if (params == null) {
			params = new Object[0];
		}
		for (Constructor<?> constructor : clazz.getConstructors()) {
			if (fits(constructor.getParameterTypes(), params)) {
				return (T) constructor.newInstance(params);
			}
		}
		throw new NoSuchMethodException(clazz.getName() + " has no public constructor for " + params.length + " arguments");
	}

	public static Object invokeMethod(Class<?> clazz, Object target, String methodName, Object[] args,
			Class<?>[] types) throws Exception {
		Method method = clazz.getMethod(methodName, types);
		return method.invoke(target, args);
	}

	private static boolean fits(Class<?>[] types, Object[] params) {
		if (types.length != params.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			if (params[i] != null && !types[i].isInstance(params[i])) {
				return false;
			}
		}
		return true;
	}
}
