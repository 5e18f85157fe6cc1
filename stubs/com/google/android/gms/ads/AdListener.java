// Stand-in for Google Mobile Ads, an ad service that is not rebuilt here: the ad events, empty by default.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClicked() {}
    public void onAdClosed() {}
    public void onAdFailedToLoad(LoadAdError adError) {}
    public void onAdLoaded() {}
    public void onAdOpened() {}
}
