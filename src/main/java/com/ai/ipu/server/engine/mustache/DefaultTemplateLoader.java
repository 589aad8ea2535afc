/*
 * Lets Mustache load partial templates by reading the file at templateRoot plus the partial's
 * name, decoded with the encode setting or UTF-8 when that is unset.
 */
package com.ai.ipu.server.engine.mustache;

import com.ai.ipu.server.config.MobileConfig;
import com.samskivert.mustache.Mustache;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;

/**
 * Mustache子模板加载器,从模板根目录按配置的编码读取
 */
public class DefaultTemplateLoader implements Mustache.TemplateLoader {
	private String templateRoot;

	public DefaultTemplateLoader(Map<?, ?> data, String templateRoot) {
		this.templateRoot = templateRoot;
	}

	@Override
	public Reader getTemplate(String name) throws Exception {
		// The name is appended directly, so templateRoot must end with a separator, e.g. /web/ and
		// header.html open /web/header.html.
		return new InputStreamReader(new FileInputStream(templateRoot + name), MobileConfig.getValue("encode", "UTF-8"));
	}
}
