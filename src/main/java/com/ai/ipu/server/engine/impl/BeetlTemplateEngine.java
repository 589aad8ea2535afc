/*
 * Renders a template through Beetl, building a new web-app resource loader and group template on
 * every render. It does not call the base init, so templateRoot is not used.
 */
package com.ai.ipu.server.engine.impl;

import com.ai.ipu.server.engine.AbstractTemplateEngine;
import com.ai.ipu.server.servlet.ServletManager;

import java.io.Writer;
import java.util.Map;

import org.beetl.core.Configuration;
import org.beetl.core.GroupTemplate;
import org.beetl.core.Template;
import org.beetl.core.resource.WebAppResourceLoader;

public class BeetlTemplateEngine extends AbstractTemplateEngine {

	public BeetlTemplateEngine(String templateName) throws Exception {
		super(templateName);
	}

	@Override
	protected void render(Map<?, ?> data, Writer out) throws Exception {
		WebAppResourceLoader resourceLoader = new WebAppResourceLoader();
		Configuration cfg = Configuration.defaultConfiguration();
		GroupTemplate gt = new GroupTemplate(resourceLoader, cfg);
		Template template = gt.getTemplate(templateName);
		template.binding(data);
		// Templates can reference the current servlet request and response under these names
		// alongside the data entries.
		template.binding("request", ServletManager.getRequest());
		template.binding("response", ServletManager.getResponse());
		out.append(template.render());
	}
}
