/*
 * Starts one web app whose server-data.xml routes the cache actions to CacheBean and login and
 * context to TestBean, with cache set to mem. Its memcache.properties defines session_cache and
 * two single-server groups. Each test drives the app through actions and reads back the VALUE
 * field, and all tests share the servers' contents.
 */
package com.ai.ipu.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The `mem` caches against memcached on 127.0.0.1:11211 and :11212, through CacheBean and TestBean. */
public class CacheIT {
	/**
	 * Comma-separated list sent as GROUPS so that both single-server groups act as one cluster.
	 */
	private static final String GROUPS = "cache_it_a,cache_it_b";
	private static WebApp app;

	@BeforeClass
	public static void start() throws Exception {
		// hashing_alg and max_conn are set only for session_cache; the cache_it groups keep their
		// defaults.
		app = new WebApp(files("memcache.properties", "memcache.session_cache.cluster=127.0.0.1:11211\n"
				+ "memcache.session_cache.hashing_alg=3\nmemcache.session_cache.max_conn=4\n"
				+ "memcache.cache_it_a.cluster=127.0.0.1:11211\nmemcache.cache_it_b.cluster=127.0.0.1:11212\n"));
	}

	@AfterClass
	public static void stop() throws Exception {
		app.close();
	}

	/**
	 * Returns alternating path and content strings for WebApp, three files: the config, the data
	 * actions and the named cache file.
	 */
	private static String[] files(String name, String content) throws Exception {
		StringBuilder datas = new StringBuilder();
		for (String method : "put get remove clear set memGet delete incr decr".split(" ")) {
			// Each name becomes a same-named action on CacheBean, e.g. name='incr' runs method
			// incr.
			datas.append("<data name='" + method + "' class='com.ai.ipu.server.beans.CacheBean' method='" + method + "'/>");
		}
		for (String method : "login context".split(" ")) {
			datas.append("<data name='" + method + "' class='com.ai.ipu.server.beans.TestBean' method='" + method + "'/>");
		}
		return new String[] { WebApp.CLASSES + "server-config.xml", WebApp.configXml("<config name='cache' value='mem'/>"),
				WebApp.CLASSES + "server-data.xml", WebApp.dataXml(datas.toString()), WebApp.CLASSES + name, content };
	}

