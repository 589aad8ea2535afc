package com.ai.ipu.server.engine;

/**
 * Receives messages from Lua scripts. error and trace keep only the last value for later reading.
 */
public interface ILuaMonitor {

	// debug info
	public void debug(String msg) throws Exception;

	// error message
	public void error(String error) throws Exception;

	// trace back
	public void trace(String trace) throws Exception;

	public String getError();

	public String getTrace();

}
