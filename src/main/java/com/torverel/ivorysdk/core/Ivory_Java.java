/*
 * Exposes native code to Java through JNI, as a single enum instance whose final fields each hold
 * one binding object grouping the native methods for one area. Most methods are declared native
 * and pass their arguments straight through. The Java-side logic is limited to three jobs:
 * converting enums to and from their ordinals, turning Android Bundles into JSON strings for
 * analytics, and fanning one native event registration out to several Java listeners. The string
 * constant classes supply the event and metric names those calls take, and the callback interfaces
 * carry results back from native code. JNI resolves each native method when it is first called, so
 * the matching native library must be loaded before any binding is used, or UnsatisfiedLinkError
 * is thrown.
 */
package com.torverel.ivorysdk.core;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

/**
 * A single-constant enum, so the JVM creates exactly one instance when the class initializes, and
 * the binding fields below are filled in declaration order during that step. The binding classes
 * are inner classes with private constructors, so no instance of them can exist except the one
 * held in each field of Instance.
 */
public enum Ivory_Java
{
    Instance;

    /**
     * Does no work, and no binding constructor calls native code, so initializing the enum does
     * not need the native library; only the first native call does.
     */
    private Ivory_Java()
    {
    }

    //
    // Modules API
    //

    public final AdsBinding Ads = new AdsBinding();
    /**
     * Holds no Java state: every ad call goes to native code with its placement names unchanged,
     * and the Java side checks none of them for null or emptiness. Each single-placement method
     * has a plural twin that takes an array of names and returns one combined result.
     */
    public class AdsBinding
    {
        private AdsBinding() {}

        public native boolean Initialize();
        public native void LoadInterstitial(String placementName);
        public native void LoadInterstitials(String[] placementNames);
        public native boolean ShowInterstitial(String placementName);
        public native boolean ShowInterstitials(String[] placementNames);
        public native boolean IsInterstitialLoaded(String placementName);
        public native boolean ReloadInterstitial(String placementName);
        public native void LoadRewardedVideo(String placementName);
        public native void LoadRewardedVideos(String[] placementNames);
        public native boolean ShowRewardedVideo(String placementName);
        public native boolean ShowRewardedVideos(String[] placementNames);
        public native boolean IsRewardedVideoLoaded(String placementName);
        public native boolean ReloadRewardedVideo(String placementName);
        public native void LoadBanner(String placementName);
        public native void LoadBanners(String[] placementNames);
        public native boolean ShowBanner(String placementName);
        public native boolean ShowBanners(String[] placementNames);
        public native boolean HideBanner(String placementName);
        public native boolean HideBanners(String[] placementNames);
        public native boolean IsBannerShown(String placementName);
        public native boolean AreBannersShown(String[] placementNames);
        public native boolean EnableBannerAutoPosition(String placementName);
        public native boolean EnableBannersAutoPosition(String[] placementNames);
        public native boolean DisableBannerAutoPosition(String placementName);
        public native boolean DisableBannersAutoPosition(String[] placementNames);
        public native boolean IsBannerAutoPositionEnabled(String placementName);
        public native boolean AreBannersAutoPositionEnabled(String[] placementNames);
        public native boolean AreInterstitialsLoaded(String[] placementNames);
        public native boolean AreRewardedVideosLoaded(String[] placementNames);
        /**
         * Returns an Android View built on the native side. Callers that add it to a layout should
         * be ready for a null reference, since nothing here guarantees one is returned.
         */
        public native View GetBannerView(String placementName);
        public native View[] GetBannerViews(String[] placementNames);
        /**
         * The same SetActiveModules, IsModuleActive, HasModule, IsReady and Disable group recurs
         * in several bindings below. Each copy is a separate native entry point, so a change made
         * in one binding's native code does not reach the others.
         */
        public native void SetActiveModules(String[] moduleList);
        public native boolean IsModuleActive(String moduleName);
        public native boolean HasModule(String moduleName);
        public native boolean IsReady();
        public native void Disable();
    }

    public final AdTokensBinding AdTokens = new AdTokensBinding();
    /**
     * Two pass-through native calls; token values come back as plain strings looked up by token
     * name.
     */
    public class AdTokensBinding
    {
        private AdTokensBinding() {}

        public native String GetAdToken(String tokenName);
        public native boolean IsRenewingTokens();
    }

    public final AnalyticsBinding Analytics = new AnalyticsBinding();
    /**
     * Instance-level analytics calls. AnalyticsHelper below routes its LogEvent overloads that
     * take no SDK names through this binding.
     */
    public class AnalyticsBinding
    {
        private AnalyticsBinding() {}

        public native void Initialize();
        public native void SetUserId(String userId);
        public native void SetUserProperty(String name, String value);
        /**
         * Both LogEvent overloads are native, so under JNI's naming rules the library must export
         * them under the long symbol names that encode their argument types; otherwise the two
         * cannot be told apart.
         */
        public native void LogEvent(String eventName);
        /**
         * eventData is an opaque string here; AnalyticsHelper passes the JSON text it builds from
         * a Bundle.
         */
        public native void LogEvent(String eventName, String eventData);
        public native void SetActiveModules(String[] moduleList);
        public native boolean IsModuleActive(String moduleName);
        public native boolean HasModule(String moduleName);
        public native boolean IsReady();
        public native void Disable();
    }

    /**
     * Read only by name in the switch in AnalyticsHelper.SetPurchaseStatusUserProperty, so
     * reordering these constants is harmless. A new constant, though, would set no user property,
     * because that switch has no default branch.
     */
    public enum PurchaseStatus
    {
        Free,
        Subscriber,
        IAP
    }

    public final ConsentsBinding Consents = new ConsentsBinding();
    /**
     * Consent calls are mostly pass-through; the two Java methods below convert between native
     * ints and the consent enums by ordinal.
     */
    public class ConsentsBinding
    {
        private ConsentsBinding() {}

