/*
 * Plays an attention animation on one random unopened gift at intervals while active. resume()
 * sets the active flag and schedules a one-shot timer task for 1.5 to 4.5 s later. Each run posts
 * the animation to the main thread and then schedules the next run, so the tasks form a chain with
 * at most one pending. pause() clears the flag so the chain ends. The list passed in is read live,
 * so gifts added to or removed from it later are seen.
 */
package in.co.melranix.giftcoin;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class GiftAttractor {

    /**
     * One Timer thread runs every task; the tasks are one-shot, and each schedules the next.
     */
    private Timer attractTimer = new Timer();
    private AttractGiftTask attractTask;
    private boolean animationActive = false;
    private Random rnd = new Random();
    private ArrayList<Gift> gifts = new ArrayList<>();

    public GiftAttractor(ArrayList<Gift> gifts) {
        this.gifts = gifts;
    }

    public synchronized void resume() {
        animationActive = true;
        scheduleAttractGiftTask();
        Log.d(Constants.LOG_TAG, "GiftAttractor resume");
    }

    public synchronized void pause() {
        animationActive = false;
        // A pending task is dropped; one already running schedules no more.
        if (attractTask != null && attractTask.cancel()) {
            attractTask = null;
        }
        Log.d(Constants.LOG_TAG, "GiftAttractor pause");
    }

    class AttractGiftTask extends TimerTask {
        public void run() {
            new Handler(Looper.getMainLooper()).post(new Runnable(){
                public void run() {
                    Gift activeGift = getRandomActiveGift();
                    if (activeGift != null) {
                        activeGift.attract();
                    }
                    Log.d(Constants.LOG_TAG, "GiftAttractor attract");
                }
            });
            // This is cleared before rescheduling so the next task can be created. After pause()
            // the chain stops here. The lock keeps resume() and pause() on the main thread from
            // interleaving with it.
            synchronized (GiftAttractor.this) {
                attractTask = null;
                scheduleAttractGiftTask();
            }
        }
    }

    /**
     * Returns null when every gift counts as opened; a cancelled gift whose text was revealed
     * counts as opened too.
     */
    private Gift getRandomActiveGift() {
        ArrayList<Gift> activeGifts = new ArrayList<>();
        for (Gift gift : gifts) {
            if(!gift.opened()) {
                activeGifts.add(gift);
            }
        }
        int numberOfGifts = activeGifts.size();
        return numberOfGifts > 0 ? activeGifts.get(rnd.nextInt(activeGifts.size())) : null;
    }

    private void scheduleAttractGiftTask() {
        if(animationActive && attractTask == null) {
            attractTask = new AttractGiftTask();
            // The delay is 1500 ms plus 0 to 2999 ms, so between 1.5 s and just under 4.5 s.
            attractTimer.schedule(attractTask, 1500 + rnd.nextInt(3000));
        }
    }
}
