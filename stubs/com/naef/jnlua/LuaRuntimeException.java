package com.naef.jnlua;

import org.luaj.vm2.LuaError;

/** Stand-in for JNLua's LuaRuntimeException: thrown from Java, it reaches Lua as a Lua error. */
public class LuaRuntimeException extends LuaError
{
    /**
     * JNLua's class extends RuntimeException through LuaException; this stub extends LuaJ's
     * LuaError instead.
     */
    public LuaRuntimeException(String message) { super(message); }
}