        public native void Initialize();
        public native boolean SetCrossDeviceApplicationUserId(String userId);
        public native boolean SetConsentId(String idName, String value);
        public native void SetActiveModules(String[] moduleList);
        public native boolean IsModuleActive(String moduleName);
        public native boolean HasModule(String moduleName);
        public native boolean IsReady();
        public native void Disable();

        /**
         * Kept private so callers only see the enum form; the int it returns must be a valid index
         * into ConsentUIType.
         */
        private native int GetConsentUITypeNative();
        /**
         * Indexes ConsentUIType.values() with the native int, so the order of the enum constants
         * must match the native numbering. For example, a returned 2 yields CPRA, while 4 or a
         * negative value throws ArrayIndexOutOfBoundsException instead of falling back to
         * ValueUnavailable.
         */
        public ConsentUIType GetConsentUIType()
        {
            return ConsentUIType.values()[GetConsentUITypeNative()];
        }

        private native int GetUserConsentStatusNative(int consentCategory);
        /**
         * Sends the category's ordinal and maps the returned int back by position. For example,
         * Targeting goes out as 3, and a reply of 2 becomes ConsentGiven. A null category throws
         * NullPointerException before any native call is made.
         */
        public ConsentStatus GetUserConsentStatus(ConsentCategory consentCategory)
        {
            return ConsentStatus.values()[GetUserConsentStatusNative(consentCategory.ordinal())];
        }

        public native boolean ShowConsentUI();
        public native boolean ShowDetailedConsentUI();
        public native String GetConsentJSForWebView();
    }

    /**
     * The ordinals are sent to native code, StrictlyNecessary as 0 through ValueUnavailable as 5.
     * Inserting or reordering constants changes which category the native side receives.
     */
    public enum ConsentCategory
    {
        StrictlyNecessary,
        Performance,
        Functional,
        Targeting,
        SocialMedia,
        ValueUnavailable
    }

    /**
     * Built from a native int by position: 0 is NotSet, 1 ConsentNotGiven, 2 ConsentGiven and 3
     * ValueUnavailable. Any other value throws in GetUserConsentStatus.
     */
    public enum ConsentStatus
    {
        NotSet,
        ConsentNotGiven,
        ConsentGiven,
        ValueUnavailable
    }

    /**
     * Built from a native int by position, 0 through 3, so its order is part of the native
     * contract just like ConsentStatus.
     */
    public enum ConsentUIType
    {
        Global,
        GDPR,
        CPRA,
        ValueUnavailable
    }

    public final ConsoleBinding Console = new ConsoleBinding();
    /**
     * Passes raw notification and URL strings to native code; the boolean results come from there
     * unchanged.
     */
    public class ConsoleBinding
    {
        private ConsoleBinding() {}

        public native boolean HandleNotification(String notification);
        public native boolean HandleDeepLinkFromURL(String url);
    }

    public final DebugBinding Debug = new DebugBinding();
    /**
     * Native debug overlay and diagnostics calls. Each ImGui-prefixed method forwards its text,
     * plus the current value for the checkbox, and returns whatever the native side reports.
     */
    public class DebugBinding
    {
        private DebugBinding() {}

        public native void Show();
        public native void Hide();
        public native void AddDiagnostics(String key, String value);
        /**
         * tokenId is a Java char, which is a 16-bit UTF-16 unit, so it reaches JNI as a jchar
         * rather than a byte.
         */
        public native void AddDiagnosticsWithToken(String tokenName, char tokenId, String value);
        public native void AddWarning(String warning, boolean important);
        public native void AddError(String error, boolean important);
        public native String GetDebugReport();
        public native boolean IsEnabled();
        public native String GetDebugKeywords();
        public native boolean ImGuiButton(String text);
        public native boolean ImGuiCollapsingHeader(String text);
        public native void ImGuiText(String text);
        public native void ImGuiTextWrapped(String text);
        public native void ImGuiRenderJSON(String text);
        public native boolean ImGuiCheckbox(String text, boolean currentValue);
    }

    public final UserProfileBinding UserProfile = new UserProfileBinding();
    /**
     * A native-backed user profile store; the getters and setters here read and write state that
     * lives outside the Java object.
     */
    public class UserProfileBinding
    {
        private UserProfileBinding() {}

        public native int GetAppBundlesId();
        public native void SetAppBundlesId(int id);
        public native void SetAppBundlesToken(String token);

        /**
         * A private int overload with the same name as the public enum version. Java picks this
         * one only when an int is passed, so outside callers always go through the enum
         * conversion.
         */
        private native void SetAppSubscriptionStatus(int status);
        public void SetAppSubscriptionStatus(SubscriptionStatus status)
        {
            // Sends the constant's ordinal, for example ReturningNonSubscriber as 2, so the order
            // of SubscriptionStatus is part of the native contract. A null status throws
            // NullPointerException.
            SetAppSubscriptionStatus(status.ordinal());
        }

        public native String GetNotificationsToken();
        public native void SetNotificationsToken(String token);
        public native void SetUserEmail(String emailAddress);
        public native String GetUserEmail();

        public native boolean GetUserEmailConsent();
        public native void SetUserEmailConsent(boolean userEmailConsent);

        public native boolean GetUserEmailSendConsent();
        public native void SetUserEmailSendConsent(boolean userEmailSendConsent);
        public native void SetTags(String[] tags);
        public native String GetCountryCode();
        public native String GetRegionCode();
        public native void SetUserPhoneNumber(String phoneNumber);
        public native String GetUserId();
        public native boolean IsDebugReportActive();
        /**
         * defaultValue travels with the key to native code, which decides when to return it.
         */
        public native boolean IsDebugFlagActive(String tagKey, boolean defaultValue);
        public native void SetDebugFlagActive(String tagKey, boolean value);
        public native String GetString(String key);
        public native void SetString(String key, String value);
    }

    public final EventsBinding Events = new EventsBinding();

