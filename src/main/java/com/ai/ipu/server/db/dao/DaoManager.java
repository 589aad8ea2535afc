/*
 * Hands out one shared DAO per class and connection-name combination, building it by reflection on
 * first request and caching it in a static concurrent map. Every call, cached or new, runs the
 * DAO's init() before returning it. Failures from creation or init are rethrown as DBException or
 * BaseException.
 */
package com.ai.ipu.server.db.dao;

import com.ai.ipu.basic.reflect.ClassUtil;
import com.ai.ipu.basic.reflect.ReflectUtil;
import com.ai.ipu.server.util.MobileUtility;
import com.ailk.common.BaseException;
import com.ailk.database.DBException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

public class DaoManager {

	private static Map<String, IBaseDao> daos = new ConcurrentHashMap<String, IBaseDao>(100000);

	private DaoManager() {
	}

	/**
	 * 根据DAO类实例化所有DAO操作对象
	 * 
	 * @param <Type>
	 *            类型VALUE
	 * @param clazz
	 *            DAO类
	 * @param connNames
	 *            连接名称列表
	 * @return Type DAO实例
	 * @throws Exception
	 *             初始化异常
	 */
	@SuppressWarnings("unchecked")
	public static final <Type extends IBaseDao> Type findDao(Class<Type> clazz,
			String... connNames) throws Exception {
		// Key is the class name followed by the connection names joined with no separator, so
		// ReadWriteDao with "m","s" gives "...ReadWriteDaoms"; with no names the key is the bare
		// class name.
		String key = clazz.getName() + StringUtils.join(connNames);
		try {
			Type dao = (Type) daos.get(key);
			if (dao == null) {
				if (ClassUtil.isExistField(clazz)) {
					MobileUtility.error(clazz.getName() + "存在可修改全局变量,无法被实例化");
				}
				dao = (Type) ReflectUtil.newInstance(clazz, connNames);
				// 并发创建时只保留先放入的实例
				IBaseDao first = daos.putIfAbsent(key, dao);
				if (first != null) {
					dao = (Type) first;
				}
			}
			dao.init();
			return dao;
		} catch (InstantiationException e) {
			e.printStackTrace();
			throw new DBException("daoinstance can not created[" + key + "]");
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new DBException("daoinstance access exception[" + key + "]");
		} catch (Exception e) {
			e.printStackTrace();
			throw new BaseException(e);
		}
	}

}
