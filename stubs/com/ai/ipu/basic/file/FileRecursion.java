// Stand-in for the maker's basic library (com.ai.ipu.basic), which no registry serves: written from its callers in this project.
package com.ai.ipu.basic.file;

import com.ai.ipu.basic.file.impl.BasicFileOperation;

import java.io.File;

public class FileRecursion {
	private BasicFileOperation operation;

	public FileRecursion(BasicFileOperation operation) {
		this.operation = operation;
	}

	/**
	 * A file is offered to fileFliter and then fileDo; a folder is walked, entering the
	 * sub-folders that pass dirFliter. A missing path does nothing.
	 */
	public void recursion(String path) throws Exception {
		File file = new File(path);
		if (file.isDirectory()) {
			walk(file);
		} else if (file.isFile()) {
			if (operation.fileFliter(file.getParentFile(), file.getName())) {
				operation.fileDo(file);
			}
		}
	}

	private void walk(File dir) throws Exception {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				if (operation.dirFliter(dir, child.getName())) {
					walk(child);
				}
			} else if (operation.fileFliter(dir, child.getName())) {
				operation.fileDo(child);
			}
		}
	}
}
