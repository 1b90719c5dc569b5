/*
 * Checks the plug-in end to end under Robolectric. Each test starts a fresh host through
 * ExampleRunner, runs Lua snippets, and reads back Lua state, started intents, bound service
 * connections or the stub browser's log. The setup defines a global listener that records each
 * event in the events list as 'phase isError navigation-or-errorMessage'. events() returns those
 * entries joined by ';' and empties the list, so each assertion sees only the events since the
 * previous one.
 */
package plugin.chrometabs;

import static android.support.customtabs.CustomTabsCallback.NAVIGATION_FINISHED;
import static android.support.customtabs.CustomTabsCallback.NAVIGATION_STARTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsService;

import com.ansca.corona.CoronaActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

/** Drives the plug-in from Lua, as the runtime loads it. */
@RunWith(RobolectricTestRunner.class)
public class ChromeTabsTest
{
    private CoronaActivity activity;
    private ShadowApplication application;

    @Before
    public void setUp()
    {
        activity = ExampleRunner.start();
        application = shadowOf(RuntimeEnvironment.getApplication());
        // With this off, unbinding a service does not call onServiceDisconnected, so only the
        // test's own disconnect produces that event.
        application.setUnbindServiceCallsOnServiceDisconnected(false);
        lua("chrometabs = require 'plugin.chrometabs' events = {} function listener(e) events[#events + 1] = "
            + "e.phase .. ' ' .. tostring(e.isError) .. ' ' .. tostring(e.navigation or e.errorMessage) end");
    }

    private String lua(String code)
    {
        return ExampleRunner.lua(activity, code, "=test");
    }

    private String events()
    {
        return lua("local list = table.concat(events, ';') events = {} return list");
    }

    @Test
    public void load()
    {
        // Collects the module's function names and sorts them, so adding or removing any function
        // changes the string.
        assertEquals("init mayLaunchUrl newSession show warmup", lua("local names = {} for name, f in pairs(chrometabs) do "
            + "names[#names + 1] = type(f) == 'function' and name end table.sort(names) return table.concat(names, ' ')"));
    }

    @Test
    public void init()
    {
        lua("chrometabs.init{listener = listener}");
        assertEquals("init false nil", events());

        // Plays the browser dropping the connection that the first init bound.
        application.getBoundServiceConnections().get(0).onServiceDisconnected(null);
        assertEquals("init true The custom tabs service has been disconnected.", events());

        // Makes binding to the custom tabs service fail, so the second init reports an error event
        // instead of connecting.
        application.declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        lua("chrometabs.init{listener = listener}");
        assertEquals("init true Failed to connect to the custom tabs service.", events());
    }

    @Test
    public void show()
    {
        lua("chrometabs.show{url = 'https://example.com', toolbarColor = {1, 0.5, 0}, secondaryToolbarColor = {0, 0, 1}}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.com", intent.getDataString());
        assertEquals("com.android.chrome", intent.getPackage());
        // Colour components run from 0 to 1 and are scaled by 255 and truncated, so 0.5 becomes
        // 127.
        assertEquals(Color.rgb(255, 127, 0), intent.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0));
        assertEquals(Color.rgb(0, 0, 255), intent.getIntExtra(CustomTabsIntent.EXTRA_SECONDARY_TOOLBAR_COLOR, 0));
        // pcall returns false and the error message; select(2, ...) keeps only the message.
        assertTrue(lua("return select(2, pcall(chrometabs.show, {}))").contains("'url' is required"));
    }

    @Test
    public void warmup()
    {
        // Before init, warmup returns no value at all, not even false.
        assertEquals("0", lua("return select('#', chrometabs.warmup())"));
        lua("chrometabs.init()");
        assertEquals("true", lua("return tostring(chrometabs.warmup())"));
    }

    @Test
    public void newSession()
    {
        lua("chrometabs.init{listener = listener}");
        // Drops the init event so that only navigation events are compared.
        lua("chrometabs.newSession() events = {}");
        // 99 has no navigation name, so its event shows nil.
        ExampleRunner.navigate(NAVIGATION_STARTED, NAVIGATION_FINISHED, 99);
        assertEquals("navigation false started;navigation false finished;navigation false nil", events());
    }

    @Test
    public void mayLaunchUrl()
    {
        lua("chrometabs.init()");
        lua("chrometabs.mayLaunchUrl('https://example.com')");
        // Without a session, mayLaunchUrl reaches no browser, so the stub logs nothing.
        assertFalse(ShadowLog.getLogsForTag("ChromeService").toString().contains("mayLaunchUrl"));

        lua("chrometabs.newSession() chrometabs.mayLaunchUrl('https://a.example', {'https://b.example', 'https://c.example'})");
        // The stub logs the main URL first and then each other likely URL, in order.
        assertTrue(ShadowLog.getLogsForTag("ChromeService").toString().contains("mayLaunchUrl https://a.example https://b.example https://c.example"));
    }

    @Test
    public void argumentCountsAndTypes()
    {
        // Each listed call has a wrong argument count. Any call whose error lacks the word
        // 'argument' is appended, so an empty string means all of them were rejected.
        assertEquals("", lua("local wrong = '' for _, call in ipairs{'init({}, 1)', 'show()', 'warmup(1)', 'newSession(1)', 'mayLaunchUrl()'} "
            + "do wrong = wrong .. (select(2, pcall(load('chrometabs.' .. call))):find('argument') and '' or call) end return wrong"));
        assertTrue(lua("return select(2, pcall(chrometabs.show, {url = 5}))").contains("'url' must be a string"));
    }

    @Test
    public void unknownAnimationsStayUnset()
    {
        lua("chrometabs.show{url = 'https://example.com', startAnimation = 'spin', exitAnimation = 'spin'}");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Unknown animation names add neither the exit animation extra nor any start options.
        assertFalse(started.intent.hasExtra(CustomTabsIntent.EXTRA_EXIT_ANIMATION_BUNDLE));
        assertNull(started.options);
    }

    @Test
    public void repeatedInitOnlyUpdatesListener()
    {
        lua("chrometabs.init{listener = function() end}");
        lua("chrometabs.init{listener = listener} chrometabs.newSession()");
        // A second init reuses the first binding and only swaps the listener, so navigation events
        // reach the new listener.
        assertEquals(1, application.getBoundServiceConnections().size());
        ExampleRunner.navigate(NAVIGATION_STARTED);
        assertEquals("navigation false started", events());
    }
}
