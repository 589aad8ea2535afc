/*
 * Runs the same flow as FileEncryptTool: list the app root, walk the kept entries, and write
 * encrypted copies into the encrypt folder. It differs in setup: main requires exactly three
 * arguments and prints each one, and the base path used to build target paths is set by init from
 * main instead of when the class loads.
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

public class FileEncryptToolMaven {
	private static final String ENCRYPT_DIR = "encrypt";// 加密目标文件夹名称
	private static final String[] ENCRYPT_FILTERS = { ".html" };// 需要加密的文件后缀名
	private static String[] DEFAULT_FILTER_DIRS = { ENCRYPT_DIR, "WEB-INF", "META-INF" };// 需要过滤的文件夹名称
	private static final String[] CONFIG_FILE = { "server-page.xml", "server-data.xml", "server-config.xml" };// 需要复制到加密文件夹的文件名称
	private static String BASE_PATH;
	private static String TARGET_PATH;
	private static String isDebug;
	/**
	 * Stays null until init runs, so init must run before any file is processed, or fileDo fails
	 * on replace.substring.
	 */
	private static String replace;
	private static void init() {
		replace = getBasePath();
	}

	public static void execute(String[] paths) {

		if (paths != null) {
			// Caller names are added to the defaults so matching top-level directories are skipped
			// as well.
			DEFAULT_FILTER_DIRS = StringUtil.mergeStringArray(DEFAULT_FILTER_DIRS, paths);
		}
		final String[] filterFiles = DEFAULT_FILTER_DIRS;
		// At the top level, a file is kept only if it ends in .html, and a directory only if its
		// name is not on the skip list.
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
			// Errors are printed and swallowed, so main returns normally after a failure.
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
			// Example: "/app/WEB-INF/classes/" gives a base of "/app/".
			// URI.getPath decodes the URL, e.g. "%20" back to a space.
			String classPath = URI.create(Thread.currentThread().getContextClassLoader().getResource("").toString()).getPath();
			BASE_PATH = classPath.replace("WEB-INF/classes/", "");
		}
		return BASE_PATH;
	}

	/**
	 * 拼接软路径为全路径
	 * @param resPaths
	 * @return
	 */
	private static String[] transPaths(String[] resPaths) {
		String[] fullPaths = new String[resPaths.length];
		final int len = resPaths.length;
		for (int i = 0; i < len; i++) {
			// With base "/app/" and name "pages" this gives "/app/pages".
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
	 * One shared instance: the "fileEncrypt" setting is read once, and the key is derived on the
	 * first file and reused.
	 */
	static BasicFileOperation fileOperation = new BasicFileOperation() {
		private String[] filters = ENCRYPT_FILTERS;
		private String separator = "/";
		private Key resKey;
		private String fileEncrypt;
		{
			try {
				fileEncrypt = MobileConfig.getValue("fileEncrypt", "false");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void fileDo(File file) throws Exception {
			// The base path without its leading slash, quoted as a literal pattern, is removed
			// once, so "C:/app/pages/a.html" under base "/C:/app/" becomes "pages/a.html".
			String srcFilePath = file.toString().replace("\\", separator).replaceFirst(Pattern.quote(replace.substring(1)), "");
			String tarFilePath = replace + ENCRYPT_DIR + separator + srcFilePath;
			// Everything before the last slash of the target is its directory, created when
			// missing.
			String dirPath = tarFilePath.substring(0, tarFilePath.lastIndexOf(separator));
			File dirFile = new File(dirPath);
			if (!dirFile.exists()) {// 文件夹不存在的话，就创建
				dirFile.mkdirs();
			}
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
				if("true".equals(isDebug)){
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
				// The key comes from the security handler's resource key on the first file only.
				if (resKey == null) {
					resKey = DES.getKey(ServletManager.getSecurityHandle().getResKey());
				}
				// Output overwrites any existing target and is written as UTF-8.
				FileOutputStream out = new FileOutputStream(tarFilePath);
				OutputStreamWriter ops = new OutputStreamWriter(out,"UTF-8"); //编码
				String encryptString = DES.encryptString(resKey, result);
				ops.write(encryptString);
				ops.close();
			}finally{
				if(reader != null){
					reader.close();
				}
			}
			
		}
		
		@Override
		public boolean fileFliter(File dir, String name) {
			// Pages are selected only when the setting is exactly "true"; the three config files
			// are always selected by exact name.
			if("true".equals(fileEncrypt)){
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


	public static void main(String[] args) {
		System.out.println("FileEncryptToolMaven begin...");
		System.out.println("FileEncryptToolMaven param length ..." + args.length);
		// Needs exactly three arguments, in order: target folder, debug switch and the
		// bar-separated skip list; any other count only prints an error.
		if (args != null && args.length == 3) {
			System.out.println("args[0] = "+args[0]);
			System.out.println("args[1] = "+args[1]);
			System.out.println("args[2] = "+args[2]);
			//目标文件夹
			TARGET_PATH = args[0];
			// Must run before execute so that fileDo can build target paths from the base path.
			init();
			isDebug = args[1];
			String[] paths = null;
			// For example, "docs|tmp" adds docs and tmp to the skipped directory names.
			if(args[2] != null){
				paths = args[2].split("\\|");
			}
			execute(paths);
		}else{
			System.out.println("FileEncryptToolMaven param error ...");
		}
	}
}
