/*
 * Requests an Amazon Publisher Services banner bid for a fixed width, height and slot, then passes
 * the result to the MAX banner view and starts its load. LoadBidderAd first sets the impDepth and
 * SessDuration custom attributes from the shared metrics, then sends the request with this object
 * as the callback. The first onSuccess or onFailure after construction stores the response or
 * error on the MaxAdView as a local extra parameter and calls loadAd. That clears _firstRequest,
 * and nothing here sets it back, so later callbacks are ignored. The mediator hooks and the
 * keyword setter do nothing.
 */
package com.torverel.ivorysdk.max;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.ads.MaxAdView;
import com.torverel.ivorysdk.core.AdModuleBidderHelper;
import com.torverel.ivorysdk.core.Ivory_Java;
import com.torverel.ivorysdk.core.PlatformHelper;

class APSMAXBannerBidderHelper extends AdModuleBidderHelper implements DTBAdCallback
{
    private final MAXBannerReference _maxBannerReference;
    private final int _width;
    private final int _height;
    private final String _slotUUID;
    /**
     * Set in the constructor and cleared by whichever callback fires first, so the MAX banner load
     * starts at most once per helper.
     */
    private boolean _firstRequest;

    APSMAXBannerBidderHelper(MAXBannerReference maxBannerReference, int width, int height, String slotUUID)
    {
        this._maxBannerReference = maxBannerReference;
        this._width = width;
        this._height = height;
        this._slotUUID = slotUUID;
        _firstRequest = true;
    }

    @Override
    public final void LoadBidderAd()
    {
        String impDepthValue, sessDurationValue;
        // A missing impression count is sent as "0", so impDepth is set on every request.
        String impressionDepth = Ivory_Java.Instance.Metrics.GetValueString(Ivory_Java.SystemMetrics.ADS_AD_ImpressionCount);
        if (impressionDepth != null) {
            impDepthValue = impressionDepth;
        } else {
            impDepthValue = "0";
        }

        AdRegistration.addCustomAttribute("impDepth", impDepthValue);

        Long sessionLaunchTimestamp = Ivory_Java.Instance.Metrics.GetValueLong(Ivory_Java.SystemMetrics.SESSION_LaunchCTimestamp);
        // With no launch timestamp in the metrics, this call adds no SessDuration attribute.
        if (sessionLaunchTimestamp!= null) {
            // Integer division truncates, so a difference of 125500 becomes "125".
            sessDurationValue = Long.toString((PlatformHelper.Instance.GetSystemTimestamp() - sessionLaunchTimestamp) / 1000L);
            AdRegistration.addCustomAttribute("SessDuration", sessDurationValue);
        }

        DTBAdRequest adLoader = new DTBAdRequest();
        adLoader.setSizes(new DTBAdSize(this._width, this._height, this._slotUUID));
        adLoader.loadAd(this);
    }

    @Override
    protected final void InternalOnMediatorAdLoaded() {
    }

    @Override
    protected final void InternalOnMediatorAdLoadFailed(String errMsg) {
    }

    @Override
    protected final String GetDebugKeywordsName() {
        return "AmazonPublisherServices";
    }

    @Override
    protected void InternalSetKeywords(String keywords) {
    }

    @Override
    public void onFailure(AdError error) {
        // An error still starts the MAX load, with the error attached in place of a bid, so the
        // banner loads whether or not the bid succeeds.
        if (_firstRequest) {
            _firstRequest = false;
           ((MaxAdView) this._maxBannerReference.GetBannerView()).setLocalExtraParameter("amazon_ad_error", error);
           ((MaxAdView)this._maxBannerReference.GetBannerView()).loadAd();
        }
    }

    @Override
    public void onSuccess(DTBAdResponse dtbAdResponse) {
        if (_firstRequest) {
            _firstRequest = false;
            ((MaxAdView)this._maxBannerReference.GetBannerView()).setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
            ((MaxAdView)this._maxBannerReference.GetBannerView()).loadAd();
        }
    }
}
