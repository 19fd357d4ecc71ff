/*
 * Drives MainActivity under Robolectric from launch to a signed-in game and checks each step: the
 * screen with its banner, interstitial and analytics hit, the picked account with its token and
 * GCM registration id, the account picker and auth-recovery paths, and sign-in while offline.
 * State is read back through Preferences and the activity's views. Fixtures and helpers such as
 * startGame, answer, waitFor, run and email come from GameTest.
 */
package in.co.melranix.giftcoin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.UserRecoverableAuthException;

import gameserver.GameServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class StartTest extends GameTest {

    @Test
    public void startShowsTheGameScreenWithAdsAndTheConnectingOverlay() throws Exception {
        assertNotNull(Giftcoin.getManager());
        assertEquals("", Preferences.getEmail());
        // Checked before any activity is set up, so the single bound service connection exists
        // already.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertNotNull(activity.findViewById(R.id.drawer_layout));
        assertEquals("Ad", text(activity, R.id.adView));
        assertTrue(connecting(activity));
        // The Tracker logs each hit with its type under LOG_TAG, so a "screenview" line shows a
        // screen view was sent.
        assertTrue(ShadowLog.getLogsForTag(Tracker.LOG_TAG).stream().anyMatch(l -> l.msg.contains("screenview")));
        // The field is private, so it is read by reflection; isLoaded turns true only once the
        // load callback posted to the main looper has run.
        InterstitialAd ad = ReflectionHelpers.getField(activity, "interstitialAd");
        assertTrue(ad.isLoaded());
    }

    @Test
    public void pickedAccountIsStoredAndTheGameStarts() throws Exception {
        MainActivity activity = startGame();
        assertEquals(email, Preferences.getEmail());
        assertEquals(email, text(activity, R.id.account_email));
        assertFalse(Preferences.getToken().isEmpty());
        waitFor(() -> Preferences.get().contains(GcmInitializer.PROPERTY_REG_ID));
    }

    @Test
    public void cancelledPickerAndRefusedRecoveryForgetTheEmailAndClose() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Cancelling the account picker must show the pick-account toast and close the screen.
        answer(activity, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.pick_account), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        activity = startGame();
        // A recoverable auth error must start the exception's own intent for a result, checked
        // here by its "consent" action.
        activity.handleException(new UserRecoverableAuthException("consent", new Intent("consent")));
        Intent recovery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("consent", recovery.getAction());
        // Blanked so the wait below can pass only on a token fetched after the recovery result.
        Preferences.setToken("");
        shadowOf(activity).receiveResult(recovery, Activity.RESULT_OK, null);
        waitFor(() -> !Preferences.getToken().isEmpty());

        // A second recovery, this time cancelled, must forget the stored email and close the
        // screen.
        activity.handleException(new UserRecoverableAuthException("consent", new Intent("consent")));
        answer(activity, Activity.RESULT_CANCELED, null);
        assertEquals("", Preferences.getEmail());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineSignInRetriesUntilOnline() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the sign-in can't get through; the saved NetworkInfo is put back
        // later to go online again.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // GoogleAuthUtil gives a token only for an account that AccountManager holds, so it is
        // added before picking it.
        shadowOf(AccountManager.get(app)).addAccount(new Account(email, "com.google"));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        answer(activity, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
        // After 2500 ms offline the overlay is still up and no token is stored.
        run(2500);
        assertTrue(connecting(activity));
        assertEquals("", Preferences.getToken());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Once online, a retry must finish sign-in and fill the whole GameServer.GIFTS grid.
        waitFor(() -> gifts(activity).size() == GameServer.GIFTS && !connecting(activity));
    }

    @Test
    public void aDestroyedScreenDropsItsPendingRetry() throws Exception {
        MainActivity activity = startGame();
        activity.reconnect();
        main.pause().stop().destroy();
        run(5000);
        // With the screen destroyed, no pending retry may store a token during these 5000 ms.
        assertEquals("", Preferences.getToken());
    }
}
