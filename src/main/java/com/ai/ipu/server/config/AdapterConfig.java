/*
 * Looks up optional adapter entries by data action, from a table read once when the class
 * initialises; a missing file or entry gives no match, switch off and a null default.
 */
package com.ai.ipu.server.config;

import java.util.Map;

/**
 * server-adapter.xml(可选): <adapters><adapter name="" switch="false" default='{...}'/></adapters>
 */
public class AdapterConfig {
	private static final Map<String, Map<String, String>> adapters = ConfigReader.read("server-adapter.xml", "adapter");

	public static boolean isExist(String dataAction) {
		return adapters.containsKey(dataAction);
	}

	public static boolean isSwitch(String dataAction) {
		// Only the exact string "true" turns the switch on; any other value or a missing attribute
		// reads as off.
		return "true".equals(ConfigReader.get(adapters, dataAction, "switch"));
	}

	public static String getDefault(String dataAction) {
		return ConfigReader.get(adapters, dataAction, "default");
	}
}
