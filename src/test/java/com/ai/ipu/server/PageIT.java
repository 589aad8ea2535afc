package com.ai.ipu.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Page actions: each engine renders Mobile, the page's data action and action; the Lua step; page errors. */
public class PageIT {
	/**
	 * client version, Mobile.isApp, getVersion's result info, then the partial's action, which
	 * holds the page name
	 */
	private static final String HOME = "1.0 false OK home";

	/** a web app whose page "home" renders page/home.html with the answer of the given data action */
	private static WebApp app(String data, String home, String... configs) throws Exception {
		// part.html prints only the action, so each engine's output shows both include and action
		return new WebApp(WebApp.CLASSES + "server-config.xml", WebApp.configXml(configs),
				WebApp.CLASSES + "server-data.xml", WebApp.dataXml("<data name='fail' class='com.ai.ipu.server.beans.TestBean' method='fail'/>"),
				WebApp.CLASSES + "server-page.xml", "<pages><page name='home' template='page/home.html' data='" + data + "'/></pages>",
				"page/home.html", home, "page/part.html", "{%action%}");
	}

	@Test
	public void mustacheRendersDataContextAndPartials() throws Exception {
		try (WebApp app = app("getVersion", "{%Mobile.clientVersion%} {%Mobile.isApp%} {%X_RESULTINFO%} {%> page/part.html%}")) {
			assertEquals(HOME, app.post("page", "home"));
			// a field in the context parameter wins over the same field from the data action: ctx
			// replaces OK
			assertEquals("1.0 false ctx home", app.post("page", "home", "context", "{\"X_RESULTINFO\":\"ctx\"}"));
		}
	}

	@Test
	public void beetlRenders() throws Exception {
		try (WebApp app = app("getVersion", "${Mobile.clientVersion} ${Mobile.isApp} ${X_RESULTINFO} ${action}",
				"<config name='engine' value='beetl'/>")) {
			assertEquals(HOME, app.post("page", "home"));
		}
	}

	@Test
	public void velocityRenders() throws Exception {
		try (WebApp app = app("getVersion", "$Mobile.clientVersion $Mobile.isApp $X_RESULTINFO $action",
				"<config name='engine' value='velocity'/>")) {
			assertEquals(HOME, app.post("page", "home"));
			// a template that fails to parse is closed all the same
			app.write("page/home.html", "#end $action");
			// Jetty runs in this JVM, so a template reader left open would show among this
			// process's descriptors
			app.post("page", "home");
			for (File fd : new File("/proc/self/fd").listFiles()) {
				assertFalse(fd.getCanonicalPath().endsWith("page/home.html"));
			}
		}
	}

	@Test
	public void luaTagStepKeepsThePage() throws Exception {
		try (WebApp app = app("getVersion", "<p>{%Mobile.clientVersion%} 页面 {%X_RESULTINFO%} {%> page/part.html%}</p>",
				"<config name='isUseTag' value='true'/>")) {
			assertEquals("<p>1.0 页面 OK home</p>", app.post("page", "home"));
			// the JVM's data model picks the lua64 or lua32 folder
			String bits = "64".equals(System.getProperty("sun.arch.data.model")) ? "64" : "32";
			// LuaUtil copied index.lua out to WEB-INF/lib/lua64 (or lua32) and ran it from there
			assertTrue(new File(app.root, "WEB-INF/lib/lua" + bits + "/index.lua").isFile());
		}
	}

	@Test
	public void failedDataActionAnswersItsMessage() throws Exception {
		try (WebApp app = app("fail", "{%action%}")) {
			// when the page's data action fails, its message is the whole body and the template is
			// not rendered
			assertEquals("业务异常", app.post("page", "home"));
		}
	}
}
