// Stand-in for the maker's basic library (com.ai.ipu.basic), which no registry serves: written from its callers in this project.
package com.ai.ipu.basic.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

	/**
	 * True when the resource is on the class path of the thread context class loader (or of
	 * FileUtil's own loader when there is none).
	 */
	public static boolean checkFileInClasspath(String name) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = FileUtil.class.getClassLoader();
		}
		return loader.getResource(name) != null;
	}

	/**
	 * Copies the input to the output, then closes both.
	 */
	public static void writeFile(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			out.flush();
		} finally {
			try {
				in.close();
			} finally {
				out.close();
			}
		}
	}

	public static boolean checkDir(String path) {
		return new File(path).isDirectory();
	}

	public static void createDir(String path) {
		new File(path).mkdirs();
	}
}
