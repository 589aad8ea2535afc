/*
 * Builds a web app folder with fileEncrypt on and runs the encrypt and version tools in a separate
 * JVM, as a user would from the command line. It then checks what they wrote: the encrypt/ folder,
 * decrypted back to its sources, and res.version.properties with the MD5 of each resource. The
 * Maven variants take the root as their first argument; with only two arguments they print a param
 * error and write nothing, while a third argument names the folder to skip. The last test drives
 * DataVersionBean through ServletEngine against data_cache.properties in the working directory,
 * including 100 concurrent upgrades.
 */
package com.ai.ipu.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.basic.cipher.DES;
import com.ailk.common.data.IData;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServlet;

import org.junit.Test;

/** The encrypt and version tools run as a user runs them, on a web app folder; data versions through ServletEngine. */
public class ToolsIT {
	/** a web app folder with fileEncrypt true, pages, a sub-folder, js, a dot file, a CVS folder and a folder to skip */
	private static WebApp app() throws Exception {
		// The expected maps show the filters the tests rely on. Only the two pages and
		// res/server-page.xml are encrypted, plus skip/s.html when nothing is skipped. js/.hidden,
		// js/CVS/Entries and skip/s.html never appear in the version file.
		return new WebApp(WebApp.CLASSES + "server-config.xml", WebApp.configXml("<config name='fileEncrypt' value='true'/>"),
				WebApp.CLASSES + "server-page.xml", "<pages><page name='home' template='page/home.html'/></pages>",
				"page/home.html", "<html>\n<body>首页</body>\n</html>\n", "page/sub/a.html", "<p>a</p>\n", "res/server-page.xml", "<pages>\n</pages>",
				"js/app.js", "var a = 1;\n", "js/.hidden", "x", "js/CVS/Entries", "e", "skip/s.html", "s", "index.js", "i");
	}

