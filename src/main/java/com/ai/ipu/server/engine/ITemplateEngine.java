/*
 * Renders a template with a data map, either into a given writer or into retrievable HTML.
 */
package com.ai.ipu.server.engine;

import java.io.Writer;
import java.util.Map;

public interface ITemplateEngine {

	// 绑定信息
	public void bind(Writer out, Map<?, ?> data) throws Exception;

	public void bind(Map<?, ?> data) throws Exception;
	
	public String getHtml();
}
