/*
 * Builds res.version.properties in the web app root, mapping each resource file's path relative to
 * that root to the MD5 hex digest of its content. execute lists the root's top-level entries,
 * drops the default and caller-given names, and turns the rest into full paths. createVersionFile
 * walks those paths with fileOperation, then walks the encrypt folder with encryptFileOperation.
 * Both operations call md5File, which fills the shared static Properties that is finally written
 * out. The root is the context class loader's resource root with WEB-INF/classes/ removed, and it
 * is cached after the first lookup.
 */
package com.ai.ipu.server.tool;

import com.ai.ipu.basic.cipher.MD5;
import com.ai.ipu.basic.file.FileRecursion;
import com.ai.ipu.basic.file.impl.BasicFileOperation;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.server.config.MobileConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * 计算的res所有资源的MD5，包括：js、css、images、jsp
 */
public class VersionTool {
	// md5文件名
	private final static String MD5_FILE_NAME = "res.version.properties";
	// 需要加密的资源文件目录
	private final static String ENCRYPT_DIR = "encrypt";
	// 缺省的过滤列表
	private static String[] DEFAULT_FILTER_FILES = { MD5_FILE_NAME, ENCRYPT_DIR, "WEB-INF", "META-INF" };

	/**
	 * App root ending in "/", set on the first getBasePath call and reused afterwards.
	 */
	private static String BASE_PATH;

	/**
	 * Shared by both file operations and written by createVersionFile; nothing here clears it, so
	 * entries from an earlier run in the same JVM stay in it.
	 */
	private static Properties pro = new Properties();
	/**
	 * Prefix cut from each file path in md5File to turn it into a relative key.
	 */
	private static String replace;

	private static String isDebug;

	static {
		replace = getBasePath();
		// 解决windows目录的前缀问题
		boolean isWin = System.getProperties().getProperty("os.name")
				.toLowerCase().indexOf("win") != -1;
		// URI.getPath yields "/C:/app/" on Windows while File.toString gives "C:\app\...", so the
		// leading "/" is dropped to make the prefix match.
		if (isWin) {
			replace = replace.substring(1);
		}
	}

	 /**
	 * 执行入口
	 * 
	 * @param paths
	 */
	public static void execute(String[] paths) {
		// DEFAULT_FILTER_FILES is static, so names merged in on one call stay filtered on later
		// calls.
		if (paths != null) {
			DEFAULT_FILTER_FILES = StringUtil.mergeStringArray(
					DEFAULT_FILTER_FILES, paths);
		}
		// Filtering compares exact names and applies only to entries directly under the root; a
		// nested folder named WEB-INF is still visited.
		final String[] filterFiles = DEFAULT_FILTER_FILES;

		// 查看根目录下的文件
		String[] targetPaths = new File(getBasePath()).list(new FilenameFilter() {
			@Override
			public boolean accept(File file, String name) {
				// 过滤文件
				for (String path : filterFiles) {
					if (path.equals(name)) {
						return false;
					}
				}
				return true;
			}
		});

		try {
			createVersionFile(transPaths(targetPaths));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 获取输出路径
	 * 
	 * @return
	 */
	private static String getBasePath() {
		if (BASE_PATH == null) {
			// URI.getPath decodes the URL, e.g. "%20" back to a space.
			String classPath = URI.create(Thread.currentThread().getContextClassLoader()
					.getResource("").toString()).getPath();
			// Example: "/srv/app/WEB-INF/classes/" becomes "/srv/app/"; outside a war layout the
			// classes root itself is used unchanged.
			BASE_PATH = classPath.replace("WEB-INF/classes/", "");
		}
		return BASE_PATH;
	}

	private static String[] transPaths(String[] resPaths) {
		String[] fullPaths = new String[resPaths.length];
		int len = resPaths.length;
		for (int i = 0; i < len; i++) {
			// No separator is added because BASE_PATH already ends with "/".
			fullPaths[i] = getBasePath() + resPaths[i];
		}
		return fullPaths;
	}

	/**
	 * 产生资源的md5对照文件
	 * 
	 * @throws Exception
	 */
	public static void createVersionFile(String[] paths) throws Exception {
		BufferedWriter mbw = null;

		try {
			// 创建md5描述文件
			String md5Path = getBasePath() + MD5_FILE_NAME;
			File md5File = new File(md5Path);
			if (!md5File.exists()) {
				md5File.createNewFile();
			}

			// 默认不加密的文件操作
			FileRecursion fileRecursion = new FileRecursion(fileOperation);
			for (String path : paths) {
				fileRecursion.recursion(path);
			}

			// 需加密的文件目录操作
			fileRecursion = new FileRecursion(encryptFileOperation);
			// The encrypt folder is left out of the first pass by the default filter and is hashed
			// here with a filter that accepts every file, so .html and dot-files in it also get
			// entries.
			fileRecursion.recursion(getBasePath() + ENCRYPT_DIR);

			// FileWriter truncates the file, so it ends up holding exactly the current contents of
			// pro.
			mbw = new BufferedWriter(new FileWriter(md5File));
			pro.store(mbw, "资源文件的版本控制");
		} finally {
			try {
				if (mbw != null)
					mbw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	static void md5File(File file) throws Exception {
		// Example: base "/C:/app/" gives replace "C:/app/", so "C:\app\js\a.js" becomes
		// "C:/app/js/a.js" and then the key "js/a.js"; Pattern.quote stops characters in the path
		// from acting as regex syntax.
		String keyPath = file.toString().replace("\\", "/").replaceFirst(Pattern.quote(replace), "");

		String md5 = MD5.hexDigestByFile(file);

		pro.put(keyPath, md5);
	}

	static BasicFileOperation fileOperation = new BasicFileOperation() {

		/**
		 * 忽略的路径目录
		 */
		private String[] dirFilters = { "CVS", ".svn" };

		/**
		 * 不加密的文件后缀
		 */
		private String[] suffixFilters = { ".html" };

		private String fileEncrypt;

		{
			try {
				// Read once when the static field is built; if the lookup throws, fileEncrypt
				// stays null and behaves like "false".
				fileEncrypt = MobileConfig.getValue("fileEncrypt", "false");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void fileDo(File file) throws Exception {
			md5File(file);
		}

		public boolean fileFliter(File dir, String name) {
			if ("true".equals(isDebug)) {
				System.out.println(dir + File.separator + name);
			}
			// .html files are left out of the map only when file encryption is switched on.
			if ("true".equals(fileEncrypt)) {
				for (String filter : suffixFilters) {
					if (name.endsWith(filter)) {
						return false;
					}
				}
			}
			// Hidden dot-files are always skipped, whatever the encryption setting.
			if (name.startsWith("."))
				return false;
			return true;
		}

		public boolean dirFliter(File dir, String name) {
			for (String filter : dirFilters) {
				if (name.equals(filter))
					return false;
			}
			return true;
		}

	};

	static BasicFileOperation encryptFileOperation = new BasicFileOperation() {

		public void fileDo(File file) throws Exception {
			md5File(file);
		}

		public boolean fileFliter(File dir, String name) {
			return true;
		}

	};

	public static void main(String[] args) {
		String[] paths = null;
		if (args != null && args.length > 0) {// 使用args传入参数
			// args[0] is a "|"-separated list of extra top-level names to skip, and args[1] is the
			// debug flag; either may be left out.
			paths = args[0].split("\\|");
		}
		// Only the exact string "true" enables printing each visited file.
		isDebug = args.length > 1 ? args[1] : null;
		execute(paths);
	}
}
