/*
 * Unchecked, so it can be thrown where no throws clause exists, such as in ConfigReader during
 * static initialisation; its code does not depend on message or cause.
 */
package com.ai.ipu.server.util;

/**
 * 服务端业务异常,返回码为-1
 */
public class MobileServerException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public MobileServerException(String message) {
		super(message);
	}

	public MobileServerException(String message, Throwable cause) {
		super(message, cause);
	}

	public String getCode() {
		return "-1";
	}
}
