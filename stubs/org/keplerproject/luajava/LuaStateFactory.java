// Stand-in for LuaJava (org.keplerproject.luajava), whose native library no registry serves: makes a LuaState over LuaJ.
package org.keplerproject.luajava;

public class LuaStateFactory {
	public static LuaState newLuaState() {
		return new LuaState();
	}
}
