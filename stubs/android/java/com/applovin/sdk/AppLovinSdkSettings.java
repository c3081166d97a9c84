// Stand-in for the AppLovin SDK (ad service, not rebuilt): only the members the MAX module calls.
package com.applovin.sdk;

import java.util.HashMap;
import java.util.Map;

/** Keeps what it is given. */
public class AppLovinSdkSettings {
    public boolean verboseLogging;
    public boolean muted;
    public boolean creativeDebuggerEnabled;
    public final Map<String, String> extraParameters = new HashMap<>();

    public void setVerboseLogging(boolean verboseLogging) { this.verboseLogging = verboseLogging; }
    public void setMuted(boolean muted) { this.muted = muted; }
    public void setCreativeDebuggerEnabled(boolean enabled) { this.creativeDebuggerEnabled = enabled; }
    public void setExtraParameter(String key, String value) { extraParameters.put(key, value); }
}
