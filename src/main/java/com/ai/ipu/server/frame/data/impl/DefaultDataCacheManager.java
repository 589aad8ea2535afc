/*
 * Keeps data versions in data_cache.properties, a path resolved against the working directory.
 * Reading loads the whole file as a map. Writing one version updates the shared in-memory map
 * first and then rewrites the file with that key changed.
 */
package com.ai.ipu.server.frame.data.impl;

import com.ai.ipu.basic.file.PropertiesHelper;
import com.ailk.common.data.IData;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Map;
import java.util.Properties;

public class DefaultDataCacheManager extends AbstractDataCacheManager {
	private final String DATA_CACHE_FILE = "data_cache.properties";

	public Map<String, BigDecimal> getDataVersions() throws Exception {
		PropertiesHelper pro = new PropertiesHelper(new FileInputStream(DATA_CACHE_FILE));
		return pro.getProMap();
	}

	public void saveDataVersions(IData versions) throws Exception {
		Properties pro = new Properties();
		OutputStream out = null;
		try {
			out = new FileOutputStream(DATA_CACHE_FILE);
			// Replaces the file with exactly the entries in versions; the shared in-memory map is
			// left as it is.
			pro.putAll(versions);
			pro.store(out, null);
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	public void saveDataVersion(String dataName, BigDecimal version) throws Exception {
		dataVersions.put(dataName, version);

		// The helper is built from the current file before FileOutputStream is opened, because
		// opening that stream empties the file.
		PropertiesHelper pro = new PropertiesHelper(new FileInputStream(DATA_CACHE_FILE));

		OutputStream out = null;
		try {
			out = new FileOutputStream(DATA_CACHE_FILE);
			pro.setProperty(dataName, version.toString());
			pro.store(out, null);
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}
}