    /**
     * Keeps Java-side listeners for system events and, for each event name, one native removable
     * listener that fans events out to them. The other listener kinds here are held natively, not
     * in this map.
     */
    public class EventsBinding
    {
        /**
         * The map has no locking. A name is present exactly from its first AddSystemEventListener
         * call until a dispatched event finds its list empty, which matches the span during which
         * the native listener for that name stays registered.
         */
        private HashMap<String, ArrayList<SystemEventListener>> _systemEventListeners = new HashMap<String, ArrayList<SystemEventListener>>();

        private EventsBinding() {}

        /**
         * Registers a native listener only for the first Java listener of a name; later listeners
         * for the same name just join the existing list. Adding the same listener twice stores it
         * twice, and it is then invoked twice per event.
         */
        public void AddSystemEventListener(String name, SystemEventListener listener)
        {
            // This fresh list is stored and used only when the name is new; otherwise it is
            // replaced by the existing list.
            ArrayList<SystemEventListener> listeners = new ArrayList<SystemEventListener>();
            boolean isNativeListenerRegistered = _systemEventListeners.containsKey(name);

            if (isNativeListenerRegistered == true)
                listeners = _systemEventListeners.get(name);
            else
                _systemEventListeners.put(name, listeners);

            // The native listener is registered once per event name and dispatches to all Java listeners;
            // at an event that finds none left, it removes itself and the name
            if (isNativeListenerRegistered == false)
            {
                // The lambda closes over the map, not over this particular list, so it sees lists
                // that are later replaced or removed for the same name.
                SystemAddRemovableListener(name, (eventName, payload) -> {
                    // Looks the list up by the event name passed in from native code, not by the
                    // captured name.
                    ArrayList<SystemEventListener> listeners_ = _systemEventListeners.get(eventName);

                    // No entry means nothing remains to dispatch to, so the listener asks to be
                    // removed.
                    if (listeners_ == null)
                    {
                        return true;
                    }

                    // An empty list arises after RemoveSystemEventListener removes the last
                    // listener. Cleanup therefore waits until the next event of that name, at
                    // which point both the native listener and the map key go away, and a later
                    // add registers a fresh native listener.
                    if (listeners_.isEmpty() == true)
                    {
                        _systemEventListeners.remove(eventName);
                        return true;
                    }

                    // Iterates over a copy, so a listener that removes itself or adds another
                    // during invoke does not cause a ConcurrentModificationException. Such changes
                    // take effect from the next event.
                    for (SystemEventListener s : new ArrayList<SystemEventListener>(listeners_))
                        s.invoke(name, payload);

                    // False keeps the native listener registered for later events.
                    return false;
                });
            }

            // The list object is already in the map, so adding to it here is enough for the
            // dispatching lambda to see the new listener.
            listeners.add(listener);
        }

        /**
         * Returns false when the name is unknown, since that case removes from a throwaway empty
         * list. When the listener was added more than once, only its first occurrence is removed.
         * Neither the map key nor the native listener is released here.
         */
        public boolean RemoveSystemEventListener(String name, SystemEventListener listener)
        {
            ArrayList<SystemEventListener> listeners = new ArrayList<SystemEventListener>();

            if (_systemEventListeners.containsKey(name) == true)
                listeners = _systemEventListeners.get(name);

            // ArrayList.remove(Object) matches by equals, so a lambda only matches the same
            // instance that was added.
            return listeners.remove(listener);
        }

        public native void AddListenerWithIdentifier(String name, String tag, ListenerWithIdentifier listener);
        public native void RemoveListenersWithIdentifier(String tag);
        public native void AddOneTimeListener(String name, OneTimeListener listener);
        /**
         * The Emit overloads fill in defaults before calling EmitNative: an empty payload string
         * and a null OneTimeListener.
         */
        public void Emit(String name) { EmitNative(name, "", null); }
        public void Emit(String name, String payload) { EmitNative(name, payload, null); }
        public void Emit(String name, OneTimeListener listener) { EmitNative(name, "", listener); }
        public void Emit(String name, String payload, OneTimeListener listener) { EmitNative(name, payload, listener); }
        private native void EmitNative(String name, String payload, OneTimeListener listener);
        /**
         * Package-private, so only code in this package can raise system events; it forwards an
         * empty payload.
         */
        void SystemEmit(String name) { SystemEmit(name, ""); }
        native void SystemEmit(String name, String payload);
        /**
         * Public, unlike SystemEmit, so any caller can register a RemovableListener directly.
         * AddSystemEventListener uses it with a listener that returns true to unregister itself.
         */
        public native void SystemAddRemovableListener(String name, RemovableListener listener);
    }

    public final MetricsBinding Metrics = new MetricsBinding();
    /**
     * The getters return boxed types, so a result can be a null reference, and unboxing it into a
     * primitive throws NullPointerException. IsValueSet and IsValueNull let callers check first.
     */
    public class MetricsBinding
    {
        private MetricsBinding() {}

        public native boolean IsValueSet(String name);
        public native boolean IsValueNull(String name);
        public native Long GetValueLong(String name);
        public native Double GetValueDouble(String name);
        public native Boolean GetValueBoolean(String name);
        public native String GetValueString(String name);
    }

    public final HTTPBinding HTTP = new HTTPBinding();
    /**
     * Downloads are keyed by the name argument, which GetHTTPFileData takes later to fetch the
     * bytes.
     */
    public class HTTPBinding
    {
        private HTTPBinding() {}

        private native boolean DownloadHTTPFile(String sourceURL, String name, int downloadMode);
        /**
         * Sends the persistence mode's ordinal, for example PersistentAutoUpdated as 2, and
         * returns the native boolean unchanged.
         */
        public boolean DownloadHTTPFile(String sourceURL, String name, HTTPFilePersistence downloadMode)
        {
            return DownloadHTTPFile(sourceURL, name, downloadMode.ordinal());
        }
        public native byte[] GetHTTPFileData(String name);
        public native void DownloadAndCacheRemoteIvoryConfig();
        public native boolean IsRemoteIvoryConfigCached();
        public native boolean LoadCachedRemoteIvoryConfig();
        public native String GetCachedRemoteIvoryConfig();
    }

