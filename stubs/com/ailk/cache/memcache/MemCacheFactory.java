// Stand-in for the maker's cache library (com.ailk.cache), which no registry serves: written from its callers in this project.
package com.ailk.cache.memcache;

import com.ailk.cache.memcache.interfaces.IMemCache;
import com.whalin.MemCached.MemCachedClient;
import com.whalin.MemCached.SockIOPool;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Hands out one IMemCache per name configured in memcache.xml on the class path:
 * &lt;memcaches&gt;&lt;memcache name="..." servers="host:port,host:port"/&gt;&lt;/memcaches&gt;.
 */
public class MemCacheFactory {
	private static final String CONFIG = "memcache.xml";

	/** name to servers, read once */
	private static Map<String, String> servers;
	private static Map<String, IMemCache> caches = new HashMap<String, IMemCache>();

	/** The cache for the name, or null when memcache.xml does not name it. */
	public static synchronized IMemCache getCache(String name) throws Exception {
		if (servers == null) {
			servers = load();
		}
		IMemCache cache = caches.get(name);
		if (cache == null && servers.containsKey(name)) {
			String[] list = servers.get(name).split(",");
			for (int i = 0; i < list.length; i++) {
				list[i] = list[i].trim();
			}
			SockIOPool pool = SockIOPool.getInstance(name);
			pool.setServers(list);
			pool.initialize();
			cache = new ClientCache(new MemCachedClient(name));
			caches.put(name, cache);
		}
		return cache;
	}

	private static Map<String, String> load() throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(CONFIG);
		try {
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getDocumentElement().getElementsByTagName("memcache");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);
				map.put(e.getAttribute("name"), e.getAttribute("servers"));
			}
		} finally {
			if (in != null) {
				in.close();
			}
		}
		return map;
	}

	private static class ClientCache implements IMemCache {
		private final MemCachedClient client;

		ClientCache(MemCachedClient client) {
			this.client = client;
		}

		@Override
		public boolean set(String key, Object value) {
			return client.set(key, value);
		}

		@Override
		public Object get(String key) {
			return client.get(key);
		}

		@Override
		public boolean delete(String key) {
			return client.delete(key);
		}

		@Override
		public void clear() {
			client.flushAll();
		}
	}
}
