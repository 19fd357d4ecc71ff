/*
 * Checks single rules of Connector, Vibrator and Preferences, against the shared server or on
 * their own, with no activity running.
 */
package in.co.melranix.giftcoin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RulesTest extends GameTest {

    @Test
    public void passwordSignInStoresTheTokenAndA401ForgetsThePassword() throws Exception {
        server.addAccount(email, "secret", false);
        Preferences.setEmail(email);
        Preferences.setPass("secret");
        Connector connector = new Connector(Constants.HOST);
        // The server account was added with false as its last argument; the sign-in is expected to
        // succeed yet show the confirm-email toast.
        assertTrue(connector.signIn(email, "secret"));
        assertFalse(Preferences.getToken().isEmpty());
        assertEquals("You must confirm your email!", ShadowToast.getTextOfLatestToast());

        assertFalse(connector.signIn(email, "wrong"));
        // A rejected password is wiped from the stored preferences.
        assertEquals("", Preferences.getPass());
    }

    @Test
    public void connectorSendsNothingWithoutAnEmail() {
        Preferences.setToken("token");
        // A token alone is not enough: with no email stored, get throws JSONException.
        assertThrows(JSONException.class, () -> new Connector(Constants.HOST).get("index.json"));
    }

    @Test
    public void vibrationPairsEachDurationWithAPause() {
        in.co.melranix.giftcoin.Vibrator.vibrate(100, 200, 300);
        // A leading 0 ms delay comes first, then each duration with a 150 ms pause between, so
        // three durations give six entries.
        assertArrayEquals(new long[]{0, 100, 150, 200, 150, 300},
                shadowOf(app.getSystemService(Vibrator.class)).getPattern());
    }

    @Test
    public void expiryIsStoredAsEpochSecondsFromNow() {
        long now = System.currentTimeMillis() / 1000;
        // With nothing stored, the time reads as now; one second of slack covers a clock tick
        // between the two reads.
        assertTrue(Math.abs(Preferences.getTime() - now) <= 1);
        Preferences.setTime(60);
        assertTrue(Math.abs(Preferences.getTime() - now - 60) <= 1);
        Preferences.setToken("token");
        Preferences.setEmail(email);
        // Setting an email clears the stored token.
        assertEquals("", Preferences.getToken());
    }
}
