/*
 * Parses a classpath XML file into a map from each matching element's name attribute to all of
 * that element's attributes, in document order. It also answers single-attribute lookups on such a
 * map, and the config classes here build their static tables through it.
 */
package com.ai.ipu.server.config;

import com.ai.ipu.server.util.MobileUtility;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * 读取类路径下的配置文件,按name属性存放每个节点的属性;文件不存在时没有配置项
 */
class ConfigReader {

	static Map<String, Map<String, String>> read(String fileName, String tagName) {
		Map<String, Map<String, String>> items = new LinkedHashMap<String, Map<String, String>>();
		InputStream in = ConfigReader.class.getClassLoader().getResourceAsStream(fileName);
		// A missing file is not an error: the empty map makes every later lookup return null.
		if (in == null) {
			return items;
		}
		try {
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getElementsByTagName(tagName);
			for (int i = 0; i < nodes.getLength(); i++) {
				NamedNodeMap attrs = nodes.item(i).getAttributes();
				Map<String, String> item = new HashMap<String, String>();
				for (int j = 0; j < attrs.getLength(); j++) {
					item.put(attrs.item(j).getNodeName(), attrs.item(j).getNodeValue());
				}
				// A repeated name overwrites the earlier attributes but keeps the first position
				// in the LinkedHashMap; an element without a name attribute is stored under the
				// null key.
				items.put(item.get("name"), item);
			}
			in.close();
		} catch (Exception e) {
			// error rethrows as the unchecked MobileServerException, so a parse failure inside a
			// static initialiser stops the owning config class from loading.
			MobileUtility.error(fileName + "配置文件读取异常", e);
		}
		return items;
	}

	/**
	 * 返回name节点的attr属性,节点或属性不存在时返回null
	 */
	static String get(Map<String, Map<String, String>> items, String name, String attr) {
		Map<String, String> item = items.get(name);
		return item == null ? null : item.get(attr);
	}
}
