/*
 * Bridges native code to Firebase Analytics, Crashlytics, Cloud Messaging and Remote Config: its
 * methods take plain strings and JSON text, and asynchronous results go back through the native
 * callbacks at the bottom. The Analytics, Notifications and Profilers initializers each call their
 * UpdateCMPFlags method once and register a listener that calls it again on every SDK consent
 * change. Analytics_Initialize must run before any logging or user-id call, because those use the
 * _firebaseAnalytics field it sets. Tracked events are renamed, and their parameter keys
 * translated, through two static maps before logging.
 */
package com.torverel.ivorysdk.firebase;

import android.app.Application;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.torverel.ivorysdk.core.Ivory_Java;
import com.torverel.ivorysdk.core.JSONHelper;
import com.torverel.ivorysdk.core.PlatformHelper;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FirebaseModuleBridgeHelper {
    //region Fields

    private static final Map<String, String> _IvoryToFirebaseEventMap;
    /**
     * Parameter key renames applied only to mapped events, e.g. "ad_value" becomes "value"; keys
     * not listed pass through unchanged.
     */
    private static final Map<String, String> _IvoryToFirebaseParametersMap;
    static {
        _IvoryToFirebaseEventMap = new HashMap<>();
        _IvoryToFirebaseEventMap.put(Ivory_Java.SystemEvents.ADS_AD_ImpressionTracked, "ad_impression");

        _IvoryToFirebaseParametersMap = new HashMap<>();
        _IvoryToFirebaseParametersMap.put("ad_mediator", "ad_platform");
        _IvoryToFirebaseParametersMap.put("adunit_id", "ad_unit_name");
        _IvoryToFirebaseParametersMap.put("ad_format", "ad_format");
        _IvoryToFirebaseParametersMap.put("ad_value", "value");
        _IvoryToFirebaseParametersMap.put("ad_currency", "currency");
        _IvoryToFirebaseParametersMap.put("ad_source", "ad_source");
    }

    /**
     * Set by Analytics_Initialize; the analytics methods below dereference it, so calling them
     * earlier throws a NullPointerException.
     */
    private FirebaseAnalytics _firebaseAnalytics;

    //endregion

    //region Methods

    private void Analytics_UpdateCMPFlags() {
        // Performance consent drives analytics storage, collection and Crashlytics, while
        // Targeting consent drives the three ad-related consent types and the
        // allow_personalized_ads property. Any status other than ConsentGiven, including an
        // undecided one, counts as denied.
        EnumMap<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> status = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
        status.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, Ivory_Java.Instance.Consents.GetUserConsentStatus(Ivory_Java.ConsentCategory.Performance) == Ivory_Java.ConsentStatus.ConsentGiven ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
        status.put(FirebaseAnalytics.ConsentType.AD_STORAGE, Ivory_Java.Instance.Consents.GetUserConsentStatus(Ivory_Java.ConsentCategory.Targeting) == Ivory_Java.ConsentStatus.ConsentGiven ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
        status.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, Ivory_Java.Instance.Consents.GetUserConsentStatus(Ivory_Java.ConsentCategory.Targeting) == Ivory_Java.ConsentStatus.ConsentGiven ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
        status.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, Ivory_Java.Instance.Consents.GetUserConsentStatus(Ivory_Java.ConsentCategory.Targeting) == Ivory_Java.ConsentStatus.ConsentGiven ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
        _firebaseAnalytics.setConsent(status);
        _firebaseAnalytics.setUserProperty("allow_personalized_ads", Ivory_Java.Instance.Consents.GetUserConsentStatus(Ivory_Java.ConsentCategory.Targeting) == Ivory_Java.ConsentStatus.ConsentGiven ? "true" : "false");
        _firebaseAnalytics.setAnalyticsCollectionEnabled(Ivory_Java.Instance.Consents.GetUserConsentStatus(Ivory_Java.ConsentCategory.Performance) == Ivory_Java.ConsentStatus.ConsentGiven);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(Ivory_Java.Instance.Consents.GetUserConsentStatus(Ivory_Java.ConsentCategory.Performance) == Ivory_Java.ConsentStatus.ConsentGiven);

        // The app instance id arrives asynchronously and is recorded as a consent id; a null
        // result is stored as the text "null" and a failed task as "error", so some value is
        // recorded either way.
        _firebaseAnalytics.getAppInstanceId().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (task.isSuccessful()) {
                    String appInstanceId = task.getResult();
                    if (null == appInstanceId) {
                        appInstanceId = "null";
                    }
                    Ivory_Java.Instance.Consents.SetConsentId("firebase_app_instance_id", appInstanceId);
                } else {
                    Ivory_Java.Instance.Consents.SetConsentId("firebase_app_instance_id", "error");
                }
            }
        });
    }

    private void Analytics_Disable() {
    }

    /**
     * Turns analytics and Crashlytics on early unless Performance consent is explicitly
     * ConsentNotGiven, so an undecided status counts as allowed here, unlike in
     * Analytics_UpdateCMPFlags. With isLowConfig true nothing changes, and the result is true in
     * every case.
     */
    private boolean Analytics_LoadConfig(boolean isLowConfig) {
        if(!isLowConfig) {
            if (Ivory_Java.Instance.Consents.GetUserConsentStatus(Ivory_Java.ConsentCategory.Performance) != Ivory_Java.ConsentStatus.ConsentNotGiven) {
                FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(PlatformHelper.Instance.GetApplication());
                EnumMap<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> status = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
                status.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
                analytics.setConsent(status);
                analytics.setAnalyticsCollectionEnabled(true);
                FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
            }
        }
        return true;
    }

    private boolean Analytics_Initialize() {
        _firebaseAnalytics = FirebaseAnalytics.getInstance(PlatformHelper.Instance.GetApplication());

        // Consent read before the Consents module is ready may not reflect the user's choice, so
        // only a warning is logged; the listener below reapplies the flags when consent changes.
        if (!Ivory_Java.Instance.Consents.IsReady()) {
            Ivory_Java.Instance.Debug.AddWarning("Firebase Analytics_Initialize is called but Consents modules is not initialized.", false);
        }
        Analytics_UpdateCMPFlags();
        Ivory_Java.Instance.Events.SystemAddRemovableListener(Ivory_Java.SystemEvents.CONSENTS_SdkConsentChanged, (sender, args) -> {
            Analytics_UpdateCMPFlags();
            return false;
        });
        return true;
    }

    private void SetUserId(String id) {
        _firebaseAnalytics.setUserId(id);
        Ivory_Java.Instance.Consents.SetConsentId("firebase_user_id", id);
    }

    private void SetUserProperty(String key, String value) {
        _firebaseAnalytics.setUserProperty(key, value);
    }

    private void LogEvent(String eventName) {
        _firebaseAnalytics.logEvent(eventName, null);
    }

    private void LogEvent(String eventName, String parameters) {
        try {
            // Names longer than 40 characters, the Firebase event-name limit, are cut to their
            // first 40; a JSON parse failure drops the event after printing the stack trace.
            if (eventName.length() > 40) {
                _firebaseAnalytics.logEvent(eventName.substring(0, 40), JSONHelper.JsonStringToBundle(parameters, true));
            } else {
                _firebaseAnalytics.logEvent(eventName, JSONHelper.JsonStringToBundle(parameters, true));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    private void LogTrackedEvent(String iEvent, String parameters) {
        String fEvent;
        Bundle bundle = null;
        try {
            // For ADS_AD_ImpressionTracked with {"ad_mediator":"m","level":3}, the logged event is
            // ad_impression with {"ad_platform":"m","level":3}.
            if (_IvoryToFirebaseEventMap.containsKey(iEvent)) {
                fEvent = _IvoryToFirebaseEventMap.get(iEvent);
                JSONObject trackingParameters = JSONHelper.JsonStringToJson(parameters, true);
                JSONObject fTrackingParameters = new JSONObject();
                Iterator<String> parameterKeyIterator = trackingParameters.keys();
                while (parameterKeyIterator.hasNext()) {
                    String key = parameterKeyIterator.next();
                    if (_IvoryToFirebaseParametersMap.containsKey(key)) {
                        fTrackingParameters.put(_IvoryToFirebaseParametersMap.get(key), trackingParameters.get(key));
                    } else {
                        fTrackingParameters.put(key, trackingParameters.get(key));
                    }
                }
                bundle = JSONHelper.JsonToBundle(fTrackingParameters, true);
            } else {
                fEvent = iEvent;
                bundle = JSONHelper.JsonStringToBundle(parameters, true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Unparsable parameters drop the event entirely.
            return;
        }
        // Replace dashes with underscores in the event name
        fEvent = fEvent.replace('-', '_');
        // Unlike LogEvent, names are not cut to 40 characters here; an unmapped "level-up", for
        // example, is logged as level_up.
        _firebaseAnalytics.logEvent(fEvent, bundle);
    }

    private void AnalyticsRenderDebug() {
        Ivory_Java.Instance.Debug.ImGuiText("Crashlytics");
        // Test Crash throws from inside the render call on purpose, producing a real Crashlytics
        // crash report.
        if (Ivory_Java.Instance.Debug.ImGuiButton("Test Crash"))
            throw new RuntimeException("Test Crash"); // Force a crash

        if (Ivory_Java.Instance.Debug.ImGuiButton("Test Custom Keys")) {
            // Fixed sample values for each supported type, so their arrival can be checked in the
            // Crashlytics console.
            CustomKeysAndValues keysAndValues = new CustomKeysAndValues.Builder()
                    .putString("string key", "string value")
                    .putString("string key 2", "string  value 2")
                    .putBoolean("boolean key", true)
                    .putBoolean("boolean key 2", false)
                    .putFloat("float key", 1.01f)
                    .putFloat("float key 2", 2.02f)
                    .build();
            FirebaseCrashlytics.getInstance().setCustomKeys(keysAndValues);
        }

        if (Ivory_Java.Instance.Debug.ImGuiButton("Test Custom Log Message"))
            FirebaseCrashlytics.getInstance().log("Horton Custom Log Message");

        if (Ivory_Java.Instance.Debug.ImGuiButton("Report non-fatal exception"))
            FirebaseCrashlytics.getInstance().recordException(new Exception("non-fatal exception"));
    }

    // endregion

    // region Notifications

    private void Notifications_UpdateCMPFlags() {
        // Messaging auto-init follows Functional consent alone; any status other than ConsentGiven
        // disables it.
        FirebaseMessaging.getInstance().setAutoInitEnabled(Ivory_Java.Instance.Consents.GetUserConsentStatus(Ivory_Java.ConsentCategory.Functional) == Ivory_Java.ConsentStatus.ConsentGiven);
    }

    private void Notifications_Disable() {
    }

    private boolean Notifications_Initialize() {
        if (!Ivory_Java.Instance.Consents.IsReady()) {
            Ivory_Java.Instance.Debug.AddWarning("Firebase Notifications_Initialize is called but Consents modules is not initialized.", false);
        }

        Notifications_UpdateCMPFlags();
        Ivory_Java.Instance.Events.SystemAddRemovableListener(Ivory_Java.SystemEvents.CONSENTS_SdkConsentChanged, (sender, args) -> {
            Notifications_UpdateCMPFlags();
            return false;
        });
        return true;
    }

    /**
     * Requests the current FCM token and reports to native code a JSON object with
     * "name":"Firebase" plus either fcm_token and fcm_token_changed, or an errors array.
     */
    public void Notifications_GetToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", "Firebase");
                    if (!task.isSuccessful()) {
                        JSONArray errors = new JSONArray();
                        if (task.getException() != null) {
                            errors.put("Getting FCM registration token failed\n" + task.getException().getMessage());
                        } else {
                            errors.put("Getting FCM registration token failed with null exception.");
                        }
                        jsonObject.put("errors", errors);
                        OnSettingsChangedFailed(jsonObject.toString());
                    } else {
                        String token = task.getResult();
                        jsonObject.put("fcm_token", token);
                        // The changed flag compares against the stored token before
                        // SetNotificationsToken overwrites it; swapping these two lines would
                        // always report false.
                        jsonObject.put("fcm_token_changed", !token.equals(Ivory_Java.Instance.UserProfile.GetNotificationsToken()));
                        Ivory_Java.Instance.UserProfile.SetNotificationsToken(token);
                        OnSettingsChanged(jsonObject.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void Notifications_SetTag(String key) {
        // Subscribes the device to the messaging topic named by key.
        FirebaseMessaging.getInstance().subscribeToTopic(key);
    }

    // endregion

    // region Profilers

    private void Profilers_UpdateCMPFlags() {
    }

    private void Profilers_Disable() {
    }

    private boolean Profilers_Initialize() {
        // Profilers consent handling is empty, so this only registers the listener and returns
        // true.
        Profilers_UpdateCMPFlags();
        Ivory_Java.Instance.Events.SystemAddRemovableListener(Ivory_Java.SystemEvents.CONSENTS_SdkConsentChanged, (sender, args) -> {
            Profilers_UpdateCMPFlags();
            return false;
        });
        return true;
    }

    private void StartTrace(String key) {
        // The tracing methods only log a warning, and GetTraceAttribute also returns null.
        PlatformHelper.Instance.LogWarningNative("Firebase performance has been removed in 4.10.3");
    }

    private void StopTrace(String key) {
        PlatformHelper.Instance.LogWarningNative("Firebase performance has been removed in 4.10.3");
    }

    private void IncrementTraceMetric(String key, String metricName, long value) {
        PlatformHelper.Instance.LogWarningNative("Firebase performance has been removed in 4.10.3");
    }

    private void SetTraceAttribute(String key, String attrName, String attrValue) {
        PlatformHelper.Instance.LogWarningNative("Firebase performance has been removed in 4.10.3");
    }

    private String GetTraceAttribute(String key, String attrName) {
        PlatformHelper.Instance.LogWarningNative("Firebase performance has been removed in 4.10.3");
        return null;
    }

    // endregion

    // region RemoteConfigs

    private boolean RemoteConfigs_Initialize(String remoteConfigsResId) {
        Application application = PlatformHelper.Instance.GetApplication();
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // With the debug flag on, a zero minimum fetch interval sends every fetch to the server
        // instead of reusing cached values. The flag is read only here, so toggling it in
        // RemoteConfigs_RenderDebug takes effect at the next initialization.
        boolean disableCache = Ivory_Java.Instance.UserProfile.IsDebugFlagActive("firebase_rc_debug_disable_cache", false);
        if (disableCache) {
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(0)
                    .build();
            remoteConfig.setConfigSettingsAsync(configSettings);
        }

        Resources resources = application.getResources();
        // Resolves an XML resource by its name; getIdentifier returns 0 when no such resource
        // exists, and the defaults are then skipped.
        int defaultsResId = resources.getIdentifier(remoteConfigsResId, "xml", application.getPackageName());
        if (defaultsResId > 0) {
            remoteConfig.setDefaultsAsync(defaultsResId);
        }
        return true;
    }

    private void RemoteConfigs_Disable() {
    }

    private boolean GetBooleanValue(String key, boolean defaultValue) {
        FirebaseRemoteConfigValue remoteConfigValue = FirebaseRemoteConfig.getInstance().getValue(key);
        // VALUE_SOURCE_STATIC means the key has neither a fetched nor a default value, so the
        // caller's default wins; an unconvertible value such as "abc" read as a boolean also falls
        // back.
        if(remoteConfigValue.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_STATIC)
            return defaultValue;

        try {
            return remoteConfigValue.asBoolean();
        } catch (IllegalArgumentException ex) {
            return defaultValue;
        }
    }

    private long GetLongValue(String key, long defaultValue) {
        FirebaseRemoteConfigValue remoteConfigValue = FirebaseRemoteConfig.getInstance().getValue(key);
        // Same fallback rule as GetBooleanValue: "12.5" read as a long fails conversion and
        // returns defaultValue.
        if(remoteConfigValue.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_STATIC)
            return defaultValue;

        try {
            return remoteConfigValue.asLong();
        } catch (IllegalArgumentException ex) {
            return defaultValue;
        }
    }

    private double GetDoubleValue(String key, double defaultValue) {
        FirebaseRemoteConfigValue remoteConfigValue = FirebaseRemoteConfig.getInstance().getValue(key);
        if(remoteConfigValue.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_STATIC)
            return defaultValue;

        try {
            return remoteConfigValue.asDouble();
        } catch (IllegalArgumentException ex) {
            return defaultValue;
        }
    }

    private String GetStringValue(String key) {
        // Takes no fallback argument, so a missing key yields the library's static string value.
        return FirebaseRemoteConfig.getInstance().getString(key);
    }

    private void DownloadAndCacheRemoteConfig() {
        // fetch only stores the downloaded values; they take effect after ApplyCachedRemoteConfig
        // activates them.
        FirebaseRemoteConfig.getInstance().fetch().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                OnRemoteConfigDownloaded();
            } else {
                OnRemoteConfigDownloadFailed();
            }
        });
    }

    private void ApplyCachedRemoteConfig() {
        FirebaseRemoteConfig.getInstance().activate().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // activate's result is true only when newly fetched values replaced the active
                // ones.
                OnRemoteConfigApplied(task.getResult());
            } else {
                OnRemoteConfigApplyFailed();
            }
        });
    }

    private void DownloadAndApplyRemoteConfig() {
        // On success both callbacks fire in order, downloaded then applied; on failure both
        // failure callbacks fire, because the combined task does not say which step failed.
        FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                OnRemoteConfigDownloaded();
                OnRemoteConfigApplied(task.getResult());
            } else {
                OnRemoteConfigDownloadFailed();
                OnRemoteConfigApplyFailed();
            }
        });
    }

    private void RemoteConfigs_RenderDebug() {
        if (Ivory_Java.Instance.Debug.ImGuiButton("Force fetch and activate")) {
            long cacheExpiration = 0;
            // A cache expiration of 0 forces a server fetch whatever the minimum interval;
            // activation only follows a successful fetch, and a failure reports nothing.
            FirebaseRemoteConfig.getInstance().fetch(cacheExpiration)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            ApplyCachedRemoteConfig();
                        }
                    });
        }
        if (Ivory_Java.Instance.Debug.ImGuiCollapsingHeader("Key-Value Pairs")) {
            Map<String, FirebaseRemoteConfigValue> key_value_pairs = FirebaseRemoteConfig.getInstance().getAll();
            for (Map.Entry<String, FirebaseRemoteConfigValue> entry : key_value_pairs.entrySet()) {
                Ivory_Java.Instance.Debug.ImGuiText("Key:" + entry.getKey());
                Ivory_Java.Instance.Debug.ImGuiText("Value:" + entry.getValue().asString());
            }
        }

        boolean disableCache = Ivory_Java.Instance.UserProfile.IsDebugFlagActive("firebase_rc_debug_disable_cache", false);
        // A checkbox result that differs from the stored flag is taken as a toggle, so the flag is
        // flipped and persisted.
        if (Ivory_Java.Instance.Debug.ImGuiCheckbox("Do not cache", disableCache) != disableCache) {
            Ivory_Java.Instance.UserProfile.SetDebugFlagActive("firebase_rc_debug_disable_cache", !disableCache);
        }
    }

    // endregion

    // region Callbacks

    private native void OnSettingsChanged(String contents);

    /**
     * The Task listeners above are added without an executor, so these native callbacks are
     * invoked on the main thread.
     */
    private native void OnSettingsChangedFailed(String contents);

    private native void OnRemoteConfigApplied(boolean applied);

    private native void OnRemoteConfigApplyFailed();

    private native void OnRemoteConfigDownloaded();

    private native void OnRemoteConfigDownloadFailed();

    // endregion

}
