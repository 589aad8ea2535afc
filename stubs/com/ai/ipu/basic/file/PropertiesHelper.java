// Stand-in for the maker's basic library (com.ai.ipu.basic), which no registry serves: written from its callers in this project.
package com.ai.ipu.basic.file;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PropertiesHelper extends Properties {
	private static final long serialVersionUID = 1L;

	/**
	 * Loads the properties from the stream and closes it.
	 */
	public PropertiesHelper(InputStream in) throws IOException {
		try {
			load(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Every entry, with its value read as a number.
	 */
	public Map<String, BigDecimal> getProMap() {
		Map<String, BigDecimal> map = new HashMap<String, BigDecimal>();
		for (String name : stringPropertyNames()) {
			map.put(name, new BigDecimal(getProperty(name).trim()));
		}
		return map;
	}
}