    /**
     * The ordinals 0 to 2 are sent to native code by DownloadHTTPFile, so the order here must stay
     * in step with the native values.
     */
    public enum HTTPFilePersistence
    {
        None,
        Persistent,
        PersistentAutoUpdated
    }

    public final InAppMessagesBinding InAppMessages = new InAppMessagesBinding();
    /**
     * Mostly pass-through; StartModuleProcess is the one method that does Java-side work before
     * calling native code.
     */
    public class InAppMessagesBinding {
        private InAppMessagesBinding() {}

        public native boolean Initialize();
        public native boolean InitializeModule(String moduleName);

        private native void NativeStartModuleProcess(CompletionListener on_completion, ActionListener on_action, String moduleName);
        /**
         * Sets the subscription status and tags on UserProfile, then starts the native process
         * with both callbacks. The two setters run first so their values are already sent across
         * when the process begins.
         */
        public void StartModuleProcess(SubscriptionStatus status, String[] tags, CompletionListener on_completion, ActionListener on_action, String moduleName)
        {
            // Sends status as its ordinal through UserProfile, so a null status throws here and
            // the process never starts.
            Ivory_Java.Instance.UserProfile.SetAppSubscriptionStatus(status);
            Ivory_Java.Instance.UserProfile.SetTags(tags);

            // Passes the callbacks as Java object references; native code can invoke them only
            // while it holds references to them.
            NativeStartModuleProcess(on_completion, on_action, moduleName);
        }

        public native void SetActiveModules(String[] moduleList);
        public native boolean IsModuleActive(String moduleName);
        public native boolean HasModule(String moduleName);
        public native boolean IsReady();
        public native void Disable();
    }

    public final KeystoreBinding Keystore = new KeystoreBinding();
    /**
     * Looks up a string by key through a single native call.
     */
    public class KeystoreBinding {
        private KeystoreBinding() {}

        public native String Get(String key);
    }

    public final LocalizationsBinding Localizations = new LocalizationsBinding();
    /**
     * Returns the localized text for a key from native code; any fallback for a missing key is
     * decided there.
     */
    public class LocalizationsBinding {
        private LocalizationsBinding() {}

        public native String GetLocalizedText(String key);
    }

    public final NotificationsBinding Notifications = new NotificationsBinding();
    /**
     * Pass-through native calls; SetTag sends one tag string, unlike UserProfile.SetTags, which
     * sends an array.
     */
    public class NotificationsBinding {
        private NotificationsBinding() {}

        public native void Initialize();
        public native void SetTag(String tag);
        public native void SetActiveModules(String[] moduleList);
        public native boolean IsModuleActive(String moduleName);
        public native boolean HasModule(String moduleName);
        public native boolean IsReady();
        public native void Disable();
    }

    public final ProfilersBinding Profilers = new ProfilersBinding();
    /**
     * Each trace is identified by its eventName string, so StartTrace, StopTrace and the attribute
     * and metric calls must use the same name to refer to the same trace.
     */
    public class ProfilersBinding {
        private ProfilersBinding() {}

        public native void Initialize();
        public native void StartTrace(String eventName);
        public native void StopTrace(String eventName);
        public native void SetTraceAttribute(String eventName, String name, String value);
        public native String GetTraceAttribute(String eventName, String name);
        /**
         * incrementBy is a Java long, passed as a 64-bit jlong.
         */
        public native void IncrementTraceMetric(String eventName, String name, long incrementBy);
        public native void SetActiveModules(String[] moduleList);
        public native boolean IsModuleActive(String moduleName);
        public native boolean HasModule(String moduleName);
        public native boolean IsReady();
        public native void Disable();
    }

    public final RemoteConfigsBinding RemoteConfigs = new RemoteConfigsBinding();
    /**
     * The numeric and boolean getters take a default value, passed to native code together with
     * the key. GetStringValue takes none, so its result for a missing key is whatever native code
     * returns.
     */
    public class RemoteConfigsBinding {
        private RemoteConfigsBinding() {}

        public native boolean Initialize();
        public native void DownloadAndCacheRemoteConfig();
        public native void DownloadAndApplyRemoteConfig();
        public native void ApplyCachedRemoteConfig();
        public native boolean GetBooleanValue(String remoteConfigKey, boolean default_value);
        public native String GetStringValue(String remoteConfigKey);
        public native long GetLongValue(String remoteConfigKey, long default_value);
        public native double GetDoubleValue(String remoteConfigKey, double default_value);
        public native void SetActiveModules(String[] moduleList);
        public native boolean IsModuleActive(String moduleName);
        public native boolean HasModule(String moduleName);
        public native boolean IsReady();
        public native void Disable();
    }

    public final StoresBinding Stores = new StoresBinding();
    /**
     * Product objects and the per-module product map are built by native code; Purchase and
     * CompletePurchase take product identifiers as plain strings.
     */
    public class StoresBinding {
        private StoresBinding() {}

        public native boolean Initialize();
        /**
         * Returns a java.util.HashMap from native code, keyed by string, each value an array of
         * Product.
         */
        public native HashMap<String, Product[]> GetProducts();
        public native Product GetProduct(String identifier);
        public native Product[] GetProductsFromModule(String moduleName);
        public native void Purchase(String product_identifier, String product_tag);
        public native void CompletePurchase(String product_identifier);
        public native void RestorePurchases();
        public native void SetActiveModules(String[] moduleList);
        public native boolean IsModuleActive(String moduleName);
        public native boolean HasModule(String moduleName);
        public native boolean IsReady();
        public native void Disable();
    }

    public final SURUSBinding SURUS = new SURUSBinding();
    /**
     * Three native calls, each returning a boolean.
     */
    public class SURUSBinding {
        private SURUSBinding() {}

        public native boolean IsReady();
        public native boolean RefreshUserInformation();
        public native boolean IsAppBundlesBundledProduct();
    }

