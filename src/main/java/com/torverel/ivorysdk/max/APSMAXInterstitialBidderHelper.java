/*
 * Requests an Amazon Publisher Services interstitial bid, either a video size chosen from the
 * device type or the standard interstitial size, then starts the MAX interstitial load.
 * LoadBidderAd sets the impDepth and SessDuration custom attributes from the shared metrics before
 * sending the request with this object as the callback. The first callback attaches the response
 * or error to the MaxInterstitialAd from the reference as a local extra parameter and calls
 * loadAd. Later callbacks are ignored because _firstRequest stays false. The mediator hooks and
 * the keyword setter are empty.
 */
package com.torverel.ivorysdk.max;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.torverel.ivorysdk.core.AdModuleBidderHelper;
import com.torverel.ivorysdk.core.Ivory_Java;
import com.torverel.ivorysdk.core.PlatformHelper;

class APSMAXInterstitialBidderHelper extends AdModuleBidderHelper implements DTBAdCallback
{
    /**
     * Cleared by the first bid callback, so one helper triggers at most one MAX interstitial load.
     */
    private boolean _firstRequest = true;
    private final MAXInterstitialReference _maxInterstitialReference;
    /**
     * Set only when isVideo is true; otherwise both stay 0 and are never read, because
     * LoadBidderAd then builds a non-video size.
     */
    private int _videoWidth;
    private int _videoHeight;
    private final boolean _isVideo;
    private final String _slotUUID;

    APSMAXInterstitialBidderHelper(MAXInterstitialReference maxInterstitialReference, boolean isVideo, String slotUUID)
    {
        this._maxInterstitialReference = maxInterstitialReference;
        // Video size depends on the device type
        if (isVideo) {
            // Compares the raw device type value with the ordinal of Tablet, so tablets get
            // 768x1024 and every other value gets 320x480.
            if (PlatformHelper.Instance.GetDeviceType() == PlatformHelper.DeviceType.Tablet.ordinal()) {
                this._videoWidth = 768;
                this._videoHeight = 1024;
            } else {
                this._videoWidth = 320;
                this._videoHeight = 480;
            }
        }
        this._isVideo = isVideo;
        this._slotUUID = slotUUID;
    }

    @Override
    public final void LoadBidderAd()
    {
        String impDepthValue, sessDurationValue;
        String impressionDepth = Ivory_Java.Instance.Metrics.GetValueString(Ivory_Java.SystemMetrics.ADS_AD_ImpressionCount);
        if (impressionDepth != null) {
            impDepthValue = impressionDepth;
        } else {
            // Without an impression count, impDepth is still sent, as "0".
            impDepthValue = "0";
        }

        AdRegistration.addCustomAttribute("impDepth", impDepthValue);

        Long sessionLaunchTimestamp = Ivory_Java.Instance.Metrics.GetValueLong(Ivory_Java.SystemMetrics.SESSION_LaunchCTimestamp);
        if (sessionLaunchTimestamp!= null) {
            // The timestamp difference is divided by 1000 with truncation; for example, 64999
            // becomes "64".
            sessDurationValue = Long.toString((PlatformHelper.Instance.GetSystemTimestamp() - sessionLaunchTimestamp) / 1000L);
            AdRegistration.addCustomAttribute("SessDuration", sessDurationValue);
        }

        DTBAdRequest adLoader = new DTBAdRequest();

        DTBAdSize adSize;
        // The flag fixed at construction picks between the video size built from the device
        // dimensions and the interstitial size, which needs only the slot.
        if (this._isVideo)
        {
            adSize = new DTBAdSize.DTBVideo(_videoWidth, _videoHeight, _slotUUID);

        } else {
            adSize = new DTBAdSize.DTBInterstitialAdSize(_slotUUID);
        }

        adLoader.setSizes(adSize);
        adLoader.loadAd(this);
    }

    @Override
    protected void InternalOnMediatorAdLoaded()
    {
    }

    @Override
    protected void InternalOnMediatorAdLoadFailed(String errorMsg) {
    }

    @Override
    protected final String GetDebugKeywordsName() {
        return "AmazonPublisherServices";
    }

    @Override
    protected void InternalSetKeywords(String keywords) {
    }

    @Override
    public final void onFailure(AdError error) {
        // A failed bid still loads the MAX interstitial, with the error attached in place of a
        // response.
        if (_firstRequest) {
            _firstRequest = false;
            _maxInterstitialReference.GetInterstitialAd().setLocalExtraParameter("amazon_ad_error", error);
            _maxInterstitialReference.GetInterstitialAd().loadAd();
        }
    }

    @Override
    public final void onSuccess(DTBAdResponse dtbAdResponse) {
        if (_firstRequest) {
            _firstRequest = false;
            _maxInterstitialReference.GetInterstitialAd().setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
            _maxInterstitialReference.GetInterstitialAd().loadAd();
        }
    }
}
