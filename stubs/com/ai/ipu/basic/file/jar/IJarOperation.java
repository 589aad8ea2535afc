// Stand-in for the maker's basic library (com.ai.ipu.basic), which no registry serves: written from its callers in this project.
package com.ai.ipu.basic.file.jar;

/**
 * What JarRecursion does with each jar entry.
 */
public interface IJarOperation {

	boolean fileFliter(String name);

	void fileDo(String entryName) throws Exception;

	/**
	 * dirName is the entry's folder including its trailing "/", or "" at the top level.
	 */
	boolean dirFliter(String dirName);
}
