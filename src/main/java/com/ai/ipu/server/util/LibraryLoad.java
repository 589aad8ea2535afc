/*
 * Locates the directory that holds LuaUtil's classes or jar and loads a native library bundled as
 * a class-path resource. loadLib adds a 32/64-bit suffix and a platform extension to the name,
 * copies the resource to a temporary file and loads it with System.load. getAppPath works out the
 * folder from the class's resource URL. getLibPath and getClassesPath derive and cache the sibling
 * lib and classes folders, which LuaUtil uses as the target and source for its scripts. addDir
 * appends a folder to the JVM's native library search list through reflection.
 */
package com.ai.ipu.server.util;

import com.ai.ipu.basic.file.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLDecoder;

import org.apache.log4j.Logger;

/**
 * lua库加载<br>
 */
public class LibraryLoad {
	protected static transient Logger log = Logger.getLogger(LibraryLoad.class);
	/**
	 * Anchor class for every lookup here: its loader supplies native library resources, and its
	 * location determines the lib and classes paths.
	 */
	public static Class<LuaUtil> currClass = LuaUtil.class;

	private static String separator = "/";
	private static String libPath = null;// 容器的lib目录路径
	private static String classesPath = null;// 容器的classes目录路径
	private static String libExtension = null;// lib扩展名

	/**
	 * 加载应用程序根目录下的lib
	 * 
	 * @param libName
	 * @throws Exception
	 */
	public static synchronized void loadLib(String libName) throws Exception {
	    // The extension is chosen once per JVM and cached; a name containing "win" gives .dll,
	    // "mac" gives .jnilib, and anything else gives .so.
	    if(libExtension == null) {
		String systemType = System.getProperty("os.name").toLowerCase();
		if (systemType.indexOf("win") != -1) {// 操作系统为windows
			libExtension = ".dll";
		} else if (systemType.indexOf("mac") != -1) {// 操作系统为mac
			libExtension = ".jnilib";
		} else {
			libExtension = ".so";
		}
	    }
	    
		// 检查当前系统是32位还是64位，并进行区分
		String jdkBit = System.getProperty("sun.arch.data.model");
		if ("64".equals(jdkBit)) {
			// Example: on a 64-bit Linux JVM "luajava-1.1" becomes "luajava-1.1-64" and then the
			// resource "/luajava-1.1-64.so" at the class-path root.
			libName += "-" + 64;
		} else {
			libName += "-" + 32;
		}

		String libFullName = null;
		if (libName.endsWith(libExtension)) {
			libFullName = separator + libName;
		} else {
			libFullName = separator + libName + libExtension;
		}

		if (log.isDebugEnabled()) {
			log.debug("lua lib name : " + libFullName);
		}

		// 输入流
		InputStream in = currClass
				.getResourceAsStream(libFullName);

		// 输出到临时文件夹
		final File libFile = File.createTempFile(libName, libExtension);

		// Both the shutdown hook and deleteOnExit try to remove the temporary copy when the JVM
		// exits.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				libFile.delete();
			}
		});

		libFile.deleteOnExit();

		if (log.isDebugEnabled()) {
			log.debug("lua lib file : " + libFile.getAbsoluteFile());
		}

		FileOutputStream out = new FileOutputStream(libFile);

		FileUtil.writeFile(in, out);

		// System.load needs an absolute file path, which is why the resource is first copied out
		// of the class path into a real file.
		System.load(libFile.toString());

		if (log.isDebugEnabled()) {
			log.debug(libFile.toString() + "load success");
		}
	}

	/**
	 * 获取类所在的目录路径
	 * 
	 * @param clazz
	 * @return
	 */
	public static String getAppPath(Class<?> clazz) {
		if (clazz == null) {
			throw new IllegalArgumentException("class参数不能为空!");
		}
		ClassLoader classLoader = clazz.getClassLoader();
		String clazzName = clazz.getSimpleName() + ".class";

		Package pack = clazz.getPackage();
		String path = "";

		if (pack != null) {
			String packName = pack.getName();
			// 此处简单判定是否是Java基础类库，防止用户传入JDK内置的类库
			if (packName.startsWith("java.") || packName.startsWith("javax.")) {
				throw new IllegalArgumentException("JDK系统类不支持索引");
			}
			// 在类的名称前增加类的路径
			path = packName.replaceAll("\\.", separator) + separator;
		}

		// 通过类加载器获取资源
		URL url = classLoader.getResource(path + clazzName);

		// Example: "file:/srv/app/lib/x.jar!/com/ai/ipu/server/util/LuaUtil.class" loses "file:"
		// and is cut before the package path to "/srv/app/lib/x.jar!", and the "!" check then
		// leaves "/srv/app/lib"; a classes folder gives "/srv/app/WEB-INF/classes".
		String realPath = url.getPath();

		int pos = realPath.indexOf("file:");
		if (pos > -1) {
			realPath = realPath.substring(pos + 5);
		}

		pos = realPath.indexOf(path + clazzName);

		// pos - 1 also drops the "/" that sits in front of the package path.
		realPath = realPath.substring(0, pos - 1);

		if (realPath.endsWith("!")) {
			realPath = realPath.substring(0, realPath.lastIndexOf(separator));
		}

		/*------------------------------------------------------------ 

		ClassLoader 的getResource方法使用了utf-8对路径信息进行了编码，当路径 中存在中文和空格时，他会对这些字符进行转换，这样，得到的往往 

		不是我们想要的真实路径，在此，调用了URLDecoder的decode方法 

		进行解码，以便得到原始的中文及空格路径 

		-------------------------------------------------------------*/
		try {
			realPath = URLDecoder.decode(realPath, "utf-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return new File(realPath).getAbsolutePath();
	}

	public static void addDir(String path) throws Exception {

		// usr_paths is ClassLoader's private static array of folders searched by
		// System.loadLibrary; getDeclaredField throws NoSuchFieldException on a JVM that lacks it.
		Field field = ClassLoader.class.getDeclaredField("usr_paths");
		field.setAccessible(true);
		String[] paths = (String[]) field.get(null);
		for (int i = 0; i < paths.length; i++) {
			// A path that is already present is left alone, so repeated calls do not add
			// duplicates.
			if (path.equals(paths[i])) {
				return;
			}
		}
		String[] tmp = new String[paths.length + 1];
		System.arraycopy(paths, 0, tmp, 0, paths.length);
		tmp[paths.length] = path;
		field.set(null, tmp);
	}

	public static String getLibPath() {
		if (null == libPath) {
			libPath = getAppPath(currClass);
			// 类位于classes目录时，取与其同级的lib目录
			if (libPath.endsWith("classes")) {
				// Example: "/srv/app/WEB-INF/classes" becomes "/srv/app/WEB-INF/lib"; a location
				// already ending in lib is kept as it is.
				libPath = libPath.substring(0, libPath.lastIndexOf("classes"))
						+ "lib";
			}
		}
		return libPath;
	}

	public static String getClassesPath() {
		if (null == classesPath) {
			classesPath = getAppPath(currClass);
			// 类位于lib目录时，取与其同级的classes目录
			if (classesPath.endsWith("lib")) {
				// Example: "/srv/app/WEB-INF/lib" becomes "/srv/app/WEB-INF/classes" when the
				// class was loaded from a jar.
				classesPath = classesPath.substring(0, classesPath
						.lastIndexOf("lib"))
						+ "classes";
			}
		}
		return classesPath;
	}
}
