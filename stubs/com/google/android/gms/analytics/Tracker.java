/* Stand-in for Google Play services analytics' Tracker (plain stand-in, no analytics service):
 * each hit is logged with the screen name set before it. */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    public static final String LOG_TAG = "Analytics";

    private final String name;
    private final Map<String, String> fields = new HashMap<>();

    public Tracker(Context context, String name) {
        this.name = name;
        fields.put("&cd", context.getPackageName());
    }

    public void setScreenName(String screenName) {
        fields.put("&cd", screenName);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(fields);
        hit.putAll(params);
        Log.i(LOG_TAG, name + " hit " + hit.get("&t") + " screen " + hit.get("&cd"));
    }
}
