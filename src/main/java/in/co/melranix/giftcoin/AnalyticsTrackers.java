/*
 * Lazily builds one Tracker per Target and caches it in a map behind a process-wide singleton, so
 * each get for the same target returns the same Tracker. getInstance returns null until initialize
 * has run, and later initialize calls keep the first context.
 */
package in.co.melranix.giftcoin;

import android.content.Context;

import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one analytics Tracker per target for the whole process. initialize must run first.
 */
public class AnalyticsTrackers {

    public enum Target {
        APP
    }

    private static AnalyticsTrackers instance;

    private final Context context;
    private final Map<Target, Tracker> trackers = new HashMap<>();

    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new AnalyticsTrackers(context);
        }
    }

    public static synchronized AnalyticsTrackers getInstance() {
        return instance;
    }

    private AnalyticsTrackers(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized Tracker get(Target target) {
        if (!trackers.containsKey(target)) {
            // The tracker's name is the enum constant's name, e.g. "APP".
            trackers.put(target, new Tracker(context, target.name()));
        }
        return trackers.get(target);
    }
}
