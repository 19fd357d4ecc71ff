/*
 * Exercises the background parts outside the game screen: the expiry alert from AlertingService,
 * the boot broadcast that schedules it again, GCM registration through GcmInitializer, and push
 * messages through GcmReceiver and GcmIntentService. Notifications are read back through the
 * NotificationManager shadow, and opens unwraps the intent that tapping a notification would send.
 */
package in.co.melranix.giftcoin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

public class ServicesTest extends GameTest {
    /**
     * Vibration the expiry alert is expected to use; by the pairing rule checked in RulesTest, it
     * is the durations 50, 100 and 150 with 150 ms pauses.
     */
    static final long[] PATTERN = {0, 50, 150, 100, 150, 150};

    Notification notification(int id) {
        // Null when no notification with that id is posted.
        return shadowOf(notifications()).getNotification(id);
    }

    static Intent opens(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void expiryAlertComesASecondBeforeTheStoredTime() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("notifications_timeout_ringtone", "content://media/bell")
                .putBoolean("notifications_timeout_vibrate", true).commit();
        run(10);
        Preferences.setTime(4);
        Giftcoin.startAlert();
        waitFor(() -> notification(AlertingService.NOTIFICATION_ID) != null);
        // Seconds still left when the alert appeared; 0 or 1 shows it fires about a second before
        // the stored time of 4 s from now.
        long left = Preferences.getTime() - System.currentTimeMillis() / 1000;
        assertTrue(left == 0 || left == 1);

        Notification alert = notification(AlertingService.NOTIFICATION_ID);
        assertEquals(app.getString(R.string.time_out_notification_title),
                alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.time_out_notification_message),
                alert.extras.getString(Notification.EXTRA_TEXT));
        // Sound and vibration come from the two settings written at the start.
        assertEquals(Uri.parse("content://media/bell"), alert.sound);
        assertArrayEquals(PATTERN, alert.vibrate);
        assertEquals(MainActivity.class.getName(), opens(alert).getComponent().getClassName());
    }

    @Test
    public void noAlertWhenTurnedOffOrStopped() throws Exception {
        run(10);
        Preferences.setTime(2);
        Giftcoin.startAlert();
        // stopAlert cancels the first alert. The second is never scheduled because
        // notifications_timeout is off, and 2.5 s covers both the 2 s and the 1 s expiries.
        Giftcoin.stopAlert();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("notifications_timeout", false).commit();
        Preferences.setTime(1);
        Giftcoin.startAlert();
        run(2500);
        assertEquals(0, notifications().getActiveNotifications().length);
    }

    @Test
    public void afterBootTheAlertIsScheduledAgain() throws Exception {
        Preferences.setTime(2);
        shadowOf(app).clearStartedServices();
        // The boot broadcast should start AlertingService; the service is then created by hand,
        // because Robolectric only records the start.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        run(10);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AlertingService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(AlertingService.class, started).create().startCommand(0, 1);
        waitFor(() -> notification(AlertingService.NOTIFICATION_ID) != null);
    }

    @Test
    public void registrationIdIsPostedAndCachedForThisAppVersion() throws Exception {
        MainActivity activity = startGame();
        // Clearing the cached id first forces a fresh registration, even if an earlier test stored
        // one.
        GcmInitializer.clearSettings();
        new GcmInitializer(activity).init();
        waitFor(() -> Preferences.get().contains(GcmInitializer.PROPERTY_REG_ID));
        String id = Preferences.get().getString(GcmInitializer.PROPERTY_REG_ID, "");
        assertEquals(id, server.getGcmId(email));

        // With the id cached for this app version, a second init leaves the server's id unchanged.
        new GcmInitializer(activity).init();
        run(500);
        assertEquals(id, server.getGcmId(email));

        // A stored app_version of 1 is expected to differ from the running version, so init
        // registers again; the server gets a new id and the cache then matches it.
        Preferences.get().edit().putLong("app_version", 1).commit();
        new GcmInitializer(activity).init();
        waitFor(() -> !id.equals(server.getGcmId(email)));
        waitFor(() -> server.getGcmId(email).equals(Preferences.get().getString(GcmInitializer.PROPERTY_REG_ID, "")));

        // Changing the email drops the cached id.
        Preferences.setEmail("other@example.com");
        assertFalse(Preferences.get().contains(GcmInitializer.PROPERTY_REG_ID));
    }

    @Test
    public void registrationIsNotCachedWhenItsPostFails() throws Exception {
        // No account is signed in here, so posting the id is expected to fail and nothing gets
        // cached.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        new GcmInitializer(activity).init();
        run(1500);
        assertFalse(Preferences.get().contains(GcmInitializer.PROPERTY_REG_ID));
    }

    @Test
    public void pushMessageBecomesANotificationThatOpensItsUrl() throws Exception {
        shadowOf(app).clearStartedServices();
        // t carries the text, and a carries the address that the notification opens.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()).putExtra("t", "Double coins today").putExtra("a", "https://example.com/news"));
        run(10);
        Intent started = shadowOf(app).getNextStartedService();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // GcmReceiver holds a wake lock while the service is pending; handling the intent releases
        // it.
        assertTrue(wakeLock.isHeld());
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
        assertFalse(wakeLock.isHeld());

        Notification message = notification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("Double coins today", message.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getString(R.string.message_notification_title), message.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Intent.ACTION_VIEW, opens(message).getAction());
        assertEquals("https://example.com/news", opens(message).getDataString());
    }

    @Test
    public void pushErrorsAreOnlyLoggedAndPlainMessagesOpenTheGame() throws Exception {
        // A send-error message is only logged, even when text is present.
        Intent error = new Intent().putExtra("message_type", GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR).putExtra("t", "x");
        Robolectric.buildIntentService(GcmIntentService.class, error).create().handleIntent();
        assertEquals(0, notifications().getActiveNotifications().length);

        // Without an a extra, the notification opens MainActivity instead of a web address.
        Robolectric.buildIntentService(GcmIntentService.class, new Intent().putExtra("t", "Hello")).create().handleIntent();
        Notification message = notification(GcmIntentService.NOTIFICATION_ID);
        assertEquals(MainActivity.class.getName(), opens(message).getComponent().getClassName());
    }
}
