/*
 * Wraps a MaxAdView and registers itself as its listener, so the view's events come back here. It
 * forwards loads, load failures, clicks, expands and collapses to the bridge helper, with this
 * reference as the source. Display failures are only logged. Displayed and hidden events are
 * ignored.
 */
package com.torverel.ivorysdk.max;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.torverel.ivorysdk.core.BannerReference;
import com.torverel.ivorysdk.core.PlatformHelper;

class MAXBannerReference extends BannerReference implements MaxAdViewAdListener
{
    private final MAXAdModuleBridgeHelper _maxAdModuleBridgeHelper;

    MAXBannerReference(MaxAdView maxAdView, MAXAdModuleBridgeHelper maxAdModuleBridgeHelper) {
        super(maxAdView);
        // Registering in the constructor means events from this view are routed to this reference
        // as soon as it is built.
        maxAdView.setListener(this);
        this._maxAdModuleBridgeHelper = maxAdModuleBridgeHelper;
    }

    @Override
    public void onAdLoaded(final MaxAd ad) {
        this._maxAdModuleBridgeHelper.OnBannerLoaded(this);
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, MaxError error) {
        // Only the error message is passed on; the ad unit id and the rest of the MaxError are
        // dropped.
        this._maxAdModuleBridgeHelper.OnBannerLoadFailed(this, error.getMessage());
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {}

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        PlatformHelper.Instance.LogErrorNative(error.getMessage());
    }

    @Override
    public void onAdHidden(MaxAd ad) {}

    @Override
    public void onAdClicked(MaxAd ad) {
        this._maxAdModuleBridgeHelper.OnBannerModalClicked(this);
    }

    @Override
    public void onAdExpanded(MaxAd ad) {
        // Expand and collapse are reported as a modal being shown and hidden.
        this._maxAdModuleBridgeHelper.OnBannerModalShown(this);
    }

    @Override
    public void onAdCollapsed(MaxAd ad) {
        this._maxAdModuleBridgeHelper.OnBannerModalHidden(this);
    }
}
