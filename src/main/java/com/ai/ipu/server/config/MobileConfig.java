/*
 * Serves setting values from server-config.xml, read once at class load, with an optional
 * fallback, plus the subset marked visible.
 */
package com.ai.ipu.server.config;

import java.util.HashMap;
import java.util.Map;

/**
 * server-config.xml: <configs><config name="" value="" visible="true"/></configs>
 */
public class MobileConfig {
	private static final Map<String, Map<String, String>> configs = ConfigReader.read("server-config.xml", "config");

	public static String getValue(String name) {
		return ConfigReader.get(configs, name, "value");
	}

	public static String getValue(String name, String defaultValue) {
		String value = getValue(name);
		// The fallback applies only to a missing value; an empty value attribute is returned as
		// is.
		return value == null ? defaultValue : value;
	}

	/**
	 * 页面可见的配置项,每次返回新的Map
	 */
	public static Map<String, Object> getVisible() {
		Map<String, Object> visible = new HashMap<String, Object>();
		for (Map<String, String> config : configs.values()) {
			// Only visible="true" counts, and duplicate names were already collapsed when the file
			// was read, so each name appears once.
			if ("true".equals(config.get("visible"))) {
				visible.put(config.get("name"), config.get("value"));
			}
		}
		return visible;
	}
}
