/*
 * Forwards GiftManager events to one GiftManagerListener and buffers them while none is set. Each
 * event method calls the listener if one is present, or else raises a flag. setGiftManagerListener
 * replays the flagged events in a fixed order (reconnect, ready, showAd, startAlert, balance) and
 * clears their flags. Repeats of an event before a listener arrives collapse into one replay, and
 * only the last balance is kept.
 */
package in.co.melranix.giftcoin;

import android.widget.TextView;

public class GiftManagerEventer {

    private GiftManagerListener giftManagerListener;
    private boolean scheduleReconnect = false;
    private boolean scheduleReady = false;
    private boolean scheduleShowAd = false;
    private boolean scheduleStartAlert = false;
    private boolean scheduleBalance = false;
    /**
     * Last balance received; refreshBalance() sends it again, so a newly attached listener can
     * show it.
     */
    private int amount = 0;

    public interface GiftManagerListener {
        void ready();
        void reconnect();
        void showAd();
        void startAlert();
        void setBalance(int amount);
        void takenBonus(TextView giftText);
    }

    protected void setBalance(int amount) {
        this.amount = amount;
        refreshBalance();
    }

    protected void refreshBalance() {
        if (giftManagerListener != null) {
            giftManagerListener.setBalance(amount);
        } else {
            scheduleBalance = true;
        }
    }

    protected void ready() {
        if (giftManagerListener != null) {
            giftManagerListener.ready();
        } else {
            scheduleReady = true;
        }
    }

    protected void showAd() {
        if (giftManagerListener != null) {
            giftManagerListener.showAd();
        } else {
            scheduleShowAd = true;
        }
    }

    protected void reconnect() {
        if (giftManagerListener != null) {
            giftManagerListener.reconnect();
        } else {
            scheduleReconnect = true;
        }
    }

    protected void startAlert() {
        if (giftManagerListener != null) {
            giftManagerListener.startAlert();
        } else {
            scheduleStartAlert = true;
        }
    }

    /**
     * Unlike the other events, this one is dropped, not buffered, when no listener is set.
     */
    protected void takenBonus(TextView giftText) {
        if (giftManagerListener != null) {
            giftManagerListener.takenBonus(giftText);
        }
    }

    /**
     * Replacing a listener doesn't replay events already delivered to the old one.
     */
    public void setGiftManagerListener(GiftManagerListener listener) {
        giftManagerListener = listener;
        if (scheduleReconnect) {
            giftManagerListener.reconnect();
            scheduleReconnect = false;
        }
        if (scheduleReady) {
            giftManagerListener.ready();
            scheduleReady = false;
        }
        if (scheduleShowAd) {
            giftManagerListener.showAd();
            scheduleShowAd = false;
        }
        if (scheduleStartAlert) {
            giftManagerListener.startAlert();
            scheduleStartAlert = false;
        }
        if (scheduleBalance) {
            giftManagerListener.setBalance(amount);
            scheduleBalance = false;
        }
    }
}
