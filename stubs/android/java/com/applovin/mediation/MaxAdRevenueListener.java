// Stand-in for the AppLovin MAX SDK (ad service, not rebuilt): only the members the MAX module calls.
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
