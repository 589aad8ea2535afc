/*
 * Gives one lazily created cache manager for the whole process. Its concrete class is named
 * through initManageClass and built by reflection. The first getInstance call loads the version
 * map once into the static dataVersions, which getDataVersion and upgradeDataVersion then read and
 * change. initManageClass must be called before the first getInstance, because the class name is
 * only read at that moment.
 */
package com.ai.ipu.server.frame.data.impl;

import com.ai.ipu.basic.reflect.ReflectUtil;
import com.ai.ipu.server.frame.data.IDataCacheManager;

import java.math.BigDecimal;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class AbstractDataCacheManager implements IDataCacheManager {
	protected transient Logger log = Logger.getLogger(this.getClass());

	private static volatile IDataCacheManager manager;
	private static String dataCacheManagerClass;

	protected static Map<String, BigDecimal> dataVersions;

	public static IDataCacheManager getInstance() throws Exception {
		if (manager == null) {
			synchronized (AbstractDataCacheManager.class) {
				if (manager == null) {
					// 版本读取成功后才发布管理器
					IDataCacheManager created = (IDataCacheManager) ReflectUtil.newInstance(dataCacheManagerClass, null, null);
					dataVersions = created.getDataVersions();
					manager = created;
				}
			}
		}
		return manager;
	}

	/**
	 * 设置实现类名，只在首次调用时生效
	 */
	public static void initManageClass(String className) {
		if (dataCacheManagerClass == null) {
			dataCacheManagerClass = className;
		}
	}

	public synchronized BigDecimal upgradeDataVersion(String dataName) throws Exception {
		BigDecimal version = dataVersions.get(dataName);
		// 尚无版本的数据从0开始
		if (version == null) {
			version = BigDecimal.ZERO;
		}

		// Each upgrade adds 0.01: a stored 1.05 becomes 1.06, and a name with no entry becomes
		// 0.01. The method is synchronized so that two upgrades on the same instance can't both
		// start from the same old value.
		version = version.add(new BigDecimal("0.01"));

		saveDataVersion(dataName, version);

		return version;
	}

	public BigDecimal getDataVersion(String dataName) {
		return dataVersions.get(dataName);
	}
}
