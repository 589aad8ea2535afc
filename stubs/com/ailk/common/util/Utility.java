// Stand-in for the maker's common library (com.ailk.common), which no registry serves: written from its callers in this project.
package com.ailk.common.util;

import com.ailk.common.BaseException;

public class Utility {

	public static void error(String message) {
		throw new BaseException(message);
	}
}
