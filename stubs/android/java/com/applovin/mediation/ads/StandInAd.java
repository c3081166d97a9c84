// Stand-in for the AppLovin MAX SDK (ad service, not rebuilt): only the members the MAX module calls.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;

/**
 * What the three ad types share: an ad that loads from no network. Asked to load, it reports a
 * load on the main thread; asked to show a loaded ad, a display and a paid revenue event.
 */
class StandInAd implements MaxAd {
    private final String adUnitId;
    private final MaxAdFormat format;
    MaxAdListener listener;
    MaxAdRevenueListener revenueListener;
    private boolean loaded = false;

    StandInAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = true;
            if (listener != null) listener.onAdLoaded(this);
        });
    }

    boolean isLoaded() {
        return loaded;
    }

    void show() {
        if (!loaded) return;
        loaded = false;
        if (listener != null) listener.onAdDisplayed(this);
        payRevenue();
    }

    void payRevenue() {
        if (revenueListener != null) revenueListener.onAdRevenuePaid(this);
    }

    void destroy() {
        loaded = false;
        listener = null;
        revenueListener = null;
    }

    @Override public String getAdUnitId() { return adUnitId; }
    @Override public MaxAdFormat getFormat() { return format; }
    @Override public String getNetworkName() { return "AppLovin"; }
    @Override public String getNetworkPlacement() { return null; }
    @Override public String getPlacement() { return null; }
    // Nothing is earned from an ad that no network served.
    @Override public double getRevenue() { return 0; }
}
