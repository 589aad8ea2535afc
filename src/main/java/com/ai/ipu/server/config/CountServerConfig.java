/*
 * Builds a fresh map from count-server name to its address attribute, in file order, on each call,
 * from the table read once at class load.
 */
package com.ai.ipu.server.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * server-count.xml(可选): <servers><server name="" address=""/></servers>
 */
public class CountServerConfig {
	private static final Map<String, Map<String, String>> servers = ConfigReader.read("server-count.xml", "server");

	public static Map<String, Object> getCountServerMap() {
		Map<String, Object> countServerMap = new LinkedHashMap<String, Object>();
		for (String name : servers.keySet()) {
			// A server element without an address attribute still appears, mapped to null.
			countServerMap.put(name, ConfigReader.get(servers, name, "address"));
		}
		return countServerMap;
	}
}
