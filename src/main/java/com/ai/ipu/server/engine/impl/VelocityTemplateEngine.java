/*
 * Parses one Velocity template file into a syntax tree at construction and renders that tree
 * against each data map. A single static RuntimeInstance is shared across all instances and
 * configured once from velocity.properties on the classpath, with its file loader path pointed at
 * templateRoot. add appends further parsed templates so they render after the original.
 */
package com.ai.ipu.server.engine.impl;

import com.ai.ipu.server.config.MobileConfig;
import com.ai.ipu.server.engine.AbstractTemplateEngine;
import com.ai.ipu.server.servlet.ServletManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.context.InternalContextAdapterImpl;
import org.apache.velocity.runtime.RuntimeInstance;
import org.apache.velocity.runtime.parser.node.SimpleNode;

public class VelocityTemplateEngine extends AbstractTemplateEngine {
	protected static Logger log = Logger.getLogger(VelocityTemplateEngine.class);
	private static RuntimeInstance engine = new RuntimeInstance();
	private SimpleNode node;

	public VelocityTemplateEngine(String templateName) throws Exception {
		super(templateName);
		// init resolves templateRoot and sets up the shared runtime before the template is read.
		init(ServletManager.getRequest());
		InputStream in = new FileInputStream(templateRoot + templateName);
		try {
			String encode = MobileConfig.getValue("encode", "UTF-8");
			Reader reader = new InputStreamReader(in, encode);
			node = engine.parse(reader, templateName);
		} finally {
			in.close();
		}
	}

	protected void init(HttpServletRequest request) {
		try {
			// SERVER_TYPE is the static field shared with every AbstractTemplateEngine subclass,
			// so runtime setup here happens only on the call that first sets it. Any exception is
			// logged, and the constructor goes on to parse.
			if (SERVER_TYPE != null) {
				return;
			}
			super.init();
			Properties pro = new Properties();
			InputStream in = Thread.currentThread().getContextClassLoader()
					.getResourceAsStream("velocity.properties");
			try {
				pro.load(in);
			} finally {
				in.close();
			}
			pro.setProperty("file.resource.loader.path", templateRoot);
			engine.init(pro);
		} catch (Exception e) {
			log.error(e);
		}
	}

	@Override
	protected void render(Map<?, ?> data, Writer writer) throws Exception {
		InternalContextAdapterImpl ica = new InternalContextAdapterImpl(
				new VelocityContext(data));
		// The tree is bound to the fresh context and runtime on each render before it is walked.
		node.init(ica, engine);
		node.render(ica, writer);
	}

	public void add(String templateName) throws Exception {
		InputStream in = new FileInputStream(templateRoot + templateName);
		SimpleNode addNode;
		try {
			String encode = MobileConfig.getValue("encode", "UTF-8");
			Reader reader = new InputStreamReader(in, encode);
			addNode = engine.parse(reader, templateName);
		} finally {
			in.close();
		}
		// The new tree becomes the last child, so its output follows everything already in node.
		node.jjtAddChild(addNode, node.jjtGetNumChildren());
	}

}
