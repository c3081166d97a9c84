// Stand-in for the AppLovin SDK (ad service, not rebuilt): only the members the MAX module calls.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.WeakHashMap;

/** One SDK per application. Initializing reports the SDK initialized to its listener on the main thread. */
public class AppLovinSdk {
    private static final WeakHashMap<Context, AppLovinSdk> instances = new WeakHashMap<>();

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private AppLovinSdkConfiguration configuration = null;
    public AppLovinSdkInitializationConfiguration initializationConfiguration;
    public String mediationProvider;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        Context application = context.getApplicationContext();
        AppLovinSdk sdk = instances.get(application);
        if (sdk == null) {
            sdk = new AppLovinSdk();
            instances.put(application, sdk);
        }
        return sdk;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public AppLovinSdkConfiguration getConfiguration() {
        return configuration;
    }

    public void setMediationProvider(String mediationProvider) {
        this.mediationProvider = mediationProvider;
    }

    public void initialize(AppLovinSdkInitializationConfiguration initializationConfiguration, SdkInitializationListener listener) {
        this.initializationConfiguration = initializationConfiguration;
        new Handler(Looper.getMainLooper()).post(() -> {
            configuration = new AppLovinSdkConfiguration();
            listener.onSdkInitialized(configuration);
        });
    }

    /** The mediation debugger is the SDK's own screen: none here. */
    public void showMediationDebugger() {
    }
}
