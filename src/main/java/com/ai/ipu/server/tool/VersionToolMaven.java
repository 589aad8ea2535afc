/*
 * Builds res.version.properties in the web app root from a Maven build, mapping each resource
 * file's path relative to that root to the MD5 hex digest of its content. main expects exactly
 * three arguments and must call init before execute, because replace, the prefix cut from every
 * key, is set only in init. execute lists the root's top-level entries, filters them, and hands
 * the full paths to createVersionFile. That method walks them with fileOperation, then walks the
 * encrypt folder with encryptFileOperation, collecting digests in the shared static Properties
 * before writing it out. The root is the context class loader's resource root with
 * WEB-INF/classes/ removed.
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
public class VersionToolMaven {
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
	 * Holds args[0] from main.
	 */
	private static String TARGET_PATH;

	/**
	 * Shared by both file operations; nothing here clears it, so a second run in the same JVM
	 * keeps earlier entries.
	 */
	private static Properties pro = new Properties();//记录所有文件的MD5;
	private static String replace;

	private static String isDebug;

	//初始化为目录（去掉windows）
	private static void init() {
		// md5File depends on this value, so execute must not run before init.
		replace = getBasePath();
		// 解决windows目录的前缀问题
		boolean isWin = System.getProperties().getProperty("os.name")
				.toLowerCase().indexOf("win") != -1;
		if (isWin) {
			// URI.getPath gives "/C:/app/" on Windows but File.toString gives "C:\app\...", so the
			// leading "/" is dropped to make the prefix match.
			replace = replace.substring(1);
		}
	}

	 /**
	 * 执行入口
	 * 
	 * @param paths
	 */
	public static void execute(String[] paths) {
		// The merge replaces the static default list, so added names also apply to any later call.
		if (paths != null) {
			DEFAULT_FILTER_FILES = StringUtil.mergeStringArray(
					DEFAULT_FILTER_FILES, paths);
		}
		// Only exact names directly under the root are filtered; deeper folders with the same name
		// are still walked.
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
			
			//对于war项目，去除"WEB-INF/classes/"等于目录位置；
			BASE_PATH = classPath.replace("WEB-INF/classes/", "");
		}
		return BASE_PATH;
	}

	private static String[] transPaths(String[] resPaths) {
		String[] fullPaths = new String[resPaths.length];
		int len = resPaths.length;
		for (int i = 0; i < len; i++) {
			// BASE_PATH already ends with "/", so plain concatenation gives a valid path.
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
			for (String path : paths) {//计算未被过滤的各目录下的文件MD5
				fileRecursion.recursion(path);
			}

			// 需加密的文件目录操作
			fileRecursion = new FileRecursion(encryptFileOperation);
			// The encrypt folder is excluded from the first pass by the default filter and handled
			// here with a filter that accepts every file, so .html and dot-files in it are hashed
			// too.
			fileRecursion.recursion(getBasePath() + ENCRYPT_DIR);

			// FileWriter truncates, so the file ends up holding exactly what pro contains.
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
		// Example: replace "C:/app/" turns "C:\app\css\b.css" into "C:/app/css/b.css" and then
		// "css/b.css"; Pattern.quote keeps characters in the path from acting as regex syntax.
		String keyPath = file.toString().replace("\\", "/").replaceFirst(Pattern.quote(replace), "");//全路径减去basepath后就是相对路径；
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

		//初始化块：获得fileEncrypt参数值；
		{
			try {
				// Read once when this static field is initialised; if it throws, fileEncrypt stays
				// null and behaves like "false".
				fileEncrypt = MobileConfig.getValue("fileEncrypt", "false");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void fileDo(File file) throws Exception {
			md5File(file);
		}

		@Override
		public boolean fileFliter(File dir, String name) {
			if ("true".equals(isDebug)) {
				System.out.println(dir + File.separator + name);
			}
			// .html files are skipped only when encryption is enabled; dot-files below are always
			// skipped.
			if ("true".equals(fileEncrypt)) {
				for (String filter : suffixFilters) {
					if (name.endsWith(filter)) {
						return false;
					}
				}
			}
			if (name.startsWith("."))
				return false;
			return true;
		}

		@Override
		public boolean dirFliter(File dir, String name) {
			// Directory names must match exactly, so "CVS" is skipped but "cvs" is not.
			for (String filter : dirFilters) {
				if (name.equals(filter))
					return false;
			}
			return true;
		}

	};

	//对需要加密的文件夹部分，只是计算MD5；
	static BasicFileOperation encryptFileOperation = new BasicFileOperation() {

		public void fileDo(File file) throws Exception {
			md5File(file);
		}

		public boolean fileFliter(File dir, String name) {
			return true;
		}

	};

	static{//打印当前工作目录
		String path=System.getProperty("user.dir");
		System.out.println("&&&&&&&&&&&&&&System.getProperty(\"user.dir\")="+path);
		
	}
	
	public static void main(String[] args) {
		//参数说明：target路径，isDebug（true），需要过滤的目录；
		System.out.println("VersionToolMaven begin ...");
		System.out.println("VersionToolMaven param length ..." + args.length);
		// Order: args[0] target path, args[1] debug flag ("true" prints each file), args[2] a
		// "|"-separated list of extra top-level names to skip; any other count only prints an
		// error.
		if (args != null && args.length==3) {
			System.out.println("args[0] = "+args[0]);
			System.out.println("args[1] = "+args[1]);
			System.out.println("args[2] = "+args[2]);
			TARGET_PATH = args[0];
			// Has to run before execute so that replace is set when md5File builds keys.
			init();
			String[] paths = null;
			isDebug = args[1];
			if ( args[2] != null) {// 使用args传入参数
				paths = args[2].split("\\|");
			}
			execute(paths);
		}else{
			System.out.println("VersionToolMaven param error ...");
		}
	}
}