    /**
     * Analytics event names as strings. CONSENTS_SdkConsentChanged holds the same string as the
     * field of the same name in SystemEvents, so either constant matches the same events.
     */
    public static final class SystemAnalytics {
        /**
         * These fields are public static but not final, so any code can reassign them, and every
         * later reader then sees the new name.
         */
        public static String CONSENTS_SdkConsentChanged = "sys_consents_sdk-consent-changed";
        public static String CONSENTS_UI_Shown = "sys_consents_ui_shown";
        public static String CONSENTS_UI_Hidden = "sys_consents_ui_hidden";
        public static String CONSENTS_UI_AcceptAll = "sys_consents_ui_accept-all";
        public static String CONSENTS_UI_RejectAll = "sys_consents_ui_reject-all";
        public static String CONSENTS_DETAILED_UI_Shown = "sys_consents_detailed_ui_shown";
        public static String CONSENTS_DETAILED_UI_Hidden = "sys_consents_detailed_ui_hidden";
        public static String CONSENTS_DETAILED_UI_AcceptAll = "sys_consents_detailed_ui_accept-all";
        public static String CONSENTS_DETAILED_UI_RejectAll = "sys_consents_detailed_ui_reject-all";
        public static String CONSENTS_DETAILED_UI_ConfirmChoices = "sys_consents_detailed_ui_confirm-choices";
        public static String CONSENTS_VendorConsentChanged = "sys_consents_vendor-consent-changed";
    }

    /**
     * Event names for Events.AddSystemEventListener and the other listener calls, matched as exact
     * strings since the listener map is keyed by them. Each value is the lowercase group and event
     * joined by underscores with a sys_ prefix.
     */
    public static final class SystemEvents {
        public static String ADS_Initialized = "sys_ads_initialized";

        public static String ADS_INTERSTITIAL_Loading = "sys_ads_interstitial_loading";
        public static String ADS_INTERSTITIAL_Loaded = "sys_ads_interstitial_loaded";
        public static String ADS_INTERSTITIAL_LoadFailed = "sys_ads_interstitial_load-failed";
        public static String ADS_INTERSTITIAL_Shown = "sys_ads_interstitial_shown";
        public static String ADS_INTERSTITIAL_Hidden = "sys_ads_interstitial_hidden";
        public static String ADS_INTERSTITIAL_Clicked = "sys_ads_interstitial_clicked";
        public static String ADS_INTERSTITIAL_Expired = "sys_ads_interstitial_expired";
        public static String ADS_INTERSTITIAL_WillShow = "sys_ads_interstitial_will-show";

        public static String ADS_AD_ImpressionTracked = "sys_ads_ad_impression-tracked";
        public static String ADS_AD_AmountEarned = "sys_ads_ad_amount-earned";
        public static String ADS_AD_MEDIATOR_SDK_Initializing = "sys_ads_ad_mediator_sdk_initializing";
        public static String ADS_AD_MEDIATOR_SDK_Initialized = "sys_ads_ad_mediator_sdk_initialized";
        public static String ADS_AD_MEDIATOR_SDK_InitializeFailed = "sys_ads_ad_mediator_sdk_initialize-failed";

        public static String ADS_REWARDED_VIDEO_Loading = "sys_ads_rewarded_video_loading";
        public static String ADS_REWARDED_VIDEO_Loaded = "sys_ads_rewarded_video_loaded";
        public static String ADS_REWARDED_VIDEO_LoadFailed = "sys_ads_rewarded_video_load-failed";
        public static String ADS_REWARDED_VIDEO_Hidden = "sys_ads_rewarded_video_hidden";
        public static String ADS_REWARDED_VIDEO_Expired = "sys_ads_rewarded_video_expired";
        public static String ADS_REWARDED_VIDEO_Shown = "sys_ads_rewarded_video_shown";
        public static String ADS_REWARDED_VIDEO_Clicked = "sys_ads_rewarded_video_clicked";
        public static String ADS_REWARDED_VIDEO_Rewarded = "sys_ads_rewarded_video_rewarded";
        public static String ADS_REWARDED_VIDEO_NotRewarded = "sys_ads_rewarded_video_not-rewarded";
        public static String ADS_REWARDED_VIDEO_WillShow = "sys_ads_rewarded_video_will-show";

        public static String ADS_BANNER_HouseBanner = "sys_ads_banner_house-banner";
        public static String ADS_BANNER_Loading = "sys_ads_banner_loading";
        public static String ADS_BANNER_Loaded = "sys_ads_banner_loaded";
        public static String ADS_BANNER_LoadFailed = "sys_ads_banner_load-failed";
        public static String ADS_BANNER_Shown = "sys_ads_banner_shown";
        public static String ADS_BANNER_Hidden = "sys_ads_banner_hidden";
        public static String ADS_BANNER_RemoveAds = "sys_ads_banner_remove-ads";
        public static String ADS_BANNER_ModalShown = "sys_ads_banner_modal-shown";
        public static String ADS_BANNER_ModalHidden = "sys_ads_banner_modal-hidden";
        public static String ADS_BANNER_ModalClicked = "sys_ads_banner_modal-clicked";

        public static String AD_TOKENS_Initializing = "sys_ad_tokens_initializing";
        public static String AD_TOKENS_Initialized = "sys_ad_tokens_initialized";
        public static String AD_TOKENS_InitializeFailed = "sys_ad_tokens_initialize-failed";
        public static String AD_TOKENS_TOKEN_ValueChanged = "sys_ad_tokens_token_value-changed";
        public static String AD_TOKENS_TOKEN_RenewCompleted = "sys_ad_tokens_token_renew-completed";
        public static String AD_TOKENS_TOKEN_RenewFailed = "sys_ad_tokens_token_renew-failed";

        public static String ANALYTICS_Initialized = "sys_analytics_initialized";
        public static String ANALYTICS_InitializeFailed = "sys_analytics_initialize-failed";

