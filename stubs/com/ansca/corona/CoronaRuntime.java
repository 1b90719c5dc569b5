package com.ansca.corona;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

/** Stand-in for the Corona runtime, an engine: its require creates a Java plug-in's LuaLoader and calls it. */
public class CoronaRuntime
{
    private final LuaState L = new LuaState();

    CoronaRuntime()
    {
        L.load("table.insert(package.searchers, ...)", "=runtime");
        L.pushJavaFunction(L ->
        {
            try
            {
                L.pushJavaFunction((JavaFunction)Class.forName(L.toString(1) + ".LuaLoader").getConstructor().newInstance());
                return 1;
            }
            catch(ReflectiveOperationException e)
            {
                return 0;
            }
        });
        L.call(1, 0);
    }

    public LuaState getLuaState() { return L; }
}
