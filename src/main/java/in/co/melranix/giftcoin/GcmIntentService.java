/*
 * Turns incoming GCM messages into notifications. Each intent is handled on the IntentService
 * worker thread. Send-error and deleted-message types are only logged, while a plain message's "t"
 * text and "a" link become a notification. Every intent, including one with empty extras or an
 * unknown type, is passed to GcmReceiver.completeWakefulIntent at the end.
 */
package in.co.melranix.giftcoin;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
    /**
     * Differs from AlertingService's 1, so a new message replaces the last message notification
     * but not the timeout alert.
     */
    public static final int NOTIFICATION_ID = 2;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.i(Constants.LOG_TAG, "GcmIntentService, Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.i(Constants.LOG_TAG, "GcmIntentService, Deleted conversation on server: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                applyMessage(extras);
                Log.i(Constants.LOG_TAG, "GcmIntentService, Received: " + extras.toString());
            }
        }
        // Reached on every path, so the handoff from the receiver is always completed.
        GcmReceiver.completeWakefulIntent(intent);
    }

    private void applyMessage(Bundle extras) {
        // Either key may be missing, in which case getString returns null; a null link falls back
        // to opening MainActivity.
        String message = extras.getString("t");
        String url = extras.getString("a");
        sendNotification(message, url);
    }

    private void sendNotification(String msg, String url) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_info_black_24dp)
                .setColor(0xfffbb040)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(getString(R.string.message_notification_title))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(msg))
                .setContentText(msg)
                .setAutoCancel(true);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Reuses the timeout alert's ringtone and vibrate settings, with the same defaults, rather
        // than separate settings for messages.
        mBuilder.setSound(Uri.parse(prefs.getString("notifications_timeout_ringtone", "content://settings/system/notification_sound")));

        boolean vibrate = prefs.getBoolean("notifications_timeout_vibrate", false);
        if (vibrate) {
            mBuilder.setVibrate(new long[]{0, 50, 150, 100, 150, 150});
        }

        PendingIntent contentIntent;
        // A non-empty link is opened by any app that handles ACTION_VIEW for that URI; otherwise a
        // tap opens MainActivity.
        if (url != null && !url.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
            contentIntent = PendingIntent.getActivity(this, 0,
                    intent, 0);
        } else {
            Intent mainIntent = new Intent(this, MainActivity.class);
            contentIntent = PendingIntent.getActivity(this, 0,
                    mainIntent, 0);
        }

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
