// Stand-in for LuaJava (org.keplerproject.luajava), whose native library no registry serves: a value stack over LuaJ.
package org.keplerproject.luajava;

import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LoadState;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaState {
	/** Pseudo-index of the table of globals, the only table the callers name. */
	public static final int LUA_GLOBALSINDEX = -10002;

	private static final int LUA_ERRRUN = 2;
	private static final int LUA_ERRSYNTAX = 3;

	private Globals globals = new Globals();
	private List<LuaValue> stack = new ArrayList<LuaValue>();

	LuaState() {
		LoadState.install(globals);
		LuaC.install(globals);
	}

	/** Starts over with globals that hold the standard libraries. */
	public void openLibs() {
		globals = JsePlatform.standardGlobals();
	}

	/** Loads and runs a file; 0 on success, else an error code with the message left on the stack. */
	public int LdoFile(String fileName) {
		try {
			return run(globals.loadfile(fileName));
		} catch (LuaError e) {
			return fail(LUA_ERRSYNTAX, e);
		}
	}

	/** Loads and runs a string; 0 on success, else an error code with the message left on the stack. */
	public int LdoString(String script) {
		try {
			return run(globals.load(script));
		} catch (LuaError e) {
			return fail(LUA_ERRSYNTAX, e);
		}
	}

	/** Pushes the global of that name. */
	public void getField(int index, String name) {
		// This stub ignores index and uses the globals; LuaJava uses the table at that index.
		stack.add(globals.get(name));
	}

	/** Pops the top value into the global of that name. */
	public void setField(int index, String name) {
		globals.set(name, stack.remove(stack.size() - 1));
	}

	public void pushObjectValue(Object obj) {
		stack.add(CoerceJavaToLua.coerce(obj));
	}

	/** Pops a function and its nArgs arguments, calls it and pushes nResults results. */
	public void call(int nArgs, int nResults) throws LuaException {
		int base = stack.size() - nArgs - 1;
		LuaValue function = stack.get(base);
		LuaValue[] args = stack.subList(base + 1, stack.size()).toArray(new LuaValue[nArgs]);
		stack.subList(base, stack.size()).clear();
		try {
			// A negative nResults pushes nothing here, where LuaJava keeps all results.
			push(function.invoke(LuaValue.varargsOf(args)), nResults);
		} catch (LuaError e) {
			throw new LuaException(e.getMessage());
		}
	}

	public LuaObject getLuaObject(String globalName) {
		return new LuaObject(globals.get(globalName));
	}

	public void close() {
		globals = null;
		stack = null;
	}

	public boolean isClosed() {
		return globals == null;
	}

	private int run(LuaValue chunk) {
		try {
			Varargs results = chunk.invoke();
			push(results, results.narg());
			return 0;
		} catch (LuaError e) {
			return fail(LUA_ERRRUN, e);
		}
	}

	private int fail(int code, LuaError e) {
		stack.add(LuaValue.valueOf(e.getMessage()));
		return code;
	}

	private void push(Varargs results, int n) {
		for (int i = 1; i <= n; i++) {
			stack.add(results.arg(i));
		}
	}
}
