// Stand-in for the maker's basic library (com.ai.ipu.basic), which no registry serves: written from its callers in this project.
package com.ai.ipu.basic.util;

public class IpuUtility {

	/**
	 * Throws the exception on unchecked: a RuntimeException as it is, any other wrapped.
	 */
	public static void error(Exception e) {
		if (e instanceof RuntimeException) {
			throw (RuntimeException) e;
		}
		throw new RuntimeException(e);
	}
}
