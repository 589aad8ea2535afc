// Stand-in for the maker's common library (com.ailk.common), which no registry serves: written from its callers in this project.
package com.ailk.common.data.impl;

import com.ailk.common.data.IData;

import java.util.HashMap;

public class DataMap extends HashMap<String, Object> implements IData {

	public DataMap() {
	}

	/** Reads a JSON object; null or an empty string gives an empty map. */
	public DataMap(String json) {
		if (json != null && json.length() > 0) {
			Json.fill(this, Json.parse(json));
		}
	}

	@Override
	public String getString(String key) {
		Object value = get(key);
		return value == null ? null : value.toString();
	}

	@Override
	public String getString(String key, String defaultValue) {
		Object value = get(key);
		return value == null ? defaultValue : value.toString();
	}

	@Override
	public String toString() {
		return Json.write(this);
	}
}
