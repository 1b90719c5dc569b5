/*
 * Keeps the Android log tag, checks a Lua call's argument count, and delivers events to Lua
 * listeners. A caller builds an event with newEvent, adds fields, and passes it with a registry
 * reference to dispatchEvent. dispatchEvent later copies it into a new Lua table inside a runtime
 * task and calls the listener.
 */
package plugin.chrometabs;

import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.LuaRuntimeException;
import com.naef.jnlua.LuaState;

import java.util.Hashtable;
import java.util.Map;

/**
 * Logging, argument checks and Lua events for the plugin.
 */
public class Utils
{
    private static String tag = "plugin.chrometabs";

    public static void setTag(String name)
    {
        tag = name;
    }

    public static void log(String message)
    {
        Log.i(tag, message);
    }

    public static void checkArgCount(LuaState L, int count)
    {
        checkArgCount(L, count, count);
    }

    public static void checkArgCount(LuaState L, int min, int max)
    {
        // The stack height at entry is the argument count. For example, checkArgCount(L, 1, 2)
        // with three arguments throws 'Expected 1 to 2 argument(s), got 3.'
        int count = L.getTop();
        if(count < min || count > max)
        {
            String expected = (min == max) ? "" + min : min + " to " + max;
            throw new LuaRuntimeException("Expected " + expected + " argument(s), got " + count + ".");
        }
    }

    public static Hashtable<Object,Object> newEvent(String name)
    {
        Hashtable<Object,Object> event = new Hashtable<>();
        event.put("name", name);
        return event;
    }

    public static void dispatchEvent(int listener, Hashtable<Object,Object> event)
    {
        dispatchEvent(listener, event, false);
    }

    // release frees the listener's registry reference after the call.
    public static void dispatchEvent(final int listener, final Hashtable<Object,Object> event, final boolean release)
    {
        // -1 stands for no listener, so nothing is scheduled.
        if(listener == -1)
            return;

        // The listener runs later as a runtime task, so the caller should not change event after
        // this call.
        CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(new CoronaRuntimeTask()
        {
            @Override
            public void executeUsing(CoronaRuntime runtime)
            {
                LuaState L = runtime.getLuaState();
                L.rawGet(LuaState.REGISTRYINDEX, listener);

                L.newTable();
                for(Map.Entry<Object,Object> entry : event.entrySet())
                {
                    L.pushJavaObject(entry.getKey());
                    L.pushJavaObject(entry.getValue());
                    L.setTable(-3);
                }

                // Calls the listener, which was pushed first, with the event table as its one
                // argument, and discards any results.
                L.call(1, 0);

                if(release == true)
                    L.unref(LuaState.REGISTRYINDEX, listener);
            }
        });
    }
}
