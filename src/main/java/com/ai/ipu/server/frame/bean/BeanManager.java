/*
 * Returns a new instance on each call, through the no-argument constructor, with nothing cached.
 */
package com.ai.ipu.server.frame.bean;

/**
 * Bean管理器,为每次调用创建数据接口类的实例
 */
public class BeanManager {

	public static Object createBean(Class<?> clazz) throws Exception {
		return clazz.newInstance();
	}
}
