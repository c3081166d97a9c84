// Stand-in for the AppLovin MAX SDK (ad service, not rebuilt): only the members the MAX module calls.
package com.applovin.mediation;

public interface MaxRewardedAdListener extends MaxAdListener {
    void onUserRewarded(MaxAd ad, MaxReward reward);
}
