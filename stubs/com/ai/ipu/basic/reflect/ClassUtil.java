// Stand-in for the maker's basic library (com.ai.ipu.basic), which no registry serves: written from its callers in this project.
package com.ai.ipu.basic.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ClassUtil {

	/**
	 * True when the class declares a static field that is not final.
	 */
	public static boolean isExistField(Class<?> clazz) {
		for (Field field : clazz.getDeclaredFields()) {
			int mod = field.getModifiers();
			if (Modifier.isStatic(mod) && !Modifier.isFinal(mod)) {
				return true;
			}
		}
		return false;
	}
}