        public static String CONSENTS_Initializing = "sys_consents_initializing";
        public static String CONSENTS_Initialized = "sys_consents_initialized";
        public static String CONSENTS_InitializeFailed = "sys_consents_initialize-failed";
        public static String CONSENTS_SdkConsentChanged = "sys_consents_sdk-consent-changed";
        public static String CONSENTS_CONSENT_UI_Shown = "sys_consents_consent_ui_shown";
        public static String CONSENTS_CONSENT_UI_Hidden = "sys_consents_consent_ui_hidden";

        public static String CONSOLE_COMMAND_BroadcastWithArguments = "sys_console_command_broadcast-with-arguments";
        public static String CONSOLE_COMMAND_DeepLinkFromApplication = "sys_console_command_deep-link-from-application";
        public static String CONSOLE_COMMAND_DeepLinkFromURL = "sys_console_command_deep-link-from-url";

        public static String DEBUG_RenderDebug = "sys_debug_render-debug";
        public static String DEBUG_KeywordsUpdated = "sys_debug_keywords-updated";

        public static String IN_APP_MESSAGES_Initialized = "sys_in_app_messages_initialized";
        public static String IN_APP_MESSAGES_InitializeFailed = "sys_in_app_messages_initialize-failed";
        /**
         * Unlike its neighbours, this value carries a push-notification prefix, so listeners must
         * use this exact string rather than build it from the in-app messages pattern.
         */
        public static String IN_APP_MESSAGES_MarketingPromo = "sys_push_notification_marketing_promo";
        public static String IN_APP_MESSAGES_ShowCustomMessage = "sys_in_app_messages_show-custom-message";
        public static String IN_APP_MESSAGES_HideCustomMessage = "sys_in_app_messages_hide-custom-message";
        public static String IN_APP_MESSAGES_ShowCustomMessageInIvoryWindow = "sys_in_app_messages_show-custom-message-in-ivory-window";

        public static String HTTP_FILE_DOWNLOAD_Complete = "sys_http_file_download_complete";
        public static String HTTP_FILE_DOWNLOAD_Error = "sys_http_file_download_error";
        public static String HTTP_FILE_DOWNLOAD_Cancelled = "sys_http_file_download_cancelled";
        public static String HTTP_FILE_DOWNLOAD_LoadedFromCache = "sys_http_file_download_loaded-from-cache";
        public static String HTTP_IVORY_REMOTE_CONFIG_Downloaded = "sys_http_remote_config_downloaded";

        public static String IVORY_ApplicationInitialized = "sys_ivory_application-initialized";
        /**
         * The names in this group match the config loading done by LoadConfig and LoadSecureConfig
         * only by string, so a listener for them must already be registered before one of those
         * calls runs.
         */
        public static String IVORY_ConfigLoaded = "sys_ivory_config-loaded";
        public static String IVORY_ConfigLoadFailed = "sys_ivory_config-load-failed";

        public static String NOTIFICATIONS_Initialized = "sys_notifications_initialized";
        public static String NOTIFICATIONS_InitializeFailed = "sys_notifications_initialize-failed";
        public static String NOTIFICATIONS_MESSAGE_Received = "sys_notifications_message_received";
        public static String NOTIFICATIONS_MESSAGE_Clicked = "sys_notifications_message_clicked";
        public static String NOTIFICATIONS_SettingsChanged = "sys_notifications_settings-changed";
        public static String NOTIFICATIONS_SettingsChangedFailed = "sys_notifications_settings-changed-failed";
        public static String NOTIFICATIONS_AUTHORIZATION_Granted = "sys_notifications_authorization_granted";
        public static String NOTIFICATIONS_AUTHORIZATION_NotGranted = "sys_notifications_authorization_not-granted";

        public static String PROFILERS_Initialized = "sys_profilers_initialized";
        public static String PROFILERS_InitializeFailed = "sys_profilers_initialize-failed";

        public static String REMOTE_CONFIGS_Initialized = "sys_remote_configs_initialized";
        public static String REMOTE_CONFIGS_InitializeFailed = "sys_remote_configs_initialize-failed";
        public static String REMOTE_CONFIGS_Downloaded = "sys_remote_configs_downloaded";
        public static String REMOTE_CONFIGS_DownloadFailed = "sys_remote_configs_download-failed";
        public static String REMOTE_CONFIGS_Applied = "sys_remote_configs_applied";
        public static String REMOTE_CONFIGS_ApplyFailed = "sys_remote_configs_apply-failed";

        public static String STORES_Initialized = "sys_stores_initialized";
        public static String STORES_InitializeFailed = "sys_stores_initialize-failed";
        public static String STORES_PRODUCT_Fetched = "sys_stores_product_fetched";
        public static String STORES_PRODUCT_FetchFailed = "sys_stores_product_fetch-failed";
        public static String STORES_PURCHASE_Started = "sys_stores_purchase_started";
        public static String STORES_PURCHASE_Successful = "sys_stores_purchase_successful";
        public static String STORES_PURCHASE_Restored = "sys_stores_purchase_restored";
        public static String STORES_PURCHASE_Failed = "sys_stores_purchase_failed";
        public static String STORES_PURCHASE_Cancelled = "sys_stores_purchase_cancelled";
        public static String STORES_PURCHASE_Deferred = "sys_stores_purchase_deferred";
        public static String STORES_RECEIPT_RefreshSuccessful = "sys_stores_receipt_refresh-successful";
        public static String STORES_RECEIPT_RefreshFailed = "sys_stores_receipt_refresh-failed";
        public static String STORES_RECEIPT_RefreshCompleted = "sys_stores_receipt_refresh-completed";
        public static String STORES_COMPLETE_PURCHASE_Successful = "sys_stores_complete_purchase_successful";
        public static String STORES_COMPLETE_PURCHASE_Failed = "sys_stores_complete_purchase_failed";
        public static String STORES_RESTORE_PURCHASES_Successful = "sys_stores_restore_purchases_successful";
        public static String STORES_RESTORE_PURCHASES_Failed = "sys_stores_restore_purchases_failed";

