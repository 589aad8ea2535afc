// Stand-in for LuaJava (org.keplerproject.luajava), whose native library no registry serves: a Lua value read through LuaJ.
package org.keplerproject.luajava;

import org.luaj.vm2.LuaValue;

public class LuaObject {
	private final LuaValue value;

	LuaObject(LuaValue value) {
		this.value = value;
	}

	/** True for strings and numbers, as Lua's own isstring. */
	public boolean isString() {
		return value.isstring();
	}

	/** True for numbers and for strings that read as numbers, as Lua's own isnumber. */
	public boolean isNumber() {
		return value.isnumber();
	}

	public String getString() {
		return value.isstring() ? value.tojstring() : null;
	}

	public double getNumber() {
		return value.todouble();
	}

	public boolean isBoolean() {
		return value.isboolean();
	}

	public boolean getBoolean() {
		return value.toboolean();
	}

	public boolean isJavaObject() {
		return value.isuserdata();
	}

	public Object getObject() {
		return value.touserdata();
	}
}
