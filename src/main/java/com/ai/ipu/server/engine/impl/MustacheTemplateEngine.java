/*
 * Renders a file-based Mustache template, then optionally passes the HTML through a Lua parser
 * before writing it out. The constructor runs the base init so templateRoot is known before render
 * opens templateRoot plus templateName. The file is read with the configured encoding, UTF-8 by
 * default.
 */
package com.ai.ipu.server.engine.impl;

import com.ai.ipu.server.config.MobileConfig;
import com.ai.ipu.server.engine.AbstractTemplateEngine;
import com.ai.ipu.server.engine.ILuaMonitor;
import com.ai.ipu.server.engine.mustache.DefaultTemplateLoader;
import com.ai.ipu.server.util.LibraryLoad;
import com.ai.ipu.server.util.LuaUtil;
import com.ailk.common.util.Utility;
import com.samskivert.mustache.Mustache;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;

public class MustacheTemplateEngine extends AbstractTemplateEngine {

	/**
	 * With these delimiters a variable is written {%name%} instead of {{name}}.
	 */
	private final static String DELIMS = "{% %}";

	public MustacheTemplateEngine(String templateName) throws Exception {
		super(templateName);
		super.init();
	}

	@Override
	protected void render(Map<?, ?> data, Writer out) throws Exception {
		InputStream in = null;
		try {
			in = new FileInputStream(templateRoot + templateName);
			String encode = MobileConfig.getValue("encode", "UTF-8");
			Reader reader = new InputStreamReader(in, encode);
			// Missing variables render as the empty string, and partials resolve through
			// DefaultTemplateLoader given the data and template root.
			Mustache.Compiler compiler = Mustache.compiler().defaultValue("")
					.withLoader(new DefaultTemplateLoader(data, templateRoot))
					.withDelims(DELIMS);
			String html = compiler.compile(reader).execute(data);
			Object result = html;
			if (MobileConfig.getValue("isUseTag", "false").equals("true")) {
				String basePath = LibraryLoad.getLibPath() + File.separator;
				ILuaMonitor monitor = new LuaMonitor();
				try {
					// The script is loaded before any execLua call, and setMonitor runs before
					// htmlparse so parse failures are recorded in the monitor for the error
					// message below.
					LuaUtil.loadLuaFile(basePath + LuaUtil.getBasePath()
							+ File.separator + "index.lua");
					LuaUtil.execLua("setMonitor", monitor);
					LuaUtil.execLua("setPackagePath", basePath
							+ LuaUtil.getBasePath());
					result = LuaUtil.execLua("htmlparse", html);
					if (result == null) {
						Utility.error(monitor.getError() + "\n"
								+ monitor.getTrace());
					}
				} finally {
					LuaUtil.close();
				}
			}
			out.append(result.toString());
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}
}
