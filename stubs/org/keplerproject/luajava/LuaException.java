// Stand-in for LuaJava (org.keplerproject.luajava), whose native library no registry serves: the error a Lua call raises.
package org.keplerproject.luajava;

public class LuaException extends Exception {
	private static final long serialVersionUID = 1L;

	public LuaException(String message) {
		super(message);
	}
}