	/** runs the tool in its own JVM with the web app's classes first on the class path, answers its output */
	private static String run(File root, String tool, String... args) throws Exception {
		// The location holding HttpServlet is found from its code source and added to the tool's
		// class path.
		String servletApi = new File(HttpServlet.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				root + "/" + WebApp.CLASSES + File.pathSeparator + root + "/WEB-INF/lib/*" + File.pathSeparator + servletApi,
				"com.ai.ipu.server.tool." + tool));
		command.addAll(Arrays.asList(args));
		// Merging stderr into stdout lets a param error be matched whichever stream the tool
		// prints it to.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// The \A delimiter makes the whole output one token; with no output there is no token,
		// hence the empty string.
		try (Scanner out = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A")) {
			return out.hasNext() ? out.next() : "";
		} finally {
			// Waiting in finally means the tool has finished writing its files before the caller
			// checks them, even if reading failed.
			process.waitFor();
		}
	}

	/** each file under encrypt/, decrypted with the resource key */
	private static Map<String, String> decrypted(File root) throws Exception {
		Path dir = new File(root, "encrypt").toPath();
		Map<String, String> files = new HashMap<String, String>();
		try (Stream<Path> paths = Files.walk(dir)) {
			for (Path path : paths.filter(Files::isRegularFile).collect(Collectors.toList())) {
				// Keys are paths relative to encrypt/, such as page/home.html, the form the
				// expected maps use.
				files.put(dir.relativize(path).toString(), DES.decryptString(DES.getKey("12345678"), new String(Files.readAllBytes(path), StandardCharsets.UTF_8)));
			}
		}
		return files;
	}

	private static Properties load(File file) throws Exception {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		return properties;
	}

	@Test
	public void fileEncryptToolsEncryptPagesAndConfigFiles() throws Exception {
		try (WebApp app = app()) {
			Map<String, String> expected = new HashMap<String, String>();
			expected.put("page/home.html", "<html>\n<body>首页</body>\n</html>\n");
			expected.put("page/sub/a.html", "<p>a</p>\n");
			expected.put("res/server-page.xml", "<pages>\n</pages>");
			// The arguments name the skip folder; the output lists the files it encrypted.
			assertTrue(run(app.root, "FileEncryptTool", "skip", "true").contains("home.html"));
			assertEquals(expected, decrypted(app.root));
			// Removing the output lets the next check tell whether that run wrote anything.
			WebApp.delete(new File(app.root, "encrypt").toPath());
			// Only two arguments, so no folder to skip is given.
			assertTrue(run(app.root, "FileEncryptToolMaven", app.root.getPath(), "false").contains("FileEncryptToolMaven param error"));
			assertFalse(new File(app.root, "encrypt").exists());
			run(app.root, "FileEncryptToolMaven", app.root.getPath(), "false", "skip");
			assertEquals(expected, decrypted(app.root));
			// without arguments nothing more is skipped
			run(app.root, "FileEncryptTool");
			// encrypt/ is kept from the previous run, and the unskipped folder's file joins the
			// others.
			expected.put("skip/s.html", "s");
			assertEquals(expected, decrypted(app.root));
		}
	}

	@Test
	public void versionToolsHashResources() throws Exception {
		try (WebApp app = app()) {
			// Unlike js/.hidden, this dot file under encrypt/ is expected in the version file.
			app.write("encrypt/page/.e.html", "e");
			Map<String, String> expected = new HashMap<String, String>();
			for (String path : new String[] { "js/app.js", "res/server-page.xml", "index.js", "encrypt/page/.e.html" }) {
				byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(new File(app.root, path).toPath()));
				// %032x pads to 32 hex digits and keeps leading zeros that BigInteger drops; a
				// hash whose first byte is 0x0a prints as 0a and not a.
				expected.put(path, String.format("%032x", new BigInteger(1, md5)));
			}
			File versions = new File(app.root, "res.version.properties");
			run(app.root, "VersionTool", "skip", "false");
			assertEquals(expected, load(versions));
			// Deleting between runs makes each load read only that run's output.
			versions.delete();
			assertTrue(run(app.root, "VersionToolMaven", app.root.getPath(), "false").contains("VersionToolMaven param error"));
			assertFalse(versions.exists());
			run(app.root, "VersionToolMaven", app.root.getPath(), "false", "skip");
			assertEquals(expected, load(versions));
			versions.delete();
			// With no arguments at all, the same map is expected.
			run(app.root, "VersionTool");
			assertEquals(expected, load(versions));
		}
	}

	@Test
	public void upgradeDataVersionSavesIt() throws Exception {
		// The path is relative to the working directory of this JVM, which also runs Jetty;
		// finally removes the file even when an assertion fails.
		File file = new File("data_cache.properties");
		try (WebApp app = new WebApp(WebApp.CLASSES + "server-data.xml",
				WebApp.dataXml("<data name='upgrade' class='com.ai.ipu.server.beans.DataVersionBean' method='upgrade'/>"))) {
			// without the file the upgrade fails, and works once the file is there
			assertEquals("-1", app.action("upgrade", "{\"NAME\":\"city\"}").getString("X_RESULTCODE"));
			// Two versions in Properties form: city 1.00 and shop 2.50.
			Files.write(file.toPath(), "city=1.00\nshop=2.50\n".getBytes(StandardCharsets.UTF_8));
			IData result = app.action("upgrade", "{\"NAME\":\"city\"}");
			// An upgrade adds 0.01: city goes from 1.00 to 1.01, is saved to the file, and shop is
			// kept.
			assertEquals("1.01", result.getString("UPGRADED"));
			assertEquals("1.01", result.getString("VERSION"));
			Properties saved = load(file);
			assertEquals("1.01", saved.getProperty("city"));
			assertEquals("2.50", saved.getProperty("shop"));
			// An unknown name starts from zero, so its first upgrade gives 0.01.
			assertEquals("0.01", app.action("upgrade", "{\"NAME\":\"town\"}").getString("VERSION"));
			// upgrades at the same time lose none
			ExecutorService pool = Executors.newFixedThreadPool(4);
			// Four threads run 100 upgrades of city. From 1.01, 100 steps of 0.01 reach 2.01 only
			// if no upgrade is lost.
			Callable<IData> upgrade = () -> app.action("upgrade", "{\"NAME\":\"city\"}");
			for (Future<IData> future : pool.invokeAll(Collections.nCopies(100, upgrade))) {
				// get() rethrows any upgrade that failed.
				future.get();
			}
			pool.shutdown();
			saved = load(file);
			assertEquals("2.01", saved.getProperty("city"));
			assertEquals("2.50", saved.getProperty("shop"));
		} finally {
			file.delete();
		}
	}
}
