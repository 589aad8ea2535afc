// Stand-in for the maker's basic library (com.ai.ipu.basic), which no registry serves: written from its callers in this project.
package com.ai.ipu.basic.file.jar;

import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JarRecursion {
	private IJarOperation operation;

	public JarRecursion(IJarOperation operation) {
		this.operation = operation;
	}

	/**
	 * Each file entry whose folder passes dirFliter and whose name passes fileFliter goes to
	 * fileDo.
	 */
	public void recursion(String jarPath) throws Exception {
		JarFile jar = new JarFile(jarPath);
		try {
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				if (entry.isDirectory()) {
					continue;
				}
				String name = entry.getName();
				String dirName = name.substring(0, name.lastIndexOf('/') + 1);
				if (operation.dirFliter(dirName) && operation.fileFliter(name)) {
					operation.fileDo(name);
				}
			}
		} finally {
			jar.close();
		}
	}
}