        public static String SURUS_Initialized = "sys_surus_initialized";
        public static String SURUS_InitializeFailed = "sys_surus_initialize-failed";
        public static String SURUS_USER_REFRESH_Complete = "sys_surus_user_refresh_complete";

        public static String UI_Initialized = "sys_ui_initialized";
        public static String UI_InitializeFailed = "sys_ui_initialize-failed";

        public static String USER_PROFILE_EmailChanged = "sys_user_profile_email-changed";
        public static String USER_PROFILE_EmailConsentChanged = "sys_user_profile_email-consent-changed";
        public static String USER_PROFILE_CountryUpdated = "sys_user_profile_country-updated";
        public static String USER_PROFILE_LocationChanged = "sys_user_profile_location-changed";
        public static String USER_PROFILE_RegionUpdated = "sys_user_profile_region-updated";

        // platform
        public static String PLATFORM_APPLICATION_StartedFromBackground = "sys_platform_application_started-from-background";
        /**
         * The platform and window groups follow the same naming scheme, with a sys_platform_
         * prefix.
         */
        public static String PLATFORM_APPLICATION_StartedFromLaunch = "sys_platform_application_started-from-launch";
        public static String PLATFORM_APPLICATION_GainedFocus = "sys_platform_application_gained-focus";
        public static String PLATFORM_APPLICATION_LostFocus = "sys_platform_application_lost-focus";
        public static String PLATFORM_APPLICATION_WillGainFocus = "sys_platform_application_will-gain-focus";
        public static String PLATFORM_APPLICATION_WillLoseFocus = "sys_platform_application_will-lose-focus";
        public static String PLATFORM_APPLICATION_WillStop = "sys_platform_application_will-stop";
        public static String PLATFORM_APPLICATION_SessionStarted = "sys_platform_application_session-started";
        public static String PLATFORM_APP_TRACKING_AUTHORIZATION_Completed = "sys_platform_app_tracking_authorization_completed";
        public static String PLATFORM_TOS_PP_ConsentGiven = "sys_platform_tos_pp_consent-given";
        public static String PLATFORM_MESSAGE_DIALOG_Shown = "sys_platform_message_dialog_shown";
        public static String PLATFORM_MESSAGE_DIALOG_Hidden = "sys_platform_message_dialog_hidden";
        public static String PLATFORM_INPUT_DIALOG_Shown = "sys_platform_input_dialog_shown";
        public static String PLATFORM_INPUT_DIALOG_Hidden = "sys_platform_input_dialog_hidden";
        public static String PLATFORM_INPUT_DIALOG_PositiveAction = "sys_platform_input_dialog_positive-action";
        public static String PLATFORM_INPUT_DIALOG_NegativeAction = "sys_platform_input_dialog_negative-action";
        public static String PLATFORM_DEVICE_OrientationChanged = "sys_platform_device_orientation-changed";
        public static String PLATFORM_DEVICE_OrientationWillChange = "sys_platform_device_orientation-will-change";
        public static String PLATFORM_URL_Opened = "sys_platform_url_opened";
        public static String PLATFORM_URL_OpenFailed = "sys_platform_url_open-failed";
        public static String PLATFORM_WEBVIEW_Opened = "sys_platform_webview_opened";
        public static String PLATFORM_WEBVIEW_Closed = "sys_platform_webview_closed";
        public static String PLATFORM_FILE_MoveDialogCancelled = "sys_platform_file_move-dialog-cancelled";
        public static String PLATFORM_FILE_MoveDialogFailed = "sys_platform_file_move-dialog-failed";
        public static String PLATFORM_FILE_MoveDialogSuccessful = "sys_platform_file_move-dialog-successful";

        // windows
        public static String PLATFORM_WINDOW_Created = "sys_platform_window_created";
        public static String PLATFORM_WINDOW_Destroyed = "sys_platform_window_destroyed";
        public static String PLATFORM_WINDOW_Shown = "sys_platform_window_shown";
        public static String PLATFORM_WINDOW_WillShow = "sys_platform_window_will-show";
        public static String PLATFORM_WINDOW_Hidden = "sys_platform_window_hidden";
        public static String PLATFORM_WINDOW_WillHide = "sys_platform_window_will-hide";
    }

    /**
     * Metric names to pass to the Metrics getters. STORES_RECEIPT_RefreshCompleted shares its
     * string with the SystemEvents field of the same name.
     */
    public static final class SystemMetrics {
        public static String ADS_INTERSTITIAL_ShownCount = "sys_ads_interstitial_shown-count";
        public static String ADS_INTERSTITIAL_ShownCTimestamp = "sys_ads_interstitial_shown-ctimestamp";
        public static String ADS_AD_ImpressionCount = "sys_ads_ad_impression-count";
        public static String APPLICATION_LaunchCount = "sys_application_launch-count";
        public static String APPLICATION_ResumeCount = "sys_application_resume-count";
        public static String APPLICATION_FirstLaunchSTimestamp = "sys_application_first-launch-stimestamp";
        public static String SESSION_LaunchCTimestamp = "sys_session_launch-ctimestamp";
        public static String SESSION_PreviousLaunchCTimestamp = "sys_session_previous_launch-ctimestamp";
        public static String SESSION_ResumeCTimestamp = "sys_session_resume-ctimestamp";
        public static String SESSION_ResumeCount = "sys_session_resume-count";
        public static String STORES_RECEIPT_RefreshCompleted = "sys_stores_receipt_refresh-completed";
    }

    /**
     * In-app message identifiers are display-style names with spaces rather than the sys_ prefixed
     * ids, so they must be passed exactly as written.
     */
    public static final class SystemInAppMessages {
        public static String IN_APP_MESSAGE_MarketingPromo = "Maple Media Marketing Promo";
        public static String IN_APP_MESSAGE_MarketingModal = "Maple Media Modal Popup";
        public static String IN_APP_MESSAGE_AppTrackingPrePrompt = "App Tracking Pre Prompt";
    }

