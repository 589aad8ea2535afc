/*
 * Runs Lua functions from Java through LuaJava, with one LuaState per thread. Loading the class
 * copies the bundled .lua scripts into the lib folder and loads the native LuaJava library. On
 * each thread, loadLuaScript or loadLuaFile must come first: it closes that thread's earlier state
 * and stores a fresh one. execLua then calls a global function in that state and converts its
 * single result to a Java value. close shuts the state down. Scripts come from lua32 or lua64,
 * whichever matches the JVM's bitness.
 */
package com.ai.ipu.server.util;

import com.ai.ipu.basic.file.FileRecursion;
import com.ai.ipu.basic.file.FileUtil;
import com.ai.ipu.basic.file.impl.BasicFileOperation;
import com.ai.ipu.basic.file.jar.IJarOperation;
import com.ai.ipu.basic.file.jar.JarRecursion;
import com.ai.ipu.basic.file.jar.JarUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaObject;
import org.keplerproject.luajava.LuaState;
import org.keplerproject.luajava.LuaStateFactory;

public class LuaUtil {
	protected static transient Logger log = Logger.getLogger(LuaUtil.class);

	/**
	 * Each thread sees only the state it set through a load method; execLua on a thread that never
	 * loaded a script finds null here.
	 */
	private static ThreadLocal<LuaState> luaStateThreadLocal = new ThreadLocal<LuaState>();

	private static String basePath;

	static {// 释放lua资源并加载luaJava的本地库
		// Scripts are copied before the native library loads; failures are logged only at debug
		// level, so class initialisation still completes.
		try {
			// 释放文件
			relocateResources();
			// 加载luaJava的so库 ,根据位数调用
			LibraryLoad.loadLib("luajava-1.1");
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
		}
	}
	
	public static String getBasePath() {
		if (basePath == null) {
			// The bitness is read once and cached: "64" gives lua64, and any other value,
			// including a missing property, gives lua32.
			String jdkBit = System.getProperty("sun.arch.data.model");
			if ("64".equals(jdkBit)) {
				basePath = "lua64";
			} else {
				basePath = "lua32";
			}
		}
		return basePath;
	}

	/**
	 * 执行LUA方法
	 * 
	 * @param funcName
	 *            方法名称
	 * @param params
	 *            参数列表
	 * @return
	 * @throws LuaException
	 */
	public static Object execLua(String funcName, Object... params)
			throws LuaException {
		LuaState luaState = luaStateThreadLocal.get();
		// lua中的全局环境表
		luaState.getField(LuaState.LUA_GLOBALSINDEX, funcName);
		if (params == null) {
			// A null varargs array, as passed by an explicit (Object[]) null, means a call with no
			// arguments.
			params = new Object[0];
		}
		for (Object param : params) {
			luaState.pushObjectValue(param);
		}
		// 1为函数的返回值个数
		luaState.call(params.length, 1);
		// 将写入的返回值写入到表中LUA_RESULT中
		luaState.setField(LuaState.LUA_GLOBALSINDEX, "LUA_RESULT");

		// The single return value is popped into the global LUA_RESULT and read back from there as
		// a LuaObject.
		LuaObject luaObject = luaState.getLuaObject("LUA_RESULT");

		Object result = null;

		// Lua also reports numbers as strings, so the number check inside decides between a Double
		// and a String; tables, nil and functions all give null.
		if (luaObject.isString()) {
			if (!luaObject.isNumber()) {
				result = luaObject.getString();
			} else {
				result = luaObject.getNumber();
			}
		} else if (luaObject.isBoolean()) {
			result = luaObject.getBoolean();
		} else if (luaObject.isJavaObject()) {
			result = luaObject.getObject();
		}

		return result;
	}

	public static void close() {
		LuaState luaState = luaStateThreadLocal.get();
		// Checking isClosed makes repeated calls a no-op on a state that was already shut down.
		if (luaState != null && !luaState.isClosed()) {
			// The ThreadLocal still holds the closed state.
			luaState.close();
		}
	}

