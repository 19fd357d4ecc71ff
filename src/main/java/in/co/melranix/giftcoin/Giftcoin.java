/*
 * Application class that sets up process-wide state at start: preferences, vibrator, analytics and
 * a single GiftManager, then binds to AlertingService. Static accessors hand out the manager and
 * the tracker. startAlert and stopAlert forward to the bound service only after onServiceConnected
 * has stored it, so calls made before binding completes do nothing.
 */
package in.co.melranix.giftcoin;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.google.android.gms.analytics.Tracker;

public class Giftcoin extends Application {

    private static GiftManager giftManager;
    private static AlertingService alerting;

    @Override
    public void onCreate() {
        super.onCreate();
        Preferences.init(getApplicationContext());
        Vibrator.init(getApplicationContext());
        AnalyticsTrackers.initialize(getApplicationContext());
        // Created after Preferences and Vibrator are initialised, since the manager's replies and
        // its gifts use them.
        giftManager = new GiftManager(getApplicationContext());

        Intent intent = new Intent(this, AlertingService.class);
        // Binding is asynchronous, so alerting stays null until onServiceConnected runs.
        bindService(intent, alertServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onTerminate() {
        // Unbinds only if the service connected.
        if(alerting != null) {
            unbindService(alertServiceConnection);
        }
        super.onTerminate();
    }

    synchronized public static Tracker getTracker() {
        return AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
    }

    synchronized public static GiftManager getManager() {
        return giftManager;
    }

    synchronized public static void startAlert() {
        if (alerting != null) {
            alerting.start();
        }
    }

    synchronized public static void stopAlert() {
        if (alerting != null) {
            alerting.stop();
        }
    }

    private ServiceConnection alertServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            alerting = ((AlertingService.AlertingBinder) binder).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            // Cleared so startAlert and stopAlert do nothing while the service is gone.
            alerting = null;
        }
    };
}
