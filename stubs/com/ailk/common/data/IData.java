// Stand-in for the maker's common library (com.ailk.common), which no registry serves: written from its callers in this project.
package com.ailk.common.data;

import java.util.Map;

public interface IData extends Map<String, Object> {

	/** The value's toString, or null when absent. */
	String getString(String key);

	/** The value's toString, or defaultValue when the value is null. */
	String getString(String key, String defaultValue);
}
