// Stand-in for the ads SDK's InterstitialAd (an ad service, not rebuilt): a load makes it ready at
// once; showing a ready ad closes it at once, and it must be loaded again.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            // Runs inside show(), not when the user dismisses the ad.
            if (adListener != null) adListener.onAdClosed();
        }
    }
}
