/*
 * Base activity that keeps an interstitial ad loading and shows it on request. showAd() records
 * the request. If an ad is loaded, it is shown at once and a screen view goes to analytics;
 * otherwise loading starts and onAdLoaded shows the ad when it arrives. Closing the ad or a failed
 * load starts a fresh load, so after one loadAd() an ad stays in preparation.
 */
package in.co.melranix.giftcoin;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class InterstitialActivity extends Activity {

    private InterstitialAd interstitialAd;
    /**
     * Keeps a pending show request until an ad has loaded; reset once the ad is shown.
     */
    private boolean readyToShow = false;

    protected void loadAd() {
        // Skipped while a load is in progress so loads aren't doubled; otherwise the ad object is
        // replaced with a new one and loaded.
        if (interstitialAd == null || !interstitialAd.isLoading()) {
            interstitialAd = newInterstitialAd();
            loadInterstitial();
        }
    }

    public void showAd() {
        readyToShow = true;
        showInterstitial();
    }

    private void showInterstitial() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            if (readyToShow) {
                interstitialAd.show();
                readyToShow = false;

                Tracker tracker = Giftcoin.getTracker();
                tracker.setScreenName("in.co.melranix.giftcoin.InterstitialAd");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        } else {
            loadAd();
        }
    }

    private InterstitialAd newInterstitialAd() {
        InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (readyToShow) {
                    showInterstitial();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Retries at once after every failure, with no delay and no limit.
                loadAd();
            }

            @Override
            public void onAdClosed() {
                loadAd();
            }
        });
        return interstitialAd;
    }

    private void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .setRequestAgent("android_studio:ad_template").build();
        interstitialAd.loadAd(adRequest);
    }
}
