package com.torverel.ivorysdk.core;

/**
 * Base of an ad module's bidder: requests a bid before the mediator loads its ad.
 */
public abstract class AdModuleBidderHelper
{
    public abstract void LoadBidderAd();

    protected abstract void InternalOnMediatorAdLoaded();
    protected abstract void InternalOnMediatorAdLoadFailed(String errMsg);
    protected abstract String GetDebugKeywordsName();
    protected abstract void InternalSetKeywords(String keywords);
}
