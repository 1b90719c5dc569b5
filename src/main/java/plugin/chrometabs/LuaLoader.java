/*
 * Bridges a Corona Lua app to Chrome Custom Tabs on Android, exposing init, show, warmup,
 * newSession and mayLaunchUrl to Lua through small wrapper classes that forward to this class's
 * methods. init binds to Chrome's custom tabs service, and the connection callbacks store the
 * client, set is_initialized and send an "init" event to the optional Lua listener. warmup,
 * newSession and mayLaunchUrl do nothing until that flag is set, and mayLaunchUrl also needs a
 * session created by newSession. The call order is therefore init, then waiting for the init
 * event, then newSession, then mayLaunchUrl. show builds and launches a tab on its own and needs
 * neither. The service binding is released when the runtime exits.
 */
package plugin.chrometabs;

import android.content.ComponentName;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsCallback;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsService;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

public class LuaLoader extends CustomTabsCallback implements JavaFunction, CoronaRuntimeListener
{
    /**
     * Only the service connection callbacks change this flag, so it becomes true some time after
     * init returns, not during the call.
     */
    private boolean is_initialized = false;
    /**
     * Listener handle passed to every dispatched event; it stays -1 unless init received a table
     * with a listener field.
     */
    private int lua_listener = -1;
    private CustomTabsClient chrometabs_client = null;
    /**
     * Replaced by each newSession call; mayLaunchUrl sends hints only through the most recent one.
     */
    private CustomTabsSession chrometabs_session = null;
    /**
     * Kept so a later init can unbind the previous connection and onExiting can release it.
     */
    private CustomTabsServiceConnection chrometabs_connection = null;
    private final String EVENT_NAME = "chrometabs";

    /**
     * Registering here lets onExiting run when the Corona runtime shuts down.
     */
    public LuaLoader() {
        CoronaEnvironment.addRuntimeListener(this);
    }

    /**
     * Maps an animation name to an {enter, exit} pair of platform animation ids; an unrecognised
     * name returns null, and show then leaves that animation unset.
     */
    private int[] get_animations(String animation)
    {
        switch(animation)
        {
            case "slide_left":
                return new int[] { android.R.anim.slide_in_left, android.R.anim.slide_out_right};
            case "slide_right":
                return new int[] { android.R.anim.slide_in_left, android.R.anim.slide_out_right};
            case "fade":
                return new int[] { android.R.anim.fade_in, android.R.anim.fade_out};
        }

        return null;
    }

    @Override
    public int invoke(LuaState L)
    {
        // Register this plugin into Lua with the following functions.
        NamedJavaFunction[] lua_functions = new NamedJavaFunction[] {
            new InitWrapper(), new ShowWrapper(), new WarmupWrapper(), new NewSessionWrapper(),
            new MayLaunchUrlWrapper()
        };

        // The first Lua argument is the library name given to require, which also becomes the log
        // tag.
        String libName = L.toString( 1 );
        L.register(libName, lua_functions);

        Utils.setTag(libName);

        // Returning 1 hands Lua the library table that register leaves on the stack.
        return 1;
    }

    /**
     * Guard for warmup, newSession and mayLaunchUrl; it logs and returns false until the service
     * connection has fired.
     */
    private boolean check_is_initialized()
    {
        if(is_initialized == true)
            return true;

        Utils.log("The plugin is not initialized.");
        return false;
    }

    public int init(LuaState L)
    {
        Utils.log("init");

        // Accepts zero or one argument; when no table is given, the previous listener is kept.
        Utils.checkArgCount(L, 0, 1);

        if(L.isTable(1) == true)
        {
            LuaUtils.Scheme s = new LuaUtils.Scheme()
                .listener("listener");

            LuaUtils.Table t = new LuaUtils.Table(L, 1).parse(s);
            lua_listener = t.getListener("listener", -1);
        }

        // Without an activity there is nothing to bind against, so init returns quietly and no
        // event is dispatched.
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if(activity == null)
        {
            return 0;
        }

        // Connect to the custom tabs service unless already connected, releasing any earlier bind.
        if(is_initialized == false && chrometabs_connection != null)
            activity.unbindService(chrometabs_connection);
        // When already initialized, the short-circuit skips binding, so the existing connection
        // and client stay in place; otherwise a new connection object is created, stored in
        // chrometabs_connection, and bound to the Chrome package.
        boolean is_service_bound = is_initialized || CustomTabsClient.bindCustomTabsService(
            activity, "com.android.chrome", chrometabs_connection = new CustomTabsServiceConnection()
        {
            // Runs later, when the connection is made, not inside init; this is where the client
            // becomes available and the success event is sent.
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client)
            {
                chrometabs_client = client;
                is_initialized = true;

                Hashtable<Object,Object> event = Utils.newEvent(EVENT_NAME);
                event.put("phase", "init");
                event.put("isError", false);

                Utils.dispatchEvent(lua_listener, event);
            }

            // After a disconnect, the guarded functions stop working until init binds again.
            public void onServiceDisconnected(ComponentName name)
            {
                chrometabs_client = null;
                is_initialized = false;

                Hashtable<Object,Object> event = Utils.newEvent(EVENT_NAME);
                event.put("phase", "init");
                event.put("errorMessage", "The custom tabs service has been disconnected.");
                event.put("isError", true);

                Utils.dispatchEvent(lua_listener, event);
            }
        });

