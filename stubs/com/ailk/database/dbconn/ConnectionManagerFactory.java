// Stand-in for the maker's database library (com.ailk.database), which no registry serves: written from its callers in this project.
package com.ailk.database.dbconn;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.dbcp2.BasicDataSource;

/**
 * One shared connection manager over database.properties on the class path, with the keys
 * &lt;name&gt;.url, &lt;name&gt;.user and &lt;name&gt;.password for each data source.
 */
public class ConnectionManagerFactory {
	private static final String CONFIG = "database.properties";

	private static IConnectionManager manager;

	public static synchronized IConnectionManager getConnectionManager() throws Exception {
		if (manager == null) {
			InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(CONFIG);
			if (in == null) {
				throw new FileNotFoundException(CONFIG + " not found on the class path");
			}
			Properties props = new Properties();
			try {
				props.load(in);
			} finally {
				in.close();
			}
			manager = new PoolManager(props);
		}
		return manager;
	}

	/** One BasicDataSource per name, created on first use. */
	private static class PoolManager implements IConnectionManager {
		private final Properties props;
		private final Map<String, BasicDataSource> sources = new HashMap<String, BasicDataSource>();

		PoolManager(Properties props) {
			this.props = props;
		}

		@Override
		public DBConnection getConnection(String name) throws SQLException {
			BasicDataSource ds;
			synchronized (sources) {
				ds = sources.get(name);
				if (ds == null) {
					String url = props.getProperty(name + ".url");
					if (url == null) {
						throw new SQLException("unknown data source: " + name);
					}
					ds = new BasicDataSource();
					ds.setUrl(url);
					ds.setUsername(props.getProperty(name + ".user"));
					ds.setPassword(props.getProperty(name + ".password"));
					sources.put(name, ds);
				}
			}
			return new DBConnection(ds.getConnection());
		}
	}
}
