/* Stand-in for Google Play services ads' AdRequest (plain stand-in, no ad network): the request
 * the app builds for a banner or an interstitial. */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public Builder setRequestAgent(String requestAgent) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
