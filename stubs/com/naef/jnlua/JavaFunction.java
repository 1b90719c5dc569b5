package com.naef.jnlua;

/** Stand-in for JNLua's JavaFunction: a Java function that Lua can call. */
public interface JavaFunction
{
    int invoke(LuaState L);
}
