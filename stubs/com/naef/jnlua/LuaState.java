package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for JNLua's LuaState, the Lua binding that Corona hands its plug-ins: a value stack over
 * LuaJ. A Java function called from Lua gets its own stack holding the arguments.
 */
public class LuaState
{
    public static final int REGISTRYINDEX = -10000;

    /**
     * LuaJ's standard globals open every standard library at once, whereas a JNLua LuaState opens
     * none until openLibs is called.
     */
    private final Globals globals = JsePlatform.standardGlobals();
    private final LuaTable registry = new LuaTable();
    private int last_ref;
    private List<LuaValue> stack = new ArrayList<>();

    private LuaValue get(int index) { return index == REGISTRYINDEX ? registry : stack.get(index > 0 ? index - 1 : stack.size() + index); }

    private void push(LuaValue value) { stack.add(value); }

    private LuaValue remove() { return stack.remove(stack.size() - 1); }

    private LuaValue function(final JavaFunction f)
    {
        return new VarArgFunction()
        {
            public Varargs invoke(Varargs args)
            {
                List<LuaValue> caller = stack;
                stack = new ArrayList<>();
                try
                {
                    for(int i = 1; i <= args.narg(); i++)
                        push(args.arg(i));
                    int n = f.invoke(LuaState.this);
                    return LuaValue.varargsOf(stack.subList(stack.size() - n, stack.size()).toArray(new LuaValue[0]));
                }
                finally
                {
                    stack = caller;
                }
            }
        };
    }

    public void load(String chunk, String chunkname) { push(globals.load(chunk, chunkname)); }

    public void call(int argCount, int returnCount)
    {
        List<LuaValue> frame = stack.subList(stack.size() - argCount - 1, stack.size());
        LuaValue[] args = frame.subList(1, frame.size()).toArray(new LuaValue[0]);
        LuaValue f = frame.get(0);
        frame.clear();
        Varargs results = f.invoke(LuaValue.varargsOf(args));
        // Pushes exactly returnCount results, padded with nil, so a negative count such as JNLua's
        // MULTRET pushes none.
        for(int i = 1; i <= returnCount; i++)
            push(results.arg(i));
    }

    public void register(String moduleName, NamedJavaFunction[] functions)
    {
        LuaTable module = new LuaTable();
        for(NamedJavaFunction f : functions)
            module.set(f.getName(), function(f));
        globals.get("package").get("loaded").set(moduleName, module);
        push(module);
    }

    public int getTop() { return stack.size(); }

    public LuaType type(int index) { return index > getTop() ? null : LuaType.values()[get(index).type()]; }

    public boolean isTable(int index) { return type(index) == LuaType.TABLE; }

    public String toString(int index)
    {
        LuaValue value = get(index);
        return value.isstring() ? value.tojstring() : null;
    }

    public boolean toBoolean(int index) { return get(index).toboolean(); }

    public double toNumber(int index) { return get(index).todouble(); }

    public String checkString(int index)
    {
        if(!get(index).isstring())
            throw new LuaRuntimeException("bad argument #" + index + " (string expected, got " + get(index).typename() + ")");
        return toString(index);
    }

    public void pushNil() { push(LuaValue.NIL); }

    public void pushBoolean(boolean b) { push(LuaValue.valueOf(b)); }

    public void pushValue(int index) { push(get(index)); }

    public void pushJavaObject(Object object) { push(CoerceJavaToLua.coerce(object)); }

    public void pushJavaFunction(JavaFunction f) { push(function(f)); }

    public void newTable() { push(new LuaTable()); }

    public void setTable(int index)
    {
        LuaValue table = get(index);
        LuaValue value = remove();
        table.set(remove(), value);
    }

    public boolean next(int index)
    {
        Varargs entry = get(index).next(remove());
        if(entry.arg1().isnil())
            return false;
        push(entry.arg1());
        push(entry.arg(2));
        return true;
    }

    public void pop(int count) { stack.subList(stack.size() - count, stack.size()).clear(); }

    /**
     * Numbers only count up and are never reused after unref, and a nil value still gets a new
     * number. This differs from luaL_ref, which reuses freed slots and returns -1 for nil.
     */
    public int ref(int index)
    {
        get(index).set(++last_ref, remove());
        return last_ref;
    }

    public void unref(int index, int reference) { get(index).set(reference, LuaValue.NIL); }

    public void rawGet(int index, int key) { push(get(index).rawget(key)); }
}