        // A false result means the bind was refused at once, so the listener gets the error event
        // now and no connection callback follows.
        if(is_service_bound == false)
        {
            Hashtable<Object,Object> event = Utils.newEvent(EVENT_NAME);
            event.put("phase", "init");
            event.put("errorMessage", "Failed to connect to the custom tabs service.");
            event.put("isError", true);

            Utils.dispatchEvent(lua_listener, event, true);
        }

        return 0;
    }

    public int show(LuaState L)
    {
        // Expected to receive 1 table argument.
        Utils.checkArgCount(L, 1);

        // Validate and process the table elements.
		LuaUtils.Scheme s = new LuaUtils.Scheme()
			.string("url")
            .bool("shareMenu").bool("urlBarHiding").
            bool("instantApps").bool("showTitle").
            string("startAnimation").string("exitAnimation").
            table("toolbarColor").number("toolbarColor.#").
            table("secondaryToolbarColor").number("secondaryToolbarColor.#")
		;

		LuaUtils.Table t = new LuaUtils.Table(L, 1).parse(s);
		// url is required; every other option is optional and defaults to false or null.
		String url = t.getStringNotNull("url");

        boolean share_menu = t.getBoolean("shareMenu", false);
        boolean url_bar_hiding = t.getBoolean("urlBarHiding", false);
        boolean instant_apps = t.getBoolean("instantApps", false);
        boolean show_title = t.getBoolean("showTitle", false);
        String start_animation = t.getString("startAnimation");
        String exit_animation = t.getString("exitAnimation");
        Integer toolbar_color = null;
        Hashtable<Object,Object> table_color = t.getTable("toolbarColor");
        if(table_color != null)
        {
            // Each channel is expected as a number from 0 to 1 at array positions 1 to 3, read
            // back with Double keys, scaled by 255 and truncated; for {1, 0.5, 0} this gives
            // rgb(255, 127, 0).
            toolbar_color = Color.rgb(
                (int)((double)table_color.get(1.0) * 255.0f),
                (int)((double)table_color.get(2.0) * 255.0f),
                (int)((double)table_color.get(3.0) * 255.0f)
            );
        }

        Integer secondary_toolbar_color = null;
        table_color = t.getTable("secondaryToolbarColor");
        if(table_color != null)
        {
            secondary_toolbar_color = Color.rgb(
                (int)((double)table_color.get(1.0) * 255.0f),
                (int)((double)table_color.get(2.0) * 255.0f),
                (int)((double)table_color.get(3.0) * 255.0f)
            );
        }

        // Create an interface to the custom tab.
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        // The table is parsed before this check, so argument errors still surface even when no
        // activity is available.
        if(activity == null)
        {
            return 0;
        }

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        if(share_menu == true)
            builder.addDefaultShareMenuItem();
        if(url_bar_hiding == true)
            builder.enableUrlBarHiding();

        // These two options are passed explicitly every time, so an omitted option is sent as
        // false.
        builder.setInstantAppsEnabled(instant_apps);
        builder.setShowTitle(show_title);

        if(start_animation != null)
        {
            int[] anims = get_animations(start_animation);
            if(anims != null)
                builder.setStartAnimations(activity, anims[0], anims[1]);
        }
        if(exit_animation != null)
        {
            int[] anims = get_animations(exit_animation);
            if(anims != null)
                builder.setExitAnimations(activity, anims[0], anims[1]);
        }

        if(toolbar_color != null)
            builder.setToolbarColor(toolbar_color);
        if(secondary_toolbar_color != null)
            builder.setSecondaryToolbarColor(secondary_toolbar_color);

        // Display the URL in the custom tab.
        CustomTabsIntent custom_tabs_intent = builder.build();
        // Pinning the intent to the Chrome package makes the tab open in Chrome rather than in
        // another app that handles the intent.
        custom_tabs_intent.intent.setPackage("com.android.chrome");
        custom_tabs_intent.launchUrl(activity, Uri.parse(url));

        return 0;
    }

    public int warmup(LuaState L)
    {
        // Expected to receive no arguments.
        Utils.checkArgCount(L, 0);

        // Do nothing if the plugin is not initialized yet.
        if(check_is_initialized() == false)
            return 0;

        // Returns the boolean result of the service's warmup call to Lua; if no client is held,
        // Lua receives nothing.
        if(chrometabs_client != null)
        {
            L.pushBoolean(chrometabs_client.warmup(0));

            return 1;
        }

        return 0;
    }

    public int new_session(LuaState L)
    {
        // Expected to receive no arguments.
        Utils.checkArgCount(L, 0);

        // Do nothing if the plugin is not initialized yet.
        if(check_is_initialized() == false)
            return 0;

        if(chrometabs_client != null)
        {
            // Navigation callbacks from the tab become "navigation" phase events for the same
            // listener that init set.
            CustomTabsCallback cb = new CustomTabsCallback()
            {
                public void onNavigationEvent(int navigation_event, Bundle extras)
                {
                    Hashtable<Object,Object> event = Utils.newEvent(EVENT_NAME);
                    event.put("phase", "navigation");
                    String navigation = navigation_event_to_string(navigation_event);
                    if(navigation != null)
                        event.put("navigation", navigation);
                    event.put("isError", false);

                    Utils.dispatchEvent(lua_listener, event);
                }

                // These override methods are included in the class but currently not in use.
                public void extraCallback(String callbackName, Bundle args){}
                public void onMessageChannelReady(Bundle extras){}
                public void onPostMessage(String message, Bundle extras){}
                public void onRelationshipValidationResult(int relation, Uri origin, boolean result, Bundle extras){}
            };

            // Each call replaces the stored session, and the earlier session object is no longer
            // referenced here.
            chrometabs_session = chrometabs_client.newSession(cb);
        }

        return 0;
    }

    public int may_launch_url(LuaState L)
    {
        // Expected to receive 1 or 2 arguments.
        Utils.checkArgCount(L, 1, 2);

        // Do nothing if the plugin is not initialized yet.
        if(check_is_initialized() == false)
            return 0;

        String url = L.checkString(1);
        List<Bundle> other_urls = null;

        // The optional second argument is a list of further likely URLs, each wrapped in a Bundle
        // under KEY_URL, the form mayLaunchUrl takes for its extra list.
        if(L.type(2) == LuaType.TABLE)
        {
            other_urls = new LinkedList<>();

            // Standard Lua traversal: pushNil starts it, next pushes a key and a value, and pop(1)
            // drops the value so the key stays for the next step. Entries come in table traversal
            // order, not necessarily index order.
            for(L.pushNil(); L.next(2); L.pop(1))
            {
                String other_url = L.checkString(-1);

                Bundle u = new Bundle();
                u.putParcelable(CustomTabsService.KEY_URL, Uri.parse(other_url));

                other_urls.add(u);
            }
        }

        // Without a session from newSession, the URLs are still parsed but no hint is sent.
        if(chrometabs_client != null && chrometabs_session != null) {
            chrometabs_session.mayLaunchUrl(Uri.parse(url), null, other_urls);
        }
        return 0;
    }

    // Convert the navigation event type to a string.
    private String navigation_event_to_string(int navigation_event)
    {
        // These constants are inherited from CustomTabsCallback, which this class extends, so they
        // need no qualifier.
        switch(navigation_event)
        {
            case NAVIGATION_STARTED: return "started";
            case NAVIGATION_FINISHED: return "finished";
            case NAVIGATION_FAILED: return "failed";
            case NAVIGATION_ABORTED: return "aborted";
            case TAB_SHOWN: return "tab_shown";
            case TAB_HIDDEN: return "tab_hidden";
        }

        // Codes not listed here leave the "navigation" field out of the event, so Lua sees nil.
        return null;
    }

    // Corona functions.

    public void onLoaded(CoronaRuntime runtime)
    {
    }

    public void onStarted(CoronaRuntime runtime)
    {
    }

    public void onSuspended(CoronaRuntime runtime)
    {
    }

    public void onResumed(CoronaRuntime runtime)
    {
    }

    /**
     * Releases the service binding made in init when the app shuts down.
     */
    public void onExiting(CoronaRuntime runtime)
    {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if(activity != null && chrometabs_connection != null)
            activity.unbindService(chrometabs_connection);
    }

    /**
     * Each wrapper only supplies the name Lua sees and forwards to the matching method, so
     * renaming a Lua function means changing its getName.
     */
    private class InitWrapper implements NamedJavaFunction
    {
        @Override
        public int invoke(LuaState L) {
            return init(L);
        }

        @Override
        public String getName() {
            return "init";
        }
    }

    private class ShowWrapper implements NamedJavaFunction
    {
        @Override
        public int invoke(LuaState L) {
            return show(L);
        }

        @Override
        public String getName() {
            return "show";
        }
    }

    private class WarmupWrapper implements NamedJavaFunction
    {
        @Override
        public int invoke(LuaState L) {
            return warmup(L);
        }

        @Override
        public String getName() {
            return "warmup";
        }
    }

    private class NewSessionWrapper implements NamedJavaFunction
    {
        @Override
        public int invoke(LuaState L) {
            return new_session(L);
        }

        @Override
        public String getName() {
            // Lua sees camelCase names such as newSession even though the Java methods use
            // underscores.
            return "newSession";
        }
    }

    private class MayLaunchUrlWrapper implements NamedJavaFunction
    {
        @Override
        public int invoke(LuaState L) {
            return may_launch_url(L);
        }

        @Override
        public String getName() {
            return "mayLaunchUrl";
        }
    }
}
