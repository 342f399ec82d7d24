// Stand-in for Google's AdListener: no-op callbacks.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() { }
    public void onAdFailedToLoad(int errorCode) { }
    public void onAdFailedToLoad(LoadAdError error) { }
    public void onAdOpened() { }
    public void onAdClicked() { }
    public void onAdLeftApplication() { }
    public void onAdClosed() { }
}
