// Stand-in for the maker's common library (com.ailk.common), which no registry serves: written from its callers in this project.
package com.ailk.common;

public class BaseException extends RuntimeException {

	public BaseException(String message) {
		super(message);
	}

	public BaseException(Throwable cause) {
		super(cause);
	}
}