    //
    // Ivory Java API
    //

    public static class ConsentHelper
    {
        /**
         * The helper classes are static nested classes, so callers reach them without going
         * through Ivory_Java.Instance; each of these methods is a single native call.
         */
        public static native boolean ShowPrivacyCenter();
        public static native String GetPrivacyCenterText();
        public static native boolean ShowPrivacyPolicyWebView();
        public static native String GetPrivacyPolicyURL();
        public static native boolean ShowDSARWebView();
    }

    /**
     * Static analytics entry points. The overloads that take SDK names go to private natives, and
     * the rest go through Instance.Analytics.
     */
    public static class AnalyticsHelper
    {
        /**
         * Forwards both strings unchanged to the private native counterpart.
         */
        public static void SetUserId(String userId, String nativeSdkName)
        {
            AnalyticsHelper.SetUserIdNative(userId, nativeSdkName);
        }
        public static void SetUserProperty(String name, String value, String nativeSdkNames)
        {
            AnalyticsHelper.SetUserPropertyNative(name, value, nativeSdkNames);
        }
        public static void LogEvent(String eventName, String nativeSdkNames)
        {
            AnalyticsHelper.LogEventNative(eventName, nativeSdkNames);
        }
        /**
         * A Bundle that fails to convert still gets its event logged, just without data. The
         * JSONException is swallowed and json stays null, which TextUtils.isEmpty treats as empty.
         */
        public static void LogEvent(String eventName, String nativeSdkNames, Bundle eventData)
        {
            String json = null;

            // The try covers only the conversion, so failures in the native call below are not
            // caught here.
            try { json = JSONHelper.BundleToJsonString(eventData); } catch (JSONException e) {}

            // TextUtils.isEmpty is true for both null and an empty string, so either outcome
            // selects the data-less native overload.
            if (TextUtils.isEmpty(json))
            {
                AnalyticsHelper.LogEventNative(eventName, nativeSdkNames);
            }
            else
            {
                AnalyticsHelper.LogEventNative(eventName, nativeSdkNames, json);
            }
        }

        /**
         * Delegates to the instance binding, so this path depends on Ivory_Java.Instance having
         * been initialized, which happens on first use of the enum.
         */
        public static void LogEvent(String eventName)
        {
            Ivory_Java.Instance.Analytics.LogEvent(eventName);
        }
        /**
         * Follows the same fallback as the SDK-named overload: for example, a Bundle whose
         * conversion throws logs eventName alone through Analytics.LogEvent(String).
         */
        public static void LogEvent(String eventName, Bundle eventData)
        {
            String json = null;

            try { json = JSONHelper.BundleToJsonString(eventData); } catch (JSONException e) {}

            if (TextUtils.isEmpty(json))
            {
                Ivory_Java.Instance.Analytics.LogEvent(eventName);
            }
            else
            {
                Ivory_Java.Instance.Analytics.LogEvent(eventName, json);
            }
        }
        /**
         * Maps each constant to a lowercase value under the purchase_status user property, so IAP
         * becomes "iap". A null argument throws NullPointerException at the switch.
         */
        public static void SetPurchaseStatusUserProperty(PurchaseStatus purchaseStatus)
        {
            switch (purchaseStatus)
            {
                case Free:
                    Ivory_Java.Instance.Analytics.SetUserProperty("purchase_status", "free");
                    break;

                case Subscriber:
                    Ivory_Java.Instance.Analytics.SetUserProperty("purchase_status", "subscriber");
                    break;

                case IAP:
                    Ivory_Java.Instance.Analytics.SetUserProperty("purchase_status", "iap");
                    break;
            }
        }

        /**
         * These private natives back the public wrappers above; the two LogEventNative overloads
         * need JNI long symbol names to be told apart.
         */
        private static native void SetUserIdNative(String userId, String nativeSdkName);
        private static native void SetUserPropertyNative(String name, String value, String nativeSdkNames);
        private static native void LogEventNative(String eventName, String nativeSdkNames);
        private static native void LogEventNative(String eventName, String nativeSdkNames, String eventData);
    }

    /**
     * Receives a completion state string from native code, as passed to StartModuleProcess.
     */
    public interface CompletionListener
    {
        public void invoke(String completionState);
    }

    /**
     * Receives an action identifier and tag, as passed to StartModuleProcess.
     */
    public interface ActionListener
    {
        public void invoke(String actionIdentifier, String actionTag);
    }

    /**
     * Sent to native code by ordinal through UserProfile.SetAppSubscriptionStatus: NonSubscriber
     * 0, Subscriber 1, ReturningNonSubscriber 2.
     */
    public enum SubscriptionStatus
    {
        NonSubscriber,
        Subscriber,
        ReturningNonSubscriber
    }

    /**
     * Receives an event name and payload; registrations are grouped by the tag given to
     * AddListenerWithIdentifier.
     */
    public interface ListenerWithIdentifier
    {
        public void invoke(String name, String payload);
    }

    /**
     * Passed to AddOneTimeListener or to an Emit overload that takes a listener; it receives the
     * event name and payload.
     */
    public interface OneTimeListener
    {
        public void invoke(String name, String payload);
    }

    /**
     * In EventsBinding's use, returning true ends the registration and false keeps it for later
     * events.
     */
    public interface RemovableListener
    {
        public boolean invoke(String name, String payload);
    }

    /**
     * Held in EventsBinding's Java map and called from the single native removable listener
     * registered for its event name.
     */
    public interface SystemEventListener
    {
        public void invoke(String name, String payload);
    }

    //
    // Ivory Java Core API
    //

    public native boolean LoadConfig(String path);
    /**
     * LoadConfig above and this method are declared on the enum itself and called through
     * Ivory_Java.Instance. Each takes a path and returns the native boolean result.
     */
    public native boolean LoadSecureConfig(String path);
}
