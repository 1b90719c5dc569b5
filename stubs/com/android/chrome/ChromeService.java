package com.android.chrome;

import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsService;
import android.support.customtabs.CustomTabsSessionToken;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Chrome's custom tabs service, a browser: it logs each call and keeps each session's token. */
public class ChromeService extends CustomTabsService
{
    public static final List<CustomTabsSessionToken> sessions = new ArrayList<>();

    private static boolean log(String call)
    {
        Log.i("ChromeService", call);
        return true;
    }

    /**
     * warmup, newSession and mayLaunchUrl only log and report success, whereas Chrome acts on
     * them. The remaining calls always refuse or return null.
     */
    protected boolean warmup(long flags) { return log("warmup " + flags); }

    protected boolean newSession(CustomTabsSessionToken token)
    {
        sessions.add(token);
        return log("newSession");
    }

    protected boolean mayLaunchUrl(CustomTabsSessionToken token, Uri url, Bundle extras, List<Bundle> otherLikelyBundles)
    {
        String call = "mayLaunchUrl " + url;
        if(otherLikelyBundles != null)
            for(Bundle other : otherLikelyBundles)
                call += " " + other.getParcelable(KEY_URL);
        return log(call);
    }

    protected Bundle extraCommand(String commandName, Bundle args) { return null; }

    protected boolean updateVisuals(CustomTabsSessionToken token, Bundle bundle) { return false; }

    protected boolean requestPostMessageChannel(CustomTabsSessionToken token, Uri postMessageOrigin) { return false; }

    protected int postMessage(CustomTabsSessionToken token, String message, Bundle extras) { return RESULT_FAILURE_DISALLOWED; }

    protected boolean validateRelationship(CustomTabsSessionToken token, int relation, Uri origin, Bundle extras) { return false; }
}
