// Stand-in for the SDK's native core (libivorysdk_core), the maker's native engine, which is not
// rebuilt. Robolectric shadows, wired in src/test/resources/robolectric.properties, serve the
// native methods of the Java side with the plainest behaviour: an event bus, values kept in
// memory, localization keys handed back, and each native callback reported as the system event
// that Ivory_Java.SystemEvents names for it. Natives not served here return their defaults.
package com.torverel.stubs.nativecore;

import android.app.Application;
import android.util.Log;

import com.torverel.ivorysdk.core.Ivory_Java;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NativeCore {
    private NativeCore() {}

    /** Natives that only act in the native core, as "Name(arguments)", in call order. */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /** Stored value types reported by PlatformHelper at start. */
    public static final Map<String, String> userData = Collections.synchronizedMap(new HashMap<>());
    /** Consent values that a test may set. */
    public static int consentUIType = 0;
    public static boolean consentsReady = false;
    public static final Map<Integer, Integer> consentStatus = Collections.synchronizedMap(new HashMap<>());

    /** Localized texts that a test may set; any other key is handed back as its text. */
    public static final Map<String, String> texts = Collections.synchronizedMap(new HashMap<>());

    private static final Map<String, String> profile = Collections.synchronizedMap(new HashMap<>());
    private static final Map<String, Boolean> debugFlags = Collections.synchronizedMap(new HashMap<>());
    private static final Map<String, String> consentIds = Collections.synchronizedMap(new HashMap<>());
    private static final List<Listener> listeners = new ArrayList<>();
    private static boolean tosPpConsent = false;
    private static final java.util.Set<String> initializedAdNetworks = Collections.synchronizedSet(new java.util.HashSet<>());

    /** Clears all state; static state outlives a test. */
    public static synchronized void reset() {
        calls.clear();
        userData.clear();
        consentUIType = 0;
        consentsReady = false;
        consentStatus.clear();
        texts.clear();
        profile.clear();
        debugFlags.clear();
        consentIds.clear();
        listeners.clear();
        tosPpConsent = false;
        initializedAdNetworks.clear();
        HTTPTask.callbacks.clear();
    }

    public static String consentId(String name) {
        return consentIds.get(name);
    }

    static void call(String name, Object... arguments) {
        StringBuilder text = new StringBuilder(name).append('(');
        for (int i = 0; i < arguments.length; i++) {
            text.append(i == 0 ? "" : ", ").append(arguments[i]);
        }
        calls.add(text.append(')').toString());
    }

    static String json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json.toString();
    }

    // Event bus

    private static final class Listener {
        final String name;
        final String tag;
        final Object listener;

        Listener(String name, String tag, Object listener) {
            this.name = name;
            this.tag = tag;
            this.listener = listener;
        }
    }

    private static synchronized void listen(String name, String tag, Object listener) {
        listeners.add(new Listener(name, tag, listener));
    }

    /** Calls each listener of the event: a removable one that answers true and a one-time one are removed. */
    public static void emit(String name, String payload) {
        List<Listener> matching = new ArrayList<>();
        synchronized (NativeCore.class) {
            for (Listener listener : listeners) {
                if (listener.name.equals(name)) {
                    matching.add(listener);
                }
            }
        }
        for (Listener entry : matching) {
            boolean remove = true;
            if (entry.listener instanceof Ivory_Java.RemovableListener) {
                remove = ((Ivory_Java.RemovableListener) entry.listener).invoke(name, payload);
            } else if (entry.listener instanceof Ivory_Java.ListenerWithIdentifier) {
                ((Ivory_Java.ListenerWithIdentifier) entry.listener).invoke(name, payload);
                remove = false;
            } else {
                ((Ivory_Java.OneTimeListener) entry.listener).invoke(name, payload);
            }
            if (remove) {
                synchronized (NativeCore.class) {
                    listeners.remove(entry);
                }
            }
        }
    }

    @Implements(className = "com.torverel.ivorysdk.core.Ivory_Java$EventsBinding", isInAndroidSdk = false)
    public static class Events {
        @Implementation
        public static void SystemAddRemovableListener(String name, Ivory_Java.RemovableListener listener) {
            listen(name, null, listener);
        }

        @Implementation
        public static void AddListenerWithIdentifier(String name, String tag, Ivory_Java.ListenerWithIdentifier listener) {
            listen(name, tag, listener);
        }

        @Implementation
        public static void AddOneTimeListener(String name, Ivory_Java.OneTimeListener listener) {
            listen(name, null, listener);
        }

        @Implementation
        public static void RemoveListenersWithIdentifier(String tag) {
            synchronized (NativeCore.class) {
                listeners.removeIf(listener -> tag.equals(listener.tag));
            }
        }

        @Implementation
        public static void SystemEmit(String name, String payload) {
            emit(name, payload);
        }

        @Implementation
        public static void EmitNative(String name, String payload, Ivory_Java.OneTimeListener listener) {
            emit(name, payload);
            if (listener != null) {
                listener.invoke(name, payload);
            }
        }
    }

    // Values kept in memory

    @Implements(className = "com.torverel.ivorysdk.core.Ivory_Java$UserProfileBinding", isInAndroidSdk = false)
    public static class UserProfile {
        @Implementation
        public static String GetString(String key) {
            return profile.get(key);
        }

        @Implementation
        public static void SetString(String key, String value) {
            profile.put(key, value);
        }

        @Implementation
        public static String GetNotificationsToken() {
            return profile.getOrDefault("notifications_token", "");
        }

        @Implementation
        public static void SetNotificationsToken(String token) {
            profile.put("notifications_token", token);
        }

        @Implementation
        public static String GetCountryCode() {
            return profile.getOrDefault("country_code", "");
        }

        @Implementation
        public static String GetRegionCode() {
            return profile.getOrDefault("region_code", "");
        }

        @Implementation
        public static String GetUserId() {
            return profile.getOrDefault("user_id", "");
        }

        @Implementation
        public static boolean IsDebugFlagActive(String tagKey, boolean defaultValue) {
            return debugFlags.getOrDefault(tagKey, defaultValue);
        }

        @Implementation
        public static void SetDebugFlagActive(String tagKey, boolean value) {
            debugFlags.put(tagKey, value);
        }

        @Implementation
        public static void SetTags(String[] tags) {
            call("SetTags", String.join(",", tags));
        }
    }

    @Implements(className = "com.torverel.ivorysdk.core.Ivory_Java$DebugBinding", isInAndroidSdk = false)
    public static class Debug {
        @Implementation
        public static void AddWarning(String warning, boolean important) {
            call("Debug.AddWarning", warning);
        }

        @Implementation
        public static void AddError(String error, boolean important) {
            call("Debug.AddError", error);
        }
    }

    @Implements(className = "com.torverel.ivorysdk.core.Ivory_Java$LocalizationsBinding", isInAndroidSdk = false)
    public static class Localizations {
        @Implementation
        public static String GetLocalizedText(String key) {
            return texts.getOrDefault(key, key);
        }
    }

    @Implements(className = "com.torverel.ivorysdk.core.Ivory_Java$ConsentsBinding", isInAndroidSdk = false)
    public static class Consents {
        @Implementation
        public static boolean SetConsentId(String idName, String value) {
            consentIds.put(idName, value);
            return true;
        }

        @Implementation
        public static int GetConsentUITypeNative() {
            return consentUIType;
        }

        @Implementation
        public static int GetUserConsentStatusNative(int consentCategory) {
            return consentStatus.getOrDefault(consentCategory, 0);
        }

        @Implementation
        public static boolean IsReady() {
            return consentsReady;
        }

        @Implementation
        public static void Initialize() {
            call("Consents.Initialize");
        }

        @Implementation
        public static boolean ShowDetailedConsentUI() {
            call("Consents.ShowDetailedConsentUI");
            return consentsReady;
        }
    }

    @Implements(className = "com.torverel.ivorysdk.core.Ivory_Java$ConsentHelper", isInAndroidSdk = false)
    public static class ConsentHelper {
        @Implementation
        public static boolean ShowPrivacyPolicyWebView() {
            call("ConsentHelper.ShowPrivacyPolicyWebView");
            return true;
        }

        @Implementation
        public static boolean ShowDSARWebView() {
            call("ConsentHelper.ShowDSARWebView");
            return true;
        }
    }

    @Implements(className = "com.torverel.ivorysdk.core.Ivory_Java$ConsoleBinding", isInAndroidSdk = false)
    public static class Console {
        /** Console deep links are handled as the console command event. */
        @Implementation
        public static boolean HandleDeepLinkFromURL(String url) {
            emit(Ivory_Java.SystemEvents.CONSOLE_COMMAND_DeepLinkFromURL, url);
            return true;
        }
    }

    @Implements(className = "com.torverel.ivorysdk.core.Ivory_Java$AnalyticsBinding", isInAndroidSdk = false)
    public static class Analytics {
        @Implementation
        public static void LogEvent(String eventName) {
            call("Analytics.LogEvent", eventName);
        }

        @Implementation
        public static void LogEvent(String eventName, String data) {
            call("Analytics.LogEvent", eventName, data);
        }

        @Implementation
        public static void SetUserProperty(String name, String value) {
            call("Analytics.SetUserProperty", name, value);
        }
    }

    @Implements(className = "com.torverel.ivorysdk.core.Ivory_Java$AnalyticsHelper", isInAndroidSdk = false)
    public static class AnalyticsHelper {
        @Implementation
        public static void SetUserIdNative(String userId, String nativeSdkName) {
            profile.put("user_id", userId);
        }

        @Implementation
        public static void LogEventNative(String eventName, String nativeSdkNames) {
            call("AnalyticsHelper.LogEvent", eventName, nativeSdkNames);
        }

        @Implementation
        public static void LogEventNative(String eventName, String nativeSdkNames, String eventData) {
            call("AnalyticsHelper.LogEvent", eventName, nativeSdkNames, eventData);
        }
    }

    // Platform

    @Implements(className = "com.torverel.ivorysdk.core.PlatformHelper", isInAndroidSdk = false)
    public static class PlatformHelper {
        @Implementation
        public static void Initialize(Application application) {
            emit(Ivory_Java.SystemEvents.IVORY_ApplicationInitialized, application.getPackageName());
        }

        @Implementation
        public static long GetSystemTimestamp() {
            return System.currentTimeMillis();
        }

        @Implementation
        public static void AddUserData(String key, String type) {
            userData.put(key, type);
        }

        @Implementation
        public static void HandleBroadcastWithArguments(String actionName, String arguments) {
            emit(Ivory_Java.SystemEvents.CONSOLE_COMMAND_BroadcastWithArguments, json("action", actionName, "arguments", arguments));
        }

        @Implementation
        public static void LogInfoNative(String message) {
            Log.i("ivorysdk_core", message);
        }

        @Implementation
        public static void LogWarningNative(String message) {
            Log.w("ivorysdk_core", message);
        }

        @Implementation
        public static void LogErrorNative(String message) {
            Log.e("ivorysdk_core", String.valueOf(message));
        }

        @Implementation
        public static void GrantTosPpConsent() {
            tosPpConsent = true;
            emit(Ivory_Java.SystemEvents.PLATFORM_TOS_PP_ConsentGiven, "");
        }

        @Implementation
        public static boolean HasTosPpConsent() {
            return tosPpConsent;
        }
    }

    @Implements(className = "com.torverel.ivorysdk.core.NativeHTTPTaskInstance", isInAndroidSdk = false)
    public static class HTTPTask {
        /** The callbacks of all tasks, as "OnResponse(...)" and so on, in call order. */
        public static final List<String> callbacks = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        public static void OnResponse(String nsErrorMessage, String URLString, long statusCode) {
            callbacks.add("OnResponse(" + URLString + ", " + statusCode + ")");
        }

        @Implementation
        public static void OnProgress(long receivedOfExpectedBytes, long expectedBytes) {
            callbacks.add("OnProgress(" + receivedOfExpectedBytes + ", " + expectedBytes + ")");
        }

        @Implementation
        public static void OnError(long statusCode, String errorHeader) {
            callbacks.add("OnError(" + statusCode + ", " + errorHeader + ")");
            emit(Ivory_Java.SystemEvents.HTTP_FILE_DOWNLOAD_Error, json("status", statusCode, "error", errorHeader));
        }

        @Implementation
        public static void OnCompleted() {
            callbacks.add("OnCompleted()");
            emit(Ivory_Java.SystemEvents.HTTP_FILE_DOWNLOAD_Complete, "");
        }
    }

    @Implements(className = "com.torverel.ivorysdk.core.Ivory_Java$AdTokensBinding", isInAndroidSdk = false)
    public static class AdTokens {
        @Implementation
        public static String GetAdToken(String tokenName) {
            return "";
        }
    }

    @Implements(className = "com.torverel.ivorysdk.core.Ivory_Java$RemoteConfigsBinding", isInAndroidSdk = false)
    public static class RemoteConfigs {
        @Implementation
        public static String GetStringValue(String remoteConfigKey) {
            return "";
        }

        @Implementation
        public static boolean GetBooleanValue(String remoteConfigKey, boolean defaultValue) {
            return defaultValue;
        }
    }

    // Ads

    /** The placement of a banner or interstitial instance, "" for a module's own ad reference. */
    static String placement(Object instance) {
        for (Class<?> type = instance.getClass(); type != null; type = type.getSuperclass()) {
            for (String name : new String[] { "_name", "_adUnitId" }) {
                try {
                    java.lang.reflect.Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return String.valueOf(field.get(instance));
                } catch (NoSuchFieldException e) {
                    // look further up
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return "";
    }

    @Implements(className = "com.torverel.ivorysdk.core.AdModuleBridgeHelper", isInAndroidSdk = false)
    public static class AdModule {
        private static final String BANNER = "com.torverel.ivorysdk.core.AdModuleBridgeHelper$BannerAdInstance";
        private static final String INTERSTITIAL = "com.torverel.ivorysdk.core.AdModuleBridgeHelper$InterstitialAdInstance";

        @Implementation
        public static boolean TrySettingAdNetworkInitialized(String adNetwork) {
            return initializedAdNetworks.add(adNetwork);
        }

        @Implementation
        public static boolean IsAdNetworkInitialized(String adNetwork) {
            return initializedAdNetworks.contains(adNetwork);
        }

        /** Centred at the bottom of the parent. */
        @Implementation
        public static float[] BannerComputePosition(@ClassName(BANNER) Object bannerAd, float bannerWidth, float bannerHeight, float parentWidth, float parentHeight) {
            return new float[] { (parentWidth - bannerWidth) / 2, parentHeight - bannerHeight };
        }

        @Implementation public static void OnInitializedNative() { emit(Ivory_Java.SystemEvents.ADS_AD_MEDIATOR_SDK_Initialized, ""); }
        @Implementation public static void OnInitializeFailedNative(String error) { emit(Ivory_Java.SystemEvents.ADS_AD_MEDIATOR_SDK_InitializeFailed, error); }
        @Implementation public static void OnAdImpressionTrackedNative(String impressionData) { emit(Ivory_Java.SystemEvents.ADS_AD_ImpressionTracked, impressionData); }

        @Implementation public static void OnBannerLoadingNative(@ClassName(BANNER) Object banner) { emit(Ivory_Java.SystemEvents.ADS_BANNER_Loading, placement(banner)); }
        @Implementation public static void OnBannerLoadedNative(@ClassName(BANNER) Object banner) { emit(Ivory_Java.SystemEvents.ADS_BANNER_Loaded, placement(banner)); }
        @Implementation public static void OnBannerLoadFailedNative(@ClassName(BANNER) Object banner, String error) { emit(Ivory_Java.SystemEvents.ADS_BANNER_LoadFailed, json("placement", placement(banner), "error", error)); }
        @Implementation public static void OnBannerShownNative(@ClassName(BANNER) Object banner) { emit(Ivory_Java.SystemEvents.ADS_BANNER_Shown, placement(banner)); }
        @Implementation public static void OnBannerHiddenNative(@ClassName(BANNER) Object banner) { emit(Ivory_Java.SystemEvents.ADS_BANNER_Hidden, placement(banner)); }
        @Implementation public static void OnBannerModalShownNative(@ClassName(BANNER) Object banner) { emit(Ivory_Java.SystemEvents.ADS_BANNER_ModalShown, placement(banner)); }
        @Implementation public static void OnBannerModalHiddenNative(@ClassName(BANNER) Object banner) { emit(Ivory_Java.SystemEvents.ADS_BANNER_ModalHidden, placement(banner)); }
        @Implementation public static void OnBannerModalClickedNative(@ClassName(BANNER) Object banner) { emit(Ivory_Java.SystemEvents.ADS_BANNER_ModalClicked, placement(banner)); }

        @Implementation public static void OnInterstitialLoadingNative(@ClassName(INTERSTITIAL) Object interstitial) { emit(Ivory_Java.SystemEvents.ADS_INTERSTITIAL_Loading, placement(interstitial)); }
        @Implementation public static void OnInterstitialLoadedNative(@ClassName(INTERSTITIAL) Object interstitial) { emit(Ivory_Java.SystemEvents.ADS_INTERSTITIAL_Loaded, placement(interstitial)); }
        @Implementation public static void OnInterstitialLoadFailedNative(@ClassName(INTERSTITIAL) Object interstitial, String error) { emit(Ivory_Java.SystemEvents.ADS_INTERSTITIAL_LoadFailed, json("placement", placement(interstitial), "error", error)); }
        @Implementation public static void OnInterstitialWillShowNative(@ClassName(INTERSTITIAL) Object interstitial) { emit(Ivory_Java.SystemEvents.ADS_INTERSTITIAL_WillShow, placement(interstitial)); }
        @Implementation public static void OnInterstitialShownNative(@ClassName(INTERSTITIAL) Object interstitial) { emit(Ivory_Java.SystemEvents.ADS_INTERSTITIAL_Shown, placement(interstitial)); }
        @Implementation public static void OnInterstitialWillHideNative(@ClassName(INTERSTITIAL) Object interstitial) { call("OnInterstitialWillHideNative", placement(interstitial)); }
        @Implementation public static void OnInterstitialHiddenNative(@ClassName(INTERSTITIAL) Object interstitial) { emit(Ivory_Java.SystemEvents.ADS_INTERSTITIAL_Hidden, placement(interstitial)); }
        @Implementation public static void OnInterstitialExpiredNative(@ClassName(INTERSTITIAL) Object interstitial) { emit(Ivory_Java.SystemEvents.ADS_INTERSTITIAL_Expired, placement(interstitial)); }
        @Implementation public static void OnInterstitialClickedNative(@ClassName(INTERSTITIAL) Object interstitial) { emit(Ivory_Java.SystemEvents.ADS_INTERSTITIAL_Clicked, placement(interstitial)); }

        @Implementation public static void OnRewardedVideoLoadingNative(Object rewardedVideo) { emit(Ivory_Java.SystemEvents.ADS_REWARDED_VIDEO_Loading, ""); }
        @Implementation public static void OnRewardedVideoLoadedNative(Object rewardedVideo) { emit(Ivory_Java.SystemEvents.ADS_REWARDED_VIDEO_Loaded, ""); }
        @Implementation public static void OnRewardedVideoLoadFailedNative(Object rewardedVideo, String error) { emit(Ivory_Java.SystemEvents.ADS_REWARDED_VIDEO_LoadFailed, error); }
        @Implementation public static void OnRewardedVideoWillShowNative(Object rewardedVideo) { emit(Ivory_Java.SystemEvents.ADS_REWARDED_VIDEO_WillShow, ""); }
        @Implementation public static void OnRewardedVideoShownNative(Object rewardedVideo) { emit(Ivory_Java.SystemEvents.ADS_REWARDED_VIDEO_Shown, ""); }
        @Implementation public static void OnRewardedVideoPlayFailedNative(Object rewardedVideo, String error) { call("OnRewardedVideoPlayFailedNative", error); }
        @Implementation public static void OnRewardedVideoRewardedNative(Object rewardedVideo, String reward) { emit(Ivory_Java.SystemEvents.ADS_REWARDED_VIDEO_Rewarded, reward); }
        @Implementation public static void OnRewardedVideoWillHideNative(Object rewardedVideo) { call("OnRewardedVideoWillHideNative"); }
        @Implementation public static void OnRewardedVideoHiddenNative(Object rewardedVideo) { emit(Ivory_Java.SystemEvents.ADS_REWARDED_VIDEO_Hidden, ""); }
        @Implementation public static void OnRewardedVideoExpiredNative(Object rewardedVideo) { emit(Ivory_Java.SystemEvents.ADS_REWARDED_VIDEO_Expired, ""); }
        @Implementation public static void OnRewardedVideoClickedNative(Object rewardedVideo) { emit(Ivory_Java.SystemEvents.ADS_REWARDED_VIDEO_Clicked, ""); }
    }

    // Firebase

    @Implements(className = "com.torverel.ivorysdk.firebase.FirebaseModuleBridgeHelper", isInAndroidSdk = false)
    public static class Firebase {
        @Implementation public static void OnSettingsChanged(String contents) { emit(Ivory_Java.SystemEvents.NOTIFICATIONS_SettingsChanged, contents); }
        @Implementation public static void OnSettingsChangedFailed(String contents) { emit(Ivory_Java.SystemEvents.NOTIFICATIONS_SettingsChangedFailed, contents); }
        @Implementation public static void OnRemoteConfigApplied(boolean applied) { emit(Ivory_Java.SystemEvents.REMOTE_CONFIGS_Applied, String.valueOf(applied)); }
        @Implementation public static void OnRemoteConfigApplyFailed() { emit(Ivory_Java.SystemEvents.REMOTE_CONFIGS_ApplyFailed, ""); }
        @Implementation public static void OnRemoteConfigDownloaded() { emit(Ivory_Java.SystemEvents.REMOTE_CONFIGS_Downloaded, ""); }
        @Implementation public static void OnRemoteConfigDownloadFailed() { emit(Ivory_Java.SystemEvents.REMOTE_CONFIGS_DownloadFailed, ""); }
    }

    /** A service's shadow: stopping the service casts it to ShadowService. */
    @Implements(className = "com.torverel.ivorysdk.firebase.IvoryFirebaseMessagingService", isInAndroidSdk = false)
    public static class FirebaseMessaging extends org.robolectric.shadows.ShadowService {
        /** A new token becomes the profile's notifications token, reported as changed settings. */
        @Implementation
        public static void OnNewTokenNative(String newToken) {
            profile.put("notifications_token", newToken);
            emit(Ivory_Java.SystemEvents.NOTIFICATIONS_SettingsChanged, json("name", "Firebase", "fcm_token", newToken));
        }

        @Implementation
        public static void OnMessageReceived(String contents) {
            emit(Ivory_Java.SystemEvents.NOTIFICATIONS_MESSAGE_Received, contents);
        }
    }

    // Consents

    @Implements(className = "com.torverel.ivorysdk.onetrust.OneTrustModuleBridgeHelper", isInAndroidSdk = false)
    public static class OneTrust {
        @Implementation public static void OnInitializedNative() { emit(Ivory_Java.SystemEvents.CONSENTS_Initialized, ""); }
        @Implementation public static void OnInitializeFailedNative(String error) { emit(Ivory_Java.SystemEvents.CONSENTS_InitializeFailed, error); }
        @Implementation public static void OnConsentUIShown() { emit(Ivory_Java.SystemEvents.CONSENTS_CONSENT_UI_Shown, ""); }
        @Implementation public static void OnConsentUIHidden() { emit(Ivory_Java.SystemEvents.CONSENTS_CONSENT_UI_Hidden, ""); }
        @Implementation public static void OnSdkConsentChanged() { emit(Ivory_Java.SystemEvents.CONSENTS_SdkConsentChanged, ""); }

        @Implementation
        public static void SetUserProfileCountryCode(String countryCode) {
            profile.put("country_code", countryCode);
            emit(Ivory_Java.SystemEvents.USER_PROFILE_CountryUpdated, countryCode);
        }

        @Implementation
        public static void SetUserProfileRegionCode(String regionCode) {
            profile.put("region_code", regionCode);
            emit(Ivory_Java.SystemEvents.USER_PROFILE_RegionUpdated, regionCode);
        }
    }
}