	public static void loadLuaScript(String lua) {
		// Each load closes this thread's earlier state and creates a new one.
		close();
		LuaState luaState = LuaStateFactory.newLuaState();
		luaStateThreadLocal.set(luaState);
		luaState.openLibs();
		// A non-zero status from LdoString means the chunk failed to compile or run; the state
		// stays stored even then.
		if (luaState.LdoString(lua) != 0) {
			MobileUtility.error("Lua脚本加载失败");
		}
	}

	public static void loadLuaFile(String file) {
		close();
		LuaState luaState = LuaStateFactory.newLuaState();
		luaStateThreadLocal.set(luaState);
		luaState.openLibs();
		// A non-zero status means the file could not be loaded or run; the new state is kept on
		// the thread anyway.
		if (luaState.LdoFile(file) != 0) {
			MobileUtility.error("Lua脚本加载失败:" + file);
		}
	}

	/**
	 * 释放文件到系统lib目录
	 */
	static void relocateResources() {
		// 只处理basePath目录下的lua文件
		final String dirFilter = getBasePath() + "/";
		// Scripts are first copied from the jar when the class comes from one, then from the
		// classes folder, so both packaging layouts are covered.
		String jarName = JarUtil.getJarPath(LibraryLoad.currClass);

		if (jarName.endsWith(".jar")) {// 为了兼容，jar包和正常解压的项目
			JarRecursion jarRecursion = new JarRecursion(new IJarOperation() {

				@Override
				public boolean fileFliter(String name) {
					// Only .lua entries are copied, and only those under the bitness folder
					// accepted by dirFliter.
					if (name.endsWith(".lua")) {
						return true;
					}
					return false;
				}

				@Override
				public void fileDo(String filePath) throws Exception {
					// LUA脚本文件
					filePath = "/" + filePath;
					InputStream in = LuaUtil.class
							.getResourceAsStream(filePath);
					// Example: jar entry "lua64/a.lua" becomes "/lua64/a.lua" and is written to
					// "<lib>/lua64/a.lua".
					String luaPath = LibraryLoad.getLibPath()
							+ filePath.replace("/", File.separator);

					// The parent folder is created before opening the stream, because
					// FileOutputStream fails when it is missing.
					if (luaPath.lastIndexOf(File.separator) > 0) {
						String dirPath = luaPath.substring(0,
								luaPath.lastIndexOf(File.separator));
						if (!FileUtil.checkDir(dirPath)) {
							FileUtil.createDir(dirPath);
						}
					}

					FileOutputStream out = new FileOutputStream(luaPath);
					FileUtil.writeFile(in, out);
				}

				@Override
				public boolean dirFliter(String dirName) {
					/*
					 * 路径不以/开头，只处理basePath下的目录
					 */
					if (dirName.startsWith(dirFilter)) {
						return true;
					}
					return false;
				}
			});
			try {
				jarRecursion.recursion(jarName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 获取classes的路径
		final String classPath = LibraryLoad.getClassesPath();
		FileRecursion fileRecursion = new FileRecursion(new BasicFileOperation() {
			@Override
			public void fileDo(File file) throws Exception {
				// LUA脚本文件
				String luaName = file.getAbsolutePath().replace(classPath, "");
				if (luaName.startsWith(File.separator + "lua" + File.separator)) {
					luaName = luaName.replace(File.separator + "lua"
							+ File.separator, File.separator + LuaUtil.getBasePath()
							+ File.separator);
				}

				if (file.exists()) {
					FileInputStream in = new FileInputStream(file);

					// luaName starts with a separator, so it can be appended to the lib path
					// directly.
					String filePath = LibraryLoad.getLibPath() + luaName;

					if (filePath.lastIndexOf(File.separator) > 0) {
						String dirPath = filePath.substring(0,
								filePath.lastIndexOf(File.separator));
						if (!FileUtil.checkDir(dirPath)) {
							FileUtil.createDir(dirPath);
						}
					}

					FileOutputStream out = new FileOutputStream(filePath);
					FileUtil.writeFile(in, out);
				}
			}

			@Override
			public boolean fileFliter(File dir, String name) {
				if (name.endsWith(".lua")) {
					return true;
				}
				return false;
			}
		});
		try {
			// The generic "lua" folder is copied first, and then the bitness folder, so a
			// bitness script with the same name overwrites it.
			fileRecursion.recursion(classPath + File.separator + "lua");
			fileRecursion.recursion(classPath + File.separator + getBasePath());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
