/*
 * Command-line tool that writes DES-encrypted copies of a web app's files into an "encrypt" folder
 * under the app root. execute lists the app root, found from the class path, keeping top-level
 * .html files and directories not on the skip list, then fileEncrypt walks each kept path with
 * FileRecursion using fileOperation. fileOperation's fileFliter selects the three server config
 * files by name, and .html pages only when the "fileEncrypt" setting is "true"; its fileDo reads
 * each selected file as UTF-8 and writes the encrypted text to the same relative path under the
 * encrypt folder.
 */
package com.ai.ipu.server.tool;

import com.ai.ipu.basic.cipher.DES;
import com.ai.ipu.basic.file.FileRecursion;
import com.ai.ipu.basic.file.impl.BasicFileOperation;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.server.config.MobileConfig;
import com.ai.ipu.server.servlet.ServletManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.security.Key;
import java.util.regex.Pattern;

public class FileEncryptTool {
	private static final String ENCRYPT_DIR = "encrypt";// 加密目标文件夹名称
	private static final String[] ENCRYPT_FILTERS = { ".html" };// 需要加密的文件后缀名
	/**
	 * Not final: each execute call appends the caller's names to it.
	 */
	private static String[] DEFAULT_FILTER_DIRS = { ENCRYPT_DIR, "WEB-INF", "META-INF" };// 需要过滤的文件夹名称
	private static final String[] CONFIG_FILE = { "server-page.xml", "server-data.xml", "server-config.xml" };// 需要复制到加密文件夹的文件名称
	private static String BASE_PATH;
	/**
	 * Computed when the class loads, so the base path is resolved before main runs.
	 */
	private static String replace = getBasePath();
	/**
	 * Set by main; only the string "true" turns on printing of each processed file's path.
	 */
	private static String isDebug;

	public static void execute(String[] paths) {

		if (paths != null) {
			DEFAULT_FILTER_DIRS = StringUtil.mergeStringArray(DEFAULT_FILTER_DIRS, paths);
		}
		final String[] filterFiles = DEFAULT_FILTER_DIRS;
		// Filters only the top level of the base path: a file is kept only if it ends in .html, a
		// directory only if its name is not on the skip list; deeper levels are left to
		// fileOperation.
		String[] targetPaths = new File(getBasePath()).list(new FilenameFilter() {
			@Override
			public boolean accept(File file, String name) {
				file = new File(file, name);
				if (file.isFile()) {
					for (String filter : ENCRYPT_FILTERS) {
						if (name.endsWith(filter)) {
							return true;
						}
					}
					return false;
				} else {
					for (String path : filterFiles) {
						if (path.equals(name)) {
							return false;
						}
					}
					return true;
				}
			}
		});

		try {
			fileEncrypt(transPaths(targetPaths));
		} catch (Exception e) {
			// Failures are printed, not rethrown, so the tool ends normally even when encryption
			// stops partway.
			e.printStackTrace();
		}
	}

	/**
	 * 获取项目的绝对路径
	 * 
	 * @return
	 */
	public static String getBasePath() {
		if (BASE_PATH == null) {
			// Example: "/app/WEB-INF/classes/" becomes "/app/". On Windows the URL path keeps a
			// leading slash, as in "/C:/app/".
			// URI.getPath decodes the URL, e.g. "%20" back to a space.
			String classPath = URI.create(Thread.currentThread().getContextClassLoader().getResource("").toString()).getPath();
			BASE_PATH = classPath.replace("WEB-INF/classes/", "");
		}
		return BASE_PATH;
	}

	/**
	 * 拼接软路径为全路径
	 * 
	 * @param resPaths
	 * @return
	 */
	private static String[] transPaths(String[] resPaths) {
		String[] fullPaths = new String[resPaths.length];
		final int len = resPaths.length;
		for (int i = 0; i < len; i++) {
			// The base path ends with a slash, so names join directly, e.g. "/app/" plus "pages"
			// gives "/app/pages".
			fullPaths[i] = getBasePath() + resPaths[i];
		}
		return fullPaths;
	}

	public static void fileEncrypt(String[] paths) throws Exception {
		FileRecursion fileRecursion = new FileRecursion(fileOperation);
		for (String path : paths) {
			fileRecursion.recursion(path);
		}
	}

	/**
	 * Created when the class loads and shared by every walk, so the key, once derived, is reused
	 * across all files.
	 */
	static BasicFileOperation fileOperation = new BasicFileOperation() {
		private String[] filters = ENCRYPT_FILTERS;
		private String separator = "/";
		private Key resKey;
		private String fileEncrypt;
		{
			try {
				// If reading the setting throws, fileEncrypt stays null and only the config files
				// are selected.
				fileEncrypt = MobileConfig.getValue("fileEncrypt", "false");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void fileDo(File file) throws Exception {
			// Dropping the base path's leading slash lets it match Windows paths: for base
			// "/C:/app/" and file "C:/app/pages/a.html", "C:/app/" is removed, leaving
			// "pages/a.html", and the target is "/C:/app/encrypt/pages/a.html". Pattern.quote
			// keeps dots in the path from acting as regex symbols.
			String srcFilePath = file.toString().replace("\\", separator).replaceFirst(Pattern.quote(replace.substring(1)), "");
			String tarFilePath = replace + ENCRYPT_DIR + separator + srcFilePath;
			// Parent directories of the target are created first so the output stream can be
			// opened.
			String dirPath = tarFilePath.substring(0, tarFilePath.lastIndexOf(separator));
			File dirFile = new File(dirPath);
			if (!dirFile.exists()) {// 文件夹不存在的话，就创建
				dirFile.mkdirs();
			}
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
				if ("true".equals(isDebug)) {
					System.out.println(file.getAbsolutePath());
				}
				StringBuilder sb = new StringBuilder();
				char[] buf = new char[1024];
				int len;
				// The text is encrypted as it is, line breaks included.
				while ((len = reader.read(buf)) != -1) {
					sb.append(buf, 0, len);
				}
				String result = sb.toString();
				if (resKey == null) {
					resKey = DES.getKey(ServletManager.getSecurityHandle().getResKey());
				}
				// Any earlier output at the target is overwritten with the whole encrypted text,
				// written as UTF-8.
				FileOutputStream out = new FileOutputStream(tarFilePath);
				OutputStreamWriter ops = new OutputStreamWriter(out, "UTF-8");// 编码
				String encryptString = DES.encryptString(resKey, result);
				ops.write(encryptString);
				ops.close();
			} finally {
				if (reader != null) {
					reader.close();
				}
			}

		}

		@Override
		public boolean fileFliter(File dir, String name) {
			// Pages are selected only when the setting is exactly "true"; the config files are
			// selected by exact name either way.
			if ("true".equals(fileEncrypt)) {
				for (String filter : filters) {
					if (name.endsWith(filter)) {
						return true;
					}
				}
			}
			for (String filter : CONFIG_FILE) {
				if (name.equals(filter)) {
					return true;
				}
			}
			return false;
		}
	};

	/**
	 * 第一个参数为不参与加密的文件夹名称，多个名称以竖线分隔
	 * 第二个参数为调试开关
	 * @param args
	 */
	public static void main(String[] args) {
		String[] paths = null;
		// Both arguments may be left out.
		if (args != null && args.length > 0) {
			// The first argument lists skipped directory names separated by vertical bars, e.g.
			// "docs|tmp" skips docs and tmp.
			paths = args[0].split("\\|");
		}
		// The second argument is the debug switch.
		isDebug = args.length > 1 ? args[1] : null;
		execute(paths);
	}
}
