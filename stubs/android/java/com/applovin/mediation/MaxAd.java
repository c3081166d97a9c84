// Stand-in for the AppLovin MAX SDK (ad service, not rebuilt): only the members the MAX module calls.
package com.applovin.mediation;

public interface MaxAd {
    String getAdUnitId();

    MaxAdFormat getFormat();

    String getNetworkName();

    String getNetworkPlacement();

    String getPlacement();

    double getRevenue();
}
