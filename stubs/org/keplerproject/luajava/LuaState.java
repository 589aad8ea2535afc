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
import org.luaj.vm2.lib.Bit32Lib;
import org.luaj.vm2.lib.CoroutineLib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.JseBaseLib;
import org.luaj.vm2.lib.jse.JseIoLib;
import org.luaj.vm2.lib.jse.JseMathLib;
import org.luaj.vm2.lib.jse.JseOsLib;
import org.luaj.vm2.lib.jse.LuajavaLib;

public class LuaState {
	/** Pseudo-index of the table of globals. */
	public static final int LUA_GLOBALSINDEX = -10002;

	private static final int LUA_ERRRUN = 2;
	private static final int LUA_ERRSYNTAX = 3;

	private Globals globals = new Globals();
	private List<LuaValue> stack = new ArrayList<LuaValue>();

	LuaState() {
		LoadState.install(globals);
		LuaC.install(globals);
	}

	/** Loads the standard libraries into this state's globals. */
	public void openLibs() {
		globals.load(new JseBaseLib());
		globals.load(new PackageLib());
		globals.load(new Bit32Lib());
		globals.load(new TableLib());
		globals.load(new StringLib());
		globals.load(new CoroutineLib());
		globals.load(new JseMathLib());
		globals.load(new JseIoLib());
		globals.load(new JseOsLib());
		globals.load(new LuajavaLib());
	}

	/** Loads and runs a file; 0 on success, else an error code with the message left on the stack. */
	public int LdoFile(String fileName) {
		LuaValue chunk;
		try {
			chunk = globals.loadfile(fileName);
		} catch (LuaError e) {
			return fail(LUA_ERRSYNTAX, e);
		}
		return run(chunk);
	}

	/** Loads and runs a string; 0 on success, else an error code with the message left on the stack. */
	public int LdoString(String script) {
		LuaValue chunk;
		try {
			chunk = globals.load(script);
		} catch (LuaError e) {
			return fail(LUA_ERRSYNTAX, e);
		}
		return run(chunk);
	}

	/** Pushes t[name], where t is the value at index (or the globals). */
	public void getField(int index, String name) {
		stack.add(table(index).get(name));
	}

	/** Pops the top value into t[name], where t is the value at index (or the globals). */
	public void setField(int index, String name) {
		LuaValue table = table(index);
		table.set(name, stack.remove(stack.size() - 1));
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
		Varargs results;
		try {
			results = function.invoke(LuaValue.varargsOf(args));
		} catch (LuaError e) {
			throw new LuaException(e.getMessage());
		}
		push(results, nResults);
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

	private LuaValue table(int index) {
		if (index == LUA_GLOBALSINDEX) {
			return globals;
		}
		return stack.get(index > 0 ? index - 1 : stack.size() + index);
	}
}
