/*
 * Drives the navigation drawer and the screens it opens: withdrawals, settings, sign-out and exit.
 * select taps a menu item and peeks at the activity it started, which each test then builds by
 * hand with Robolectric. shows searches a window's view tree for exact text. The withdrawal and
 * sign-out tests start from a signed-in game through startGame, while the settings and drawer
 * tests only set MainActivity up.
 */
package in.co.melranix.giftcoin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Vibrator;
import android.preference.SwitchPreference;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class MenuTest extends GameTest {

    static Intent select(MainActivity activity, int item) {
        NavigationView menu = activity.findViewById(R.id.nav_view);
        menu.getMenu().performIdentifierAction(item, 0);
        // peek leaves the request queued, so answer can still take it as the result request later;
        // the result is null if the item started nothing.
        return shadowOf(activity).peekNextStartedActivity();
    }

    static boolean shows(View view, String text) {
        // Depth-first search with an exact whole-text match; buttons count as well, since they are
        // TextViews.
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void withdrawalsListAndTheButtonWithdrawsTheBalance() throws Exception {
        MainActivity main = startGame();
        // Taking a bonus first leaves a balance above zero to withdraw.
        int balance = takeBonus(main);
        Intent intent = select(main, R.id.action_withdraw);
        WithdrawalActivity activity = Robolectric.buildActivity(WithdrawalActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        waitFor(() -> shows(root, app.getString(R.string.no_withdrawals)));

        activity.findViewById(R.id.fab).performClick();
        waitFor(() -> shows(root, "Withdrawal complete!"));
        // The new row shows the amount as amountToString formats whole numbers, e.g. 12.0 as
        // "12.", with status pending, and the server balance drops to zero.
        assertTrue(shows(root, balance + "."));
        assertTrue(shows(root, "pending"));
        assertEquals(0, server.getBalance(email));

        activity.findViewById(R.id.fab).performClick();
        // With a zero balance the same button reports that there is nothing to withdraw.
        waitFor(() -> shows(root, "Nothing to withdraw"));
    }

    @Test
    public void aFailedWithdrawalListClosesAndTheGameReconnects() throws Exception {
        MainActivity main = startGame();
        Intent intent = select(main, R.id.action_withdraw);
        // Emptying the token before the activity loads makes its list request fail.
        Preferences.setToken("");
        WithdrawalActivity activity = Robolectric.buildActivity(WithdrawalActivity.class, intent).setup().get();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Delivers the cancel to MainActivity as the result of the request that select peeked at;
        // the game is then expected to show the connecting image again.
        answer(main, Activity.RESULT_CANCELED, null);
        assertTrue(connecting(main));
    }

    @Test
    public void amountsDropTrailingZerosAndDatesTurnLocal() {
        WithdrawalActivity activity = Robolectric.buildActivity(WithdrawalActivity.class).get();
        // amountToString is private and takes a boxed Double, hence reflection with Double.class.
        // Trailing zeros are dropped but the point stays, so 12.0 gives "12.".
        assertEquals("0.5", amount(activity, 0.5));
        assertEquals("0.00000001", amount(activity, 0.00000001));
        assertEquals("12.", amount(activity, 12.0));

        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // 03:04 UTC plus Kolkata's five and a half hours gives 8:34 AM local; the default zone is
        // swapped so the result does not depend on the machine.
        assertEquals("1/2/26 8:34 AM", ReflectionHelpers.callInstanceMethod(activity, "utcDateToLocal",
                ClassParameter.from(String.class, "2026-01-02T03:04:05.678Z")));
        // Without the milliseconds part the input does not parse, and the method returns unknown.
        assertEquals("unknown", ReflectionHelpers.callInstanceMethod(activity, "utcDateToLocal",
                ClassParameter.from(String.class, "2026-01-02T03:04:05Z")));
        TimeZone.setDefault(zone);
    }

    static String amount(WithdrawalActivity activity, double amount) {
        return ReflectionHelpers.callInstanceMethod(activity, "amountToString",
                ClassParameter.from(Double.class, amount));
    }

    @Test
    public void settingsHoldTheKeysThatTheAppReads() throws Exception {
        // No sign-in is needed here; setupActivity is enough to reach the menu.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Intent intent = select(main, R.id.action_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        for (String key : new String[]{"notifications_timeout", "notifications_timeout_ringtone",
                "notifications_timeout_vibrate"}) {
            assertNotNull(settings.findPreference(key));
        }
        ((SwitchPreference) settings.findPreference("vibrate_effects")).setChecked(false);
        // Fully qualified because android.os.Vibrator is imported. With vibrate_effects off, the
        // app's Vibrator must not reach the system vibrator.
        in.co.melranix.giftcoin.Vibrator.vibrate(50);
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
    }

    @Test
    public void signOutClearsTheAccountAndRound() throws Exception {
        MainActivity activity = startGame();
        // Waits until the registration id is stored, so its removal on sign-out proves something.
        waitFor(() -> Preferences.get().contains(GcmInitializer.PROPERTY_REG_ID));
        select(activity, R.id.action_sign_out);
        assertFalse(Preferences.get().contains(GcmInitializer.PROPERTY_REG_ID));
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.gifts_layout)).getChildCount());
        // Concatenated so that one assertion checks that both the email and the token are empty.
        assertEquals("", Preferences.getEmail() + Preferences.getToken());
        assertTrue(Preferences.getTime() < System.currentTimeMillis() / 1000);
        assertTrue(Giftcoin.getManager().cleared());
        assertEquals("0", text(activity, R.id.balance_text));
        // Sign-out asks for an account again, and 100 ms later the game shows connecting.
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
        run(100);
        assertTrue(connecting(activity));
    }

    /** Robolectric leaves the window undrawn, so the drawer's slide is drawn here frame by frame. */
    static void slide(DrawerLayout drawer) throws InterruptedException {
        View window = drawer.getRootView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // 50 frames of 10 ms, about half a second, for the slide to finish.
        for (int i = 0; i < 50; i++) {
            run(10);
            window.draw(canvas);
        }
    }

    @Test
    public void backClosesTheDrawerFirstAndExitFinishes() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The menu button opens the drawer. Back must close it without finishing the activity,
        // while Exit does finish.
        activity.onMenuButtonClick(null);
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        activity.onBackPressed();
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());

        select(activity, R.id.action_exit);
        assertTrue(activity.isFinishing());
    }
}
