/*
 * Raises a timeout notification when the expiry time kept in Preferences, in epoch seconds,
 * arrives. Each start command initialises Preferences and calls start. start replaces any pending
 * java.util.Timer with one due a second before expiry. That timer's thread calls alert, which
 * posts the notification only if the "notifications_timeout" setting is on. Clients that bind get
 * the service itself through AlertingBinder and can call start or stop directly, and onDestroy
 * cancels the pending timer.
 */
package in.co.melranix.giftcoin;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AlertingService extends Service {

    /**
     * Fixed id, so a later alert replaces the previous one; GcmIntentService uses 2, so the two
     * kinds of notification do not replace each other.
     */
    public static final int NOTIFICATION_ID = 1;

    private final IBinder binder = new AlertingBinder();
    private Timer timer;

    public void start() {
        long time = Preferences.getTime();
        // The stored time is in seconds, so the clock is divided down to compare; an expiry that
        // is not in the future schedules nothing and leaves any existing timer as it is.
        if (time > System.currentTimeMillis() / 1000) {
            // Cancels the previous timer first so at most one alert is pending.
            stop();
            timer = new Timer();
            // Fires one second early and converts to milliseconds: a stored time of 1000 gives
            // Date(999000).
            final Date date = new Date((time - 1) * 1000);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread, not the main thread.
                    alert();
                }
            }, date);
            Log.d(Constants.LOG_TAG, "AlertingService Timer scheduled at " + new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(date));
        }
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            Log.d(Constants.LOG_TAG, "AlertingService Timer canceled!");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(Constants.LOG_TAG, "AlertingService Creating...");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(Constants.LOG_TAG, "AlertingService Starting...");
        // start reads the expiry through Preferences, so init runs first.
        Preferences.init(this);
        start();
        return super.onStartCommand(intent, flags, startId);
    }

    private void alert() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing setting counts as on.
        boolean notifications = prefs.getBoolean("notifications_timeout", true);
        if (notifications)
            sendNotification(getString(R.string.time_out_notification_message));
    }

    private void sendNotification(String msg) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent mainIntent = new Intent(this, MainActivity.class);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                mainIntent, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notifications_black_24dp)
                .setColor(0xfffbb040)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(getString(R.string.time_out_notification_title))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(msg))
                .setContentText(msg)
                .setAutoCancel(true);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to the system notification sound URI when no ringtone has been stored.
        mBuilder.setSound(Uri.parse(prefs.getString("notifications_timeout_ringtone", "content://settings/system/notification_sound")));

        boolean vibrate = prefs.getBoolean("notifications_timeout_vibrate", false);
        if (vibrate) {
            // Android reads this as alternating off and on times in milliseconds: wait 0, buzz 50,
            // pause 150, buzz 100, pause 150, buzz 150.
            mBuilder.setVibrate(new long[]{0, 50, 150, 100, 150, 150});
        }

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the alert timer's thread with the service.
        stop();
        Log.d(Constants.LOG_TAG, "AlertingService Destroying...");
    }

    @Override
    public IBinder onBind(Intent arg0) {
        Log.d(Constants.LOG_TAG, "AlertingService Binding...");
        return binder;
    }

    public class AlertingBinder extends Binder {
        /**
         * Returns the running instance so a bound client can call start and stop on it.
         */
        AlertingService getService() {
            return AlertingService.this;
        }
    }
}
