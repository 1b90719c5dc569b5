/*
 * Acts as the test host. start installs the stub browser service and creates a CoronaActivity. lua
 * runs code as a runtime task and returns its first result as a string. navigate replays
 * navigation events to every session the browser has seen. Tasks are posted to the main looper, so
 * lua and navigate idle it; the work and any events it dispatches then finish before they return.
 * run executes a Lua file and prints each activity intent it started.
 */
package plugin.chrometabs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.customtabs.CustomTabsCallback;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsSessionToken;

import com.android.chrome.ChromeService;
import com.ansca.corona.CoronaActivity;
import com.naef.jnlua.LuaState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Path;

/** Plays the host and the browser around a Lua file (-Dmain, example/main.lua by default), printing what came out. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner
{
    static CoronaActivity start()
    {
        // Sessions live in a static list, so they must be cleared here; otherwise tokens from
        // earlier tests would still get navigation events.
        ChromeService.sessions.clear();
        // Binding to Chrome's package with the stub class name returns the stub's binder, so the
        // plug-in's connection reaches it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            new ComponentName("com.android.chrome", ChromeService.class.getName()), new ChromeService().onBind(null));
        return Robolectric.buildActivity(CoronaActivity.class).setup().get();
    }

    /** Runs Lua code as a runtime task; returns its first result. */
    static String lua(CoronaActivity activity, String code, String name)
    {
        // A one-element array, so the lambda can set the result.
        String[] result = new String[1];
        activity.getRuntimeTaskDispatcher().send(runtime -> {
            LuaState L = runtime.getLuaState();
            L.load(code, name);
            L.call(0, 1);
            // A result that is neither a string nor a number, nil included, comes back as null.
            result[0] = L.toString(-1);
            L.pop(1);
        });
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    static void navigate(int... navigation_events)
    {
        for(CustomTabsSessionToken token : ChromeService.sessions)
            for(int navigation_event : navigation_events)
                token.getCallback().onNavigationEvent(navigation_event, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception
    {
        ShadowLog.stream = System.out;
        CoronaActivity activity = start();
        String file = System.getProperty("main", "example/main.lua");
        lua(activity, Files.readString(Path.of(file)), "@" + file);
        navigate(CustomTabsCallback.NAVIGATION_STARTED, CustomTabsCallback.NAVIGATION_FINISHED);
        for(Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; )
            System.out.println("Started " + intent + "\n  data " + intent.getData() + ", toolbar colour #"
                + Integer.toHexString(intent.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0)) + "\n  extras " + intent.getExtras());
    }
}
