package com.ai.ipu.server.frame.data.impl;

import com.ai.ipu.basic.reflect.ReflectUtil;
import com.ai.ipu.server.frame.data.IDataCacheManager;

import java.math.BigDecimal;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class AbstractDataCacheManager implements IDataCacheManager {
	protected transient Logger log = Logger.getLogger(this.getClass());

	private static IDataCacheManager mananger;
	private static String dataCacheManagerClass;

	protected static Map<String, BigDecimal> dataVersions;

	public static IDataCacheManager getInstance() throws Exception {
		if (mananger == null) {
			synchronized (AbstractDataCacheManager.class) {
				mananger = (IDataCacheManager) ReflectUtil.newInstance(dataCacheManagerClass, null, null);
				dataVersions = mananger.getDataVersions();
			}
		}
		return mananger;
	}

	/**
	 * 设置实现类名，只在首次调用时生效
	 */
	public static void initManageClass(String className) {
		if (dataCacheManagerClass == null) {
			dataCacheManagerClass = className;
		}
	}

	public BigDecimal upgradeDataVersion(String dataName) throws Exception {
		BigDecimal version = dataVersions.get(dataName);

		version = version.add(new BigDecimal("0.01"));

		saveDataVersion(dataName, version);

		return version;
	}

	public BigDecimal getDataVersion(String dataName) {
		return dataVersions.get(dataName);
	}
}
