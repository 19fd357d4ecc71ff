/*
 * Owns the gifts for one round and drives them from server replies. create() clears the old round
 * and requests index.json. A reply with "wait" stores the wait and starts the expiration timer;
 * otherwise a gift is built for each "gifts" entry and those listed in "selection" are opened.
 * Each gift reports through the inner GiftListener, which counts opens and, on a take, requests
 * get_bonus.json to update amounts, balance and wait. Results go out through the inherited eventer
 * methods, and the attractor is paused or resumed together with the timer.
 */
package in.co.melranix.giftcoin;

import android.content.Context;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftManager extends GiftManagerEventer implements ExpirationTimer.Listener {

    private Context context;
    private ExpirationTimer expirationTimer;
    private ArrayList<Gift> gifts = new ArrayList<>();
    /**
     * The attractor holds this same list object, so clear() and addGift() change what it animates;
     * reassigning the field would leave the attractor on the old list.
     */
    private GiftAttractor attractor = new GiftAttractor(gifts);
    /**
     * True while an index.json request is in flight; reset() skips create() then, so rounds don't
     * overlap.
     */
    private boolean creating = false;
    final int MAX_ATTEMPTS = 3;
    /**
     * Counts gifts opened in this round; clear() sets it back to zero.
     */
    private int attempt = 0;

    public GiftManager(Context context) {
        this.context = context;
        expirationTimer = new ExpirationTimer(context, this);
        create();
    }

    public void reset() {
        if(!creating) {
            create();
        }
    }

    public void clear() {
        expirationTimer.stop();
        for(Gift gift : gifts) {
            gift.remove();
        }
        gifts.clear();
        attempt = 0;
    }

    public boolean cleared() {
        return gifts.isEmpty() && expirationTimer.stopped();
    }

    private void create() {
        // Wipes the previous round, including its timer and open count, before any reply arrives.
        clear();
        creating = true;

        new JsonGetTask(new JsonRequestCallback() {
            @Override
            public void onReceivedData(JSONObject data) {
                if (data != null) {
                    try {
                        setBalance(data.getInt("balance"));
                        if (data.has("wait")) {
                            // A "wait" reply builds no gifts; only the timer starts.
                            Preferences.setTime(data.getInt("wait"));
                            startTimer();
                        } else {
                            JSONArray dataGifts = data.getJSONArray("gifts");
                            JSONArray dataSelection = data.getJSONArray("selection");
                            for (int i = 0; i < dataGifts.length(); ++i) {
                                JSONArray dataGift = dataGifts.getJSONArray(i);
                                // Each entry is [imageId, amount], and its position i becomes the
                                // gift's grid id.
                                Gift gift = addGift(i, dataGift.getInt(0));
                                gift.setAmount(dataGift.getInt(1));
                            }
                            for (int i = 0; i < dataSelection.length(); ++i) {
                                // Indices in "selection" refer to positions in "gifts". Each
                                // openGift() calls onOpen, which counts toward the attempt limit,
                                // and each open cancels the gift opened before it.
                                gifts.get(dataSelection.getInt(i)).openGift();
                            }
                        }
                        // Reached on both the wait path and the gifts path, but not after a parse
                        // error.
                        ready();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        reconnect();
                    }
                } else {
                    reconnect();
                }

                // Cleared after every reply, successful or not, so a later reset() can retry.
                creating = false;
            }
        }).execute("index.json");
    }

    private Gift addGift(int id, int imageId) {
        Gift gift = new Gift(context, id, imageId);
        gift.setGiftListener(new GiftListener());
        gifts.add(gift);
        return gift;
    }

    class GiftListener implements Gift.GiftListener {
        @Override
        public void onOpen(Gift gift) {
            // With MAX_ATTEMPTS at 3, the third open in a round cancels every other gift and takes
            // this one at once.
            ++attempt;
            if(attempt >= MAX_ATTEMPTS) {
                cancelGifts(gift);
                gift.takeGift();
            }
        }

        @Override
        public void onTake(final Gift gift) {
            new JsonGetTask(new JsonRequestCallback() {
                @Override
                public void onReceivedData(JSONObject data) {
                    if (data != null) {
                        try {
                            // An empty list means the round was cleared while the request ran, so
                            // the reply is ignored.
                            if(!gifts.isEmpty()) {
                                setGiftsAmounts(data.getJSONArray("gifts"));
                                setBalance(data.getInt("balance"));
                                Preferences.setTime(data.getInt("wait"));
                                // Cancelling the others again leaves every other gift struck
                                // through after the take.
                                cancelGifts(gift);
                                takenBonus(gift.getText());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            reconnect();
                        }
                    } else {
                        reconnect();
                    }
                }
            }).execute("get_bonus.json");
            // The attractor pauses at once, before the reply arrives.
            pause();
            Vibrator.vibrate(50, 50, 50);
        }

        @Override
        public void setGiftsAmounts(JSONArray dataWinGifts) throws JSONException {
            // Position i of the array sets the amount of gift i.
            for (int i = 0; i < dataWinGifts.length(); ++i) {
                gifts.get(i).setAmount(dataWinGifts.getInt(i));
            }
        }

        @Override
        public void reconnect() {
            GiftManager.this.reconnect();
        }
    }

    /**
     * Called by the expiration timer; starts a new round unless one is already being fetched.
     */
    public void timeOut() {
        reset();
    }

    public void click() {

    }

    private void cancelGifts(Gift currentGift) {
        for (Gift gift : gifts) {
            if(gift != currentGift) {
                gift.cancelGift();
            }
        }
    }

    /**
     * Alerts, starts the countdown and stops the attract animations together.
     */
    public void startTimer() {
        startAlert();
        expirationTimer.start();
        attractor.pause();
    }

    public void draw(ViewGroup layout) {
        // Removes every child view first so a redraw doesn't stack duplicates; each gift is then
        // placed again from its stored fractions.
        layout.removeAllViews();
        for(Gift gift : gifts) {
            gift.draw(layout);
        }
        expirationTimer.draw(layout);
        refreshBalance();
    }

    public void pause() {
        attractor.pause();
    }

    /**
     * Animation resumes only when no countdown is running; otherwise the timer display is
     * refreshed instead.
     */
    public void resume() {
        if(expirationTimer.stopped()) {
            attractor.resume();
        } else {
            expirationTimer.refresh();
        }
    }
}
