/*
 * Collects Lua script diagnostics: debug text is only logged, while error and trace text is both
 * logged and kept for getError and getTrace.
 */
package com.ai.ipu.server.engine.impl;

import com.ai.ipu.server.engine.ILuaMonitor;

import org.apache.log4j.Logger;

public class LuaMonitor implements ILuaMonitor {
	protected static transient Logger log = Logger
			.getLogger(LuaMonitor.class);

	public final String TAG = LuaMonitor.class.getSimpleName();

	private String error;
	private String trace;

	@Override
	public void debug(String msg) throws Exception {
		log.debug(msg);
	}

	@Override
	public void error(String error) throws Exception {
		// Each call replaces the stored value, so only the latest error is kept.
		this.error = error;
		log.error(error);
	}

	@Override
	public void trace(String trace) throws Exception {
		this.trace = trace;
		log.error(trace);
	}

	@Override
	public String getError() {
		return error;
	}

	@Override
	public String getTrace() {
		return trace;
	}

}
