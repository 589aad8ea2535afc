// Stand-in for the maker's basic library (com.ai.ipu.basic), which no registry serves: written from its callers in this project.
package com.ai.ipu.basic.file.jar;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class JarUtil {

	/**
	 * The jar file or classes folder the class was loaded from, as a file-system path.
	 */
	public static String getJarPath(Class<?> clazz) {
		String path = clazz.getProtectionDomain().getCodeSource().getLocation().getPath();
		try {
			// A "+" in the URL path is a real plus sign, not an encoded space.
			return URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
