/*
 * Base for the app's Robolectric tests. One game server is shared by every subclass through a
 * static field, each test signs in with its own new address, and the helpers drive the main looper
 * in real time so the app's background requests can finish. startGame is the usual entry point and
 * leaves main set for tests that pause or resume the activity. The lookups (gifts, connecting,
 * text, label) read the drawn views, not the app's state.
 */
package in.co.melranix.giftcoin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import gameserver.GameServer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app as Android joins it (Giftcoin from the manifest, then its activities and services)
 * against the stand-in game server, started once on a free port with a 3 second wait.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    static GameServer server;
    private static int players;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * players is static and JUnit builds a new instance for each test, so addresses run player1,
     * player2 and so on, and accounts on the shared server never collide.
     */
    final String email = "player" + ++players + "@example.com";
    ActivityController<MainActivity> main;

    @BeforeClass
    public static void startServer() throws IOException {
        // Every subclass runs this before its tests; the null check keeps one server and one port
        // for the whole run.
        if (server == null) {
            server = new GameServer(0, 3);
            System.setProperty("giftcoin.host", "http://127.0.0.1:" + server.getPort());
        }
    }

    /** Each test is a new process for Android; Robolectric keeps the statics of the last one. */
    @After
    public void endProcess() {
        ReflectionHelpers.setStaticField(Preferences.class, "instance", null);
    }

    /** Runs the main looper as Android would for about ms milliseconds. */
    static void run(long ms) throws InterruptedException {
        // Each step advances the looper clock by 10 ms and also sleeps 10 ms so that server
        // replies on other threads can arrive. ms rounds up to a whole step, so run(15) takes two
        // steps.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1500 steps of about 10 ms, roughly 15 seconds; then the assertion fails the test
        // if the condition still does not hold.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            run(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Launches MainActivity, answers the account picker and waits for the first round. */
    MainActivity startGame() throws InterruptedException {
        // The account must exist before setup so the picker that MainActivity starts can be
        // answered with it.
        shadowOf(AccountManager.get(app)).addAccount(new Account(email, "com.google"));
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        answer(activity, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
        // Ready means the full grid is drawn and the connecting image is gone; run(100) then gives
        // the looper time for work posted after that draw.
        waitFor(() -> gifts(activity).size() == GameServer.GIFTS && !connecting(activity));
        run(100);
        return activity;
    }

    static void answer(Activity activity, int result, Intent data) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, result, data);
    }

    /** The gifts drawn in the grid */
    static List<Gift> gifts(Activity activity) {
        List<Gift> gifts = new ArrayList<>();
        ViewGroup layout = activity.findViewById(R.id.gifts_layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Only children tagged with a Gift count, so other views in the grid, such as the
            // countdown, are skipped.
            if (layout.getChildAt(i).getTag() instanceof Gift) {
                gifts.add((Gift) layout.getChildAt(i).getTag());
            }
        }
        return gifts;
    }

    static boolean connecting(Activity activity) {
        ViewGroup layout = activity.findViewById(R.id.main_layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            // The connecting image is found by the drawable resource it was created from.
            if (view instanceof ImageView && shadowOf(((ImageView) view).getDrawable())
                    .getCreatedFromResId() == R.drawable.connecting) {
                return true;
            }
        }
        return false;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String label(Gift gift) {
        // Null while the amount is hidden, that is, while the gift is still closed.
        return gift.getText().getVisibility() == View.VISIBLE ? gift.getText().getText().toString() : null;
    }

    /** Opens the first gift and takes it; returns its amount. */
    static int takeBonus(MainActivity activity) throws InterruptedException {
        Gift gift = gifts(activity).get(0);
        // The first click opens the gift and a second click on the same gift takes it; the
        // continue button shows once the round is over.
        gift.image.performClick();
        waitFor(gift::opened);
        gift.image.performClick();
        waitFor(() -> activity.findViewById(R.id.continue_button).getVisibility() == View.VISIBLE);
        return Integer.parseInt(label(gift));
    }

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
    }
}
