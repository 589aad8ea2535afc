package com.ai.ipu.server;

import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Runs a copy of the built web app (target/ipu-server-*) in Jetty on a free loopback port, with the
 * test beans in WEB-INF/classes and the given files written over it.
 */
public class WebApp implements AutoCloseable {
	/**
	 * falls back to the parent folder when basedir is not set
	 */
	public static final File BASEDIR = new File(System.getProperty("basedir", ".."));
	public static final String CLASSES = "WEB-INF/classes/";

	public final File root;
	private final Server server;

	/** @param files pairs of a path under the web root and its content */
	public WebApp(String... files) throws Exception {
		// a space in the path, as in a user's folder
		root = Files.createTempDirectory("web app").toFile();
		// the built web app folder must exist first, so these tests run after packaging
		copy(new File(BASEDIR, "target/ipu-server-1.0-SNAPSHOT").toPath(), root.toPath());
		// the test beans go into the app's classes so the web app loads them itself
		copy(new File(BASEDIR, "target/test-classes/com/ai/ipu/server/beans").toPath(),
				new File(root, CLASSES + "com/ai/ipu/server/beans").toPath());
		// files is read in pairs, and a later pair overwrites an earlier one or a shipped file
		for (int i = 0; i < files.length; i += 2) {
			write(files[i], files[i + 1]);
		}
		// few threads, so that requests reuse the same pooled threads
		server = new Server(new QueuedThreadPool(6, 1));
		// one acceptor and one selector; no port is set, so the connector binds a free one, read
		// back in post
		ServerConnector connector = new ServerConnector(server, 1, 1);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		server.setHandler(new WebAppContext(root.getPath(), "/"));
		server.start();
	}

	public void write(String path, String content) throws IOException {
		File file = new File(root, path);
		// parent folders are made so nested paths such as page/sub/a.html can be written
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	/** server-data.xml as shipped, with these <data> entries added: name, class, method, extra attributes */
	public static String dataXml(String... entries) throws IOException {
		return shipped("server-data.xml", "</datas>", entries);
	}

	/** server-config.xml as shipped, with these <config> entries added (a later one wins) */
	public static String configXml(String... entries) throws IOException {
		return shipped("server-config.xml", "</configs>", entries);
	}

	private static String shipped(String name, String end, String[] entries) throws IOException {
		String xml = new String(Files.readAllBytes(new File(BASEDIR, "src/main/resources/" + name).toPath()),
				StandardCharsets.UTF_8);
		// entries go just before the closing tag; a file without that tag gets none
		return xml.replace(end, String.join("\n", entries) + "\n" + end);
	}

	/** POSTs the parameters (name, value pairs) to /mobile and answers the body */
	public String post(String... params) throws IOException {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			// names go as they are and only values are URL-encoded as UTF-8
			form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/mobile").openConnection();
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		// a status of 400 or above is read from the error stream, so the body comes back as text
		// instead of an exception
		try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) {
				body.write(buf, 0, n);
			}
			return new String(body.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	/** a data action, its answer parsed */
	public IData action(String action, String data) throws IOException {
		// the body must be a JSON object
		return new DataMap(post("action", action, "data", data));
	}

	@Override
	public void close() throws Exception {
		// the server is stopped first so nothing in the folder is still in use when it is deleted
		server.stop();
		delete(root.toPath());
	}

	static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(target);
				} else {
					Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	static void delete(Path dir) throws IOException {
		try (Stream<Path> paths = Files.walk(dir)) {
			// reverse order puts each child before its folder, so every folder is empty when it is
			// deleted
			paths.sorted((a, b) -> b.compareTo(a)).forEach(path -> path.toFile().delete());
		}
	}
}
