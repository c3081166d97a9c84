// Stand-in for the AppLovin SDK (ad service, not rebuilt): only the members the MAX module calls.
package com.applovin.sdk;

import java.util.Locale;

public class AppLovinSdkConfiguration {
    /** The device's country, as no server tells another. */
    public String getCountryCode() {
        return Locale.getDefault().getCountry();
    }
}
