/*
 * Base for template engines: subclasses supply render, while this class finds the web
 * application's template root once per JVM and offers two bind forms. One writes to a caller's
 * writer; the other buffers into a StringWriter that getHtml reads back. The buffer is an instance
 * field, so an instance holds only its latest bind(Map) result.
 */
package com.ai.ipu.server.engine;

import com.ai.ipu.server.servlet.ServletManager;

import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public abstract class AbstractTemplateEngine implements ITemplateEngine {

	protected StringWriter out;
	protected String templateName;
	protected static String templateRoot;
	protected static volatile String SERVER_TYPE;

	public AbstractTemplateEngine(String templateName) throws Exception {
		this.templateName = templateName;
	}

	protected void init() throws MalformedURLException {
		HttpServletRequest request = ServletManager.getRequest();
		if (SERVER_TYPE == null) {
			String serverInfo = request.getSession().getServletContext()
					.getServerInfo();
			// Matching is done on the upper-cased text, so "Apache Tomcat" becomes "APACHE TOMCAT"
			// and selects T.
			serverInfo = serverInfo.toUpperCase();
			// T 代表tomcat和bes, 其余的为W; SERVER_TYPE is set last, once templateRoot is known.
			String serverType = serverInfo.contains("TOMCAT")
					|| serverInfo.contains("BES") ? "T" : "W";
			if (serverType.equals("T")) {
				templateRoot = request.getSession().getServletContext()
						.getRealPath("/");
			} else if (serverType.equals("W")) {
				// For "W" the root is the path part of the resource URL for "/", decoded.
				templateRoot = URI.create(request.getSession().getServletContext()
						.getResource("/").toString()).getPath();
			}
			SERVER_TYPE = serverType;
		}
	}

	@Override
	public void bind(Writer out, Map<?, ?> data) throws Exception {
		// The caller's writer is closed even when render throws, so it cannot be written to
		// afterwards.
		try {
			render(data, out);
		} finally {
			if (out != null)
				out.close();
		}
	}

	@Override
	public void bind(Map<?, ?> data) throws Exception {
		out = new StringWriter();
		try {
			render(data, out);
		} finally {
			if (out != null)
				out.close();
		}
	}

	@Override
	public String getHtml() {
		// Returns empty until bind(Map) has run; bind(Writer, Map) never fills this buffer.
		if (out == null) {
			return "";
		}
		return out.getBuffer().toString();
	}

	protected abstract void render(Map<?, ?> data, Writer out) throws Exception;
}
