/*
 * Maps a page action to its template and data attributes, read once at class load; unknown pages
 * give null.
 */
package com.ai.ipu.server.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * server-page.xml: <pages><page name="" template="" data=""/></pages>
 */
public class PageConfig {
	private static final Map<String, Map<String, String>> pages = ConfigReader.read("server-page.xml", "page");

	public static String getTemplate(String pageAction) {
		return ConfigReader.get(pages, pageAction, "template");
	}

	public static String getData(String pageAction) {
		return ConfigReader.get(pages, pageAction, "data");
	}

	/**
	 * 页面名与模板的对应关系
	 */
	public static Map<String, String> getPageMap() {
		// A new LinkedHashMap per call keeps file order and lets callers change the result without
		// touching the table.
		Map<String, String> pageMap = new LinkedHashMap<String, String>();
		for (String name : pages.keySet()) {
			pageMap.put(name, getTemplate(name));
		}
		return pageMap;
	}
}
