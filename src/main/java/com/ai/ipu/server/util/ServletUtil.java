/*
 * Resolves the web root to a filesystem path; getRealPath returns null when the container cannot
 * map it to a real directory.
 */
package com.ai.ipu.server.util;

import javax.servlet.http.HttpServletRequest;

public class ServletUtil {

	/**
	 * 获取应用的根目录
	 */
	public static String getServerBasicPath(HttpServletRequest request) {
		return request.getServletContext().getRealPath("/");
	}
}
