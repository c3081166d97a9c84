/*
 * Owns a MaxInterstitialAd, listens to its events and forwards each event to the bridge helper as
 * this reference. A load failure is reported first, then a reload is scheduled on the main thread
 * after a growing delay. A successful load resets the delay. After hiding or a failed display, the
 * will-hide and hidden events are reported and a new load is requested at once. The bid helper
 * gets the ad through GetInterstitialAd to attach bid data before loading.
 */
package com.torverel.ivorysdk.max;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.torverel.ivorysdk.core.PlatformHelper;

import java.util.concurrent.TimeUnit;

class MAXInterstitialReference implements MaxAdListener
{
    private final MaxInterstitialAd _interstitialAd;
    /**
     * Counts consecutive load failures and sets the next retry delay; it is cleared on each
     * successful load.
     */
    private int retryAttempt = 0;

    private final MAXAdModuleBridgeHelper _maxAdModuleBridgeHelper;

    MAXInterstitialReference(MaxInterstitialAd interstitialAd,MAXAdModuleBridgeHelper maxAdModuleBridgeHelper) {
        this._maxAdModuleBridgeHelper = maxAdModuleBridgeHelper;
        this._interstitialAd = interstitialAd;
        interstitialAd.setListener(this);    
    }
    
    public MaxInterstitialAd GetInterstitialAd() {
        return this._interstitialAd;
    }

    @Override
    public void onAdLoaded(MaxAd maxAd) {
        retryAttempt = 0;
        this._maxAdModuleBridgeHelper.OnInterstitialLoaded(this);
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, MaxError error) {
        this._maxAdModuleBridgeHelper.OnInterstitialLoadFailed(this, error.getMessage());
        // Retry with exponentially higher delays, up to a maximum delay of 64 seconds.
        retryAttempt++;
        // Attempts 1 to 6 wait 2, 4, 8, 16, 32 and 64 seconds; the cap on the exponent keeps
        // attempt 7 and later at 64 seconds.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));
        // The delayed reload is posted to the main looper, so it runs on the main thread whichever
        // thread delivered the failure.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
           @Override
           public void run() {
               _maxAdModuleBridgeHelper.ReloadInterstitial(MAXInterstitialReference.this);
           }
       }, delayMillis );
    }

    @Override
    public void onAdDisplayed(MaxAd maxAd) {
        // Both show events are sent together, will-show first.
        this._maxAdModuleBridgeHelper.OnInterstitialWillShow(this);
        this._maxAdModuleBridgeHelper.OnInterstitialShown(this);
    }

    @Override
    public void onAdDisplayFailed(MaxAd maxAd, MaxError error) {
        PlatformHelper.Instance.LogErrorNative(error.getMessage());
        // A failed display is reported as a hide, then a reload starts at once so another ad is
        // ready.
        this._maxAdModuleBridgeHelper.OnInterstitialWillHide(this);
        this._maxAdModuleBridgeHelper.OnInterstitialHidden(this);
        this._maxAdModuleBridgeHelper.ReloadInterstitial(this);
    }

    @Override
    public void onAdHidden(MaxAd maxAd) {
        this._maxAdModuleBridgeHelper.OnInterstitialWillHide(this);
        this._maxAdModuleBridgeHelper.OnInterstitialHidden(this);
        this._maxAdModuleBridgeHelper.ReloadInterstitial(this);
    }

    @Override
    public void onAdClicked(MaxAd maxAd) {
        this._maxAdModuleBridgeHelper.OnInterstitialClicked(this);
    }
}