	/** the action's VALUE, its data given as name, value pairs */
	private static String call(WebApp app, String action, String... pairs) throws Exception {
		IData data = new DataMap();
		// pairs alternate name and value, so an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < pairs.length; i += 2) {
			data.put(pairs[i], pairs[i + 1]);
		}
		return app.action(action, data.toString()).getString("VALUE");
	}

	@Test
	public void memCacheOverProperties() throws Exception {
		// put through the mem cache and incr through the session_cache group reach the same entry:
		// 5 becomes 6, and decr by 2 gives 4.
		call(app, "put", "KEY", "CacheIT.a", "VALUE", "5");
		assertEquals("5", call(app, "get", "KEY", "CacheIT.a"));
		assertEquals("6", call(app, "incr", "GROUP", "session_cache", "KEY", "CacheIT.a"));
		assertEquals("4", call(app, "decr", "GROUP", "session_cache", "KEY", "CacheIT.a", "BY", "2"));
		assertEquals("4", call(app, "get", "KEY", "CacheIT.a"));
		// remove reports true while the key exists and false once it is gone.
		assertEquals("true", call(app, "remove", "KEY", "CacheIT.a"));
		assertNull(call(app, "get", "KEY", "CacheIT.a"));
		assertEquals("false", call(app, "remove", "KEY", "CacheIT.a"));

		call(app, "put", "KEY", "CacheIT.b", "VALUE", "b");
		// clear empties the cache, so CacheIT.b reads back null.
		call(app, "clear");
		assertNull(call(app, "get", "KEY", "CacheIT.b"));

		// TIMEOUT 2 expires the entry, and the 3.5 second sleep leaves margin past it.
		assertEquals("true", call(app, "set", "GROUP", "session_cache", "KEY", "CacheIT.t", "VALUE", "t", "TIMEOUT", "2"));
		assertEquals("t", call(app, "memGet", "GROUP", "session_cache", "KEY", "CacheIT.t"));
		Thread.sleep(3500);
		assertNull(call(app, "memGet", "GROUP", "session_cache", "KEY", "CacheIT.t"));
	}

	@Test
	public void clusterWritesEveryGroupAndReadsInTurn() throws Exception {
		// A set on GROUPS writes every group, so each single group then reads v.
		assertEquals("true", call(app, "set", "GROUPS", GROUPS, "KEY", "CacheIT.c", "VALUE", "v", "TIMEOUT", "60"));
		assertEquals("v", call(app, "memGet", "GROUP", "cache_it_a", "KEY", "CacheIT.c"));
		assertEquals("v", call(app, "memGet", "GROUP", "cache_it_b", "KEY", "CacheIT.c"));
		call(app, "set", "GROUP", "cache_it_b", "KEY", "CacheIT.c", "VALUE", "w", "TIMEOUT", "60");
		// After only cache_it_b changed, two consecutive cluster reads differ, which shows reads
		// alternate between groups.
		assertNotEquals(call(app, "memGet", "GROUPS", GROUPS, "KEY", "CacheIT.c"), call(app, "memGet", "GROUPS", GROUPS, "KEY", "CacheIT.c"));

		assertEquals("true", call(app, "delete", "GROUP", "cache_it_a", "KEY", "CacheIT.c"));
		// With cache_it_a emptied, both alternating reads return w, so a miss in one group is
		// answered by the other.
		assertEquals("w", call(app, "memGet", "GROUPS", GROUPS, "KEY", "CacheIT.c"));
		assertEquals("w", call(app, "memGet", "GROUPS", GROUPS, "KEY", "CacheIT.c"));
		// Deleting through the cluster removes the key from every group.
		assertEquals("true", call(app, "delete", "GROUPS", GROUPS, "KEY", "CacheIT.c"));
		assertNull(call(app, "memGet", "GROUPS", GROUPS, "KEY", "CacheIT.c"));
	}

	@Test
	public void memCacheXmlKeepsSessions() throws Exception {
		// Here sessions use memcache.xml instead of properties, on one server shared by both apps.
		String[] files = files("memcache.xml", "<memcaches><memcache name='session_cache' servers='127.0.0.1:11212'/></memcaches>");
		try (WebApp one = new WebApp(files); WebApp two = new WebApp(files)) {
			String session = "{\"SESSION_ID\":\"" + one.action("login", "{\"USER_NAME\":\"CacheIT\"}").getString("SESSION_ID") + "\"}";
			// A session created by one app is read by the other, so sessions live in memcached,
			// not in either app.
			assertEquals("CacheIT", two.action("context", session).getString("USER_NAME"));
			// Removing the session id through the default cache ends it, so the first app's next
			// context call fails verify.
			assertEquals("true", call(two, "remove", "KEY", new DataMap(session).getString("SESSION_ID")));
			assertEquals("登陆超时,请重新登录", one.action("context", session).getString("X_RESULTINFO"));
			session = "{\"SESSION_ID\":\"" + one.action("login", "{\"USER_NAME\":\"CacheIT\"}").getString("SESSION_ID") + "\"}";
			// clear on the second app also wipes the new session the first app uses.
			call(two, "clear");
			assertEquals("登陆超时,请重新登录", one.action("context", session).getString("X_RESULTINFO"));
		}
	}

	@Test
	public void testMemCachePrintsKeys() throws Exception {
		// Two known values for the separate TestMemCache process, which must print them one per
		// line in this order.
		call(app, "put", "KEY", "KEY0", "VALUE", "CacheIT0");
		call(app, "put", "KEY", "KEY1", "VALUE", "CacheIT1");
		String classes = new File(app.root, WebApp.CLASSES).getPath();
		// New JVM with the app's classes and libraries on the classpath; its error stream goes to
		// this process so failures show in the test log.
		Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				classes + File.pathSeparator + new File(app.root, "WEB-INF/lib/*"), "com.ai.ipu.server.cache.TestMemCache")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(java.getInputStream()));
			assertEquals("CacheIT0", out.readLine());
			assertEquals("CacheIT1", out.readLine());
		} finally {
			// Ends the child even when an assertion fails or it keeps running.
			java.destroy();
		}
	}
}
