// Stand-in for the maker's basic library (com.ai.ipu.basic), which no registry serves: written from its callers in this project.
package com.ai.ipu.basic.file.impl;

import java.io.File;

/**
 * What FileRecursion does with each file; both filters let everything through unless
 * overridden.
 */
public abstract class BasicFileOperation {

	public abstract void fileDo(File file) throws Exception;

	public boolean fileFliter(File dir, String name) {
		return true;
	}

	public boolean dirFliter(File dir, String name) {
		return true;
	}
}
