/*
 * Owns a MaxRewardedAd, listens to its events and forwards each one to the bridge helper as this
 * reference. Showing sends will-show then shown, and hiding or a failed display sends will-hide
 * then hidden. A reward is packed into a JSON string with its label and amount. Unlike the
 * interstitial reference, it schedules no retry after a failed load and requests no reload after
 * hiding.
 */
package com.torverel.ivorysdk.max;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.torverel.ivorysdk.core.PlatformHelper;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

class MAXRewardedAdReference implements MaxRewardedAdListener
{
    private final MaxRewardedAd _rewardedAd;

    private final MAXAdModuleBridgeHelper _maxAdModuleBridgeHelper;

    MAXRewardedAdReference(MaxRewardedAd rewardedAd,MAXAdModuleBridgeHelper maxAdModuleBridgeHelper) {
        this._maxAdModuleBridgeHelper = maxAdModuleBridgeHelper;
        this._rewardedAd = rewardedAd;
        rewardedAd.setListener(this);
    }

    public MaxRewardedAd GetRewardedAd() {
        return this._rewardedAd;
    }

    @Override
    public void onAdLoaded(MaxAd maxAd) {
        this._maxAdModuleBridgeHelper.OnRewardedVideoLoaded(this);
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, MaxError error) {
        // Only the message is reported, and no new load is started here.
        this._maxAdModuleBridgeHelper.OnRewardedVideoLoadFailed(this, error.getMessage());
    }

    @Override
    public void onAdDisplayed(MaxAd maxAd) {
        this._maxAdModuleBridgeHelper.OnRewardedVideoWillShow(this);
        this._maxAdModuleBridgeHelper.OnRewardedVideoShown(this);
    }

    @Override
    public void onAdDisplayFailed(MaxAd maxAd, MaxError error) {
        PlatformHelper.Instance.LogErrorNative(error.getMessage());
        // A failed display is logged and then reported as a hide, so the caller sees the same end
        // of display as when the ad is closed.
        this._maxAdModuleBridgeHelper.OnRewardedVideoWillHide(this);
        this._maxAdModuleBridgeHelper.OnRewardedVideoHidden(this);
    }

    @Override
    public void onAdHidden(MaxAd maxAd) {
        this._maxAdModuleBridgeHelper.OnRewardedVideoWillHide(this);
        this._maxAdModuleBridgeHelper.OnRewardedVideoHidden(this);
    }

    @Override
    public void onAdClicked(MaxAd maxAd) {
        this._maxAdModuleBridgeHelper.OnRewardedVideoClicked(this);
    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        // If a put throws, the error and stack trace are logged and the object, possibly missing
        // fields, is still sent, so the reward callback always fires.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("currency_type", reward.getLabel());
            // Produces a string such as {"currency_type":"coins","amount":5} for a reward labelled
            // coins with amount 5.
            jsonObject.put("amount", reward.getAmount());
        } catch (JSONException e) {
            PlatformHelper.Instance.LogErrorNative(e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
        }
        this._maxAdModuleBridgeHelper.OnRewardedVideoRewarded(this, jsonObject.toString());
    }
}
