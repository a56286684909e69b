/*
 * Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which no registry here
 * serves: an ad request, which the stand-in AdView and InterstitialAd never send.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() { }

    public static final class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
