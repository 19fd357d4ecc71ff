/*
 * Plays rounds against the shared game server and checks how gifts behave. Tapping a gift opens
 * it, tapping it again takes it, and a third open takes the gift by itself; once a gift is taken
 * the rest are revealed and the countdown to the next round starts. Other tests build Gift,
 * ExpirationTimer and GiftManagerEventer directly, without a server, to pin down their rules.
 * timer and digits read the countdown from the last child of the grid.
 */
package in.co.melranix.giftcoin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class RoundTest extends GameTest {
    /**
     * Opaque green, expected on the text of an opened gift that is not yet taken; gifts revealed
     * at the end show red instead.
     */
    static final int GREEN = Color.argb(0xFF, 0x00, 0x7D, 0x00);

    @Test
    public void openedGiftsShowTheirAmountsAndTheTakenOneGoesToTheBalance() throws Exception {
        MainActivity activity = startGame();
        List<Gift> gifts = gifts(activity);
        Gift first = gifts.get(0), second = gifts.get(5);

        first.image.performClick();
        long[] tap = shadowOf(app.getSystemService(Vibrator.class)).getPattern();
        // A tap vibrates once for 50 ms: by the pairing rule checked in RulesTest, vibrate(50)
        // gives {0, 50}.
        assertArrayEquals(new long[]{0, 50}, tap);
        assertNotNull(first.image.getAnimation());
        waitFor(first::opened);
        assertEquals(GREEN, first.getText().getCurrentTextColor());

        second.image.performClick();
        waitFor(second::opened);
        // Opening a second gift strikes through the first gift's amount.
        assertTrue((first.getText().getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        // A click on an opened gift takes it, which reveals every other gift; gift 11, the last in
        // the grid, then shows a red amount.
        second.image.performClick();
        View continueButton = activity.findViewById(R.id.continue_button);
        waitFor(() -> label(gifts.get(11)) != null);
        assertEquals(Color.RED, gifts.get(11).getText().getCurrentTextColor());
        assertEquals(label(second), text(activity, R.id.balance_text));
        waitFor(() -> continueButton.getVisibility() == View.VISIBLE);
        // Once the round ends, the server also holds the taken amount as the balance.
        assertEquals(Integer.parseInt(label(second)), server.getBalance(email));
    }

    @Test
    public void thirdOpenTakesTheGiftByItself() throws Exception {
        MainActivity activity = startGame();
        List<Gift> gifts = gifts(activity);
        // No click takes a gift here. The third open alone ends the round with the third gift's
        // amount as the balance, and afterwards every gift shows its amount and none keeps a click
        // listener.
        for (int i = 0; i < 3; i++) {
            Gift gift = gifts.get(i);
            gift.image.performClick();
            waitFor(gift::opened);
        }
        waitFor(() -> activity.findViewById(R.id.continue_button).getVisibility() == View.VISIBLE);
        assertEquals(label(gifts.get(2)), text(activity, R.id.balance_text));
        for (Gift gift : gifts) {
            assertNotNull(label(gift));
            assertFalse(gift.image.hasOnClickListeners());
        }
    }

    @Test
    public void continueShowsTheAdAndCountsDownToTheNextRound() throws Exception {
        MainActivity activity = startGame();
        takeBonus(activity);
        activity.findViewById(R.id.continue_button).performClick();
        // Continue records a screen hit for the interstitial ad, which is found in the analytics
        // tracker's log.
        assertTrue(ShadowLog.getLogsForTag(Tracker.LOG_TAG).stream()
                .anyMatch(l -> l.msg.endsWith("screen in.co.melranix.giftcoin.InterstitialAd")));
        ViewGroup timer = timer(activity);
        assertEquals(View.VISIBLE, timer.getVisibility());
        assertTrue(timer.isClickable());
        // The server was started with a 3 second wait, so the countdown reads between 00:03 and
        // 00:00.
        assertTrue(digits(timer).matches("00:0[0-3]"));
        // One notification is expected while the countdown runs.
        waitFor(() -> notifications().getActiveNotifications().length == 1);

        // When the time is up, the timer hides and a new round of 12 closed gifts is drawn.
        waitFor(() -> timer.getVisibility() == View.INVISIBLE && gifts(activity).size() == 12
                && !gifts(activity).get(0).opened());
    }

    @Test
    public void aWaitReplyStartsOnlyTheCountdown() throws Exception {
        MainActivity activity = startGame();
        takeBonus(activity);
        GiftManager manager = Giftcoin.getManager();
        // Clearing and then resetting the manager right after a take, while the server's wait
        // still runs, is expected to bring a reply that starts the countdown and draws no gifts.
        manager.clear();
        manager.reset();
        ViewGroup timer = timer(activity);
        waitFor(() -> timer.getVisibility() == View.VISIBLE);
        assertTrue(gifts(activity).isEmpty());
    }

    @Test
    public void unopenedGiftsAttractOnlyWhileResumed() throws Exception {
        MainActivity activity = startGame();
        waitFor(() -> attractions(activity) > 0);

        main.pause();
        // Animations recorded so far are dropped after this first wait, so only those started
        // during the second 4.6 s while paused count, and there must be none.
        run(4600);
        for (Gift gift : gifts(activity)) {
            shadowOf(gift.image).clearAnimations();
        }
        run(4600);
        assertEquals(0, attractions(activity));

        // A posted expiry notification and an emptied grid are set up, so resuming can be seen to
        // cancel the one and redraw all 12 gifts.
        notifications().notify(AlertingService.NOTIFICATION_ID, new android.app.Notification());
        ((ViewGroup) activity.findViewById(R.id.gifts_layout)).removeAllViews();
        main.resume();
        assertEquals(12, gifts(activity).size());
        assertNull(shadowOf(notifications()).getNotification(AlertingService.NOTIFICATION_ID));
        waitFor(() -> attractions(activity) > 0);
    }

    /** Animations started on the gifts, as Robolectric records them */
    static int attractions(MainActivity activity) {
        int n = 0;
        for (Gift gift : gifts(activity)) {
            n += shadowOf(gift.image).getAnimations().size();
        }
        return n;
    }

    @Test
    public void aFailedReplyReconnectsAndRestartsTheGame() throws Exception {
        MainActivity activity = startGame();
        // An empty token makes the next request fail. The game must clear the manager and show
        // connecting, then sign in again with a fresh token and redraw 12 gifts.
        Preferences.setToken("");
        gifts(activity).get(0).image.performClick();
        waitFor(() -> connecting(activity));
        assertTrue(Giftcoin.getManager().cleared());

        waitFor(() -> !connecting(activity) && gifts(activity).size() == 12);
        assertFalse(Preferences.getToken().isEmpty());
    }

    @Test
    public void giftsOpenCancelAndTake() throws Exception {
        List<String> events = new ArrayList<>();
        Gift.GiftListener listener = new Gift.GiftListener() {
            public void onOpen(Gift gift) { events.add("open"); }
            public void onTake(Gift gift) { events.add("take"); }
            public void setGiftsAmounts(JSONArray data) { }
            public void reconnect() { }
        };
        Gift first = new Gift(app, 0, 0), second = new Gift(app, 1, 3), closed = new Gift(app, 2, 1);
        for (Gift gift : new Gift[]{first, second, closed}) {
            gift.setGiftListener(listener);
        }
        // Only the first gift gets an amount, 7; the checks read colours, strike-through and
        // listeners, not the shown number.
        first.setAmount(7);
        first.openGift();
        assertTrue(first.opened());
        assertEquals(GREEN, first.getText().getCurrentTextColor());
        // Opening a second gift keeps the first one green but strikes it through and removes its
        // click listener, while the newly opened gift stays unstruck.
        second.openGift();
        assertEquals(GREEN, first.getText().getCurrentTextColor());
        assertTrue((first.getText().getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertFalse(first.image.hasOnClickListeners());
        assertEquals(0, second.getText().getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);

        // cancelGift opens a gift in red and raises no listener event.
        closed.cancelGift();
        assertTrue(closed.opened());
        assertEquals(Color.RED, closed.getText().getCurrentTextColor());

        second.image.performClick();
        assertFalse(second.image.hasOnClickListeners());
        // The two openGift calls raise two open events; the click on the opened second gift raises
        // take and removes its listener.
        assertEquals(List.of("open", "open", "take"), events);
    }

    @Test
    public void countdownShowsMinutesAndSecondsAndBorrowsEachTick() throws Exception {
        List<String> timeOuts = new ArrayList<>();
        ExpirationTimer timer = new ExpirationTimer(app, new ExpirationTimer.Listener() {
            public void click() { }
            public void timeOut() { timeOuts.add("timeOut"); }
        });
        RelativeLayout layout = new RelativeLayout(app);
        timer.draw(layout);
        ViewGroup view = (ViewGroup) layout.getChildAt(0);

        // 754 s is 12 min 34 s, shown as 12:34; 100 ms later the first tick shows 12:33.
        Preferences.setTime(754);
        timer.start();
        assertEquals("12:34", digits(view));
        run(100);
        assertEquals("12:33", digits(view));
        timer.stop();
        assertTrue(timer.stopped());
        Preferences.setTime(600);
        timer.start();
        assertEquals("10:00", digits(view));
        run(100);
        // 10:00 minus a second borrows a minute, giving 09:59.
        assertEquals("09:59", digits(view));
        timer.stop();

        Preferences.setTime(1);
        timer.start();
        run(100);
        // With one second stored, the display reaches 00:00 before timeOut fires; timeOut then
        // comes once and leaves the timer stopped.
        assertEquals("00:00", digits(view));
        assertTrue(timeOuts.isEmpty());
        waitFor(timer::stopped);
        assertEquals(1, timeOuts.size());
    }

    @Test
    public void eventsRaisedWithoutAListenerReplayOnceInOrder() throws Exception {
        GiftManagerEventer eventer = new GiftManagerEventer();
        eventer.setBalance(5);
        eventer.startAlert();
        eventer.showAd();
        eventer.ready();
        eventer.reconnect();
        eventer.reconnect();
        eventer.setBalance(9);
        eventer.takenBonus(new TextView(app));
        List<String> events = new ArrayList<>();
        GiftManagerEventer.GiftManagerListener listener = new GiftManagerEventer.GiftManagerListener() {
            public void ready() { events.add("ready"); }
            public void reconnect() { events.add("reconnect"); }
            public void showAd() { events.add("showAd"); }
            public void startAlert() { events.add("startAlert"); }
            public void setBalance(int amount) { events.add("balance " + amount); }
            public void takenBonus(TextView giftText) { events.add("takenBonus"); }
        };
        eventer.setGiftManagerListener(listener);
        // Queued events replay one of each kind in this fixed order, not the order they were
        // raised. The two reconnects collapse into one, only the last balance (9, not 5) survives,
        // and takenBonus is not replayed.
        assertEquals(List.of("reconnect", "ready", "showAd", "startAlert", "balance 9"), events);
        eventer.setGiftManagerListener(listener);
        // A second registration replays nothing, because the first one emptied the queue.
        assertEquals(5, events.size());
    }

    static ViewGroup timer(MainActivity activity) {
        ViewGroup layout = activity.findViewById(R.id.gifts_layout);
        return (ViewGroup) layout.getChildAt(layout.getChildCount() - 1);
    }

    /**
     * Robolectric's ViewAnimator shadow keeps its own displayed index, so the switcher's own code
     * writes every new digit into its second child.
     */
    static String digits(ViewGroup timer) {
        ViewGroup back = (ViewGroup) timer.getChildAt(0);
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < back.getChildCount(); i++) {
            View child = back.getChildAt(i);
            // Children that are not TextSwitchers are read as plain TextViews.
            TextView text = (TextView) (child instanceof TextSwitcher ? ((TextSwitcher) child).getChildAt(1) : child);
            digits.append(text.getText());
        }
        return digits.toString();
    }

}
