/*
 * Resolves a data action to its configured class, method and error method, each null when the
 * action or attribute is absent, from a table read once at class load.
 */
package com.ai.ipu.server.config;

import java.util.Map;

/**
 * server-data.xml: <datas><data name="" class="" method="" encrypt="true" errorMethod=""/></datas>
 */
public class DataConfig {
	private static final Map<String, Map<String, String>> datas = ConfigReader.read("server-data.xml", "data");

	public static String getClass(String dataAction) {
		return ConfigReader.get(datas, dataAction, "class");
	}

	public static String getMethod(String dataAction) {
		return ConfigReader.get(datas, dataAction, "method");
	}

	public static String getErrorMethod(String dataAction) {
		return ConfigReader.get(datas, dataAction, "errorMethod");
	}

	public static boolean isEncrypt(String dataAction) {
		// Only the exact value "true" enables it; ServletEngine decrypts the request data when
		// this returns true.
		return "true".equals(ConfigReader.get(datas, dataAction, "encrypt"));
	}
}
