// Stand-in for the AppLovin MAX SDK (ad service, not rebuilt): only the members the MAX module calls.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;

import java.util.HashMap;
import java.util.Map;

public class MaxInterstitialAd {
    final StandInAd ad;
    public final Map<String, Object> localExtraParameters = new HashMap<>();

    /**
     * The activity is ignored in this stub, while MAX keeps the activity it is given in order to
     * show the ad.
     */
    public MaxInterstitialAd(String adUnitId, Activity activity) {
        ad = new StandInAd(adUnitId, MaxAdFormat.INTERSTITIAL);
    }

    public void setListener(MaxAdListener listener) { ad.listener = listener; }
    public void setRevenueListener(MaxAdRevenueListener listener) { ad.revenueListener = listener; }
    public void setLocalExtraParameter(String key, Object value) { localExtraParameters.put(key, value); }
    public void loadAd() { ad.load(); }
    public boolean isReady() { return ad.isLoaded(); }
    public void showAd() { ad.show(); }
    public void destroy() { ad.destroy(); }
}
