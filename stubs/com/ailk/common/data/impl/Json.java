// Stand-in for the maker's common library (com.ailk.common), which no registry serves: written from its callers in this project.
package com.ailk.common.data.impl;

import com.ailk.common.BaseException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Iterator;
import java.util.Map;

/**
 * The one ObjectMapper shared by DataMap and DatasetList. Parsed objects become DataMaps, arrays
 * DatasetLists, and whole numbers stay Integer, Long or BigInteger.
 */
class Json {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	static JsonNode parse(String json) {
		try {
			return MAPPER.readTree(json);
		} catch (Exception e) {
			throw new BaseException(e);
		}
	}

	static String write(Object value) {
		try {
			return MAPPER.writeValueAsString(value);
		} catch (Exception e) {
			throw new BaseException(e);
		}
	}

	static void fill(DataMap map, JsonNode node) {
		if (!node.isObject()) {
			throw new BaseException("not a JSON object: " + node);
		}
		Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
		while (fields.hasNext()) {
			Map.Entry<String, JsonNode> field = fields.next();
			map.put(field.getKey(), toValue(field.getValue()));
		}
	}

	static void fill(DatasetList list, JsonNode node) {
		if (!node.isArray()) {
			throw new BaseException("not a JSON array: " + node);
		}
		for (JsonNode item : node) {
			list.add(toValue(item));
		}
	}

	private static Object toValue(JsonNode node) {
		if (node.isObject()) {
			DataMap map = new DataMap();
			fill(map, node);
			return map;
		} else if (node.isArray()) {
			DatasetList list = new DatasetList();
			fill(list, node);
			return list;
		} else if (node.isNumber()) {
			return node.numberValue();
		} else if (node.isBoolean()) {
			return node.booleanValue();
		} else if (node.isNull()) {
			return null;
		}
		return node.asText();
	}
}
