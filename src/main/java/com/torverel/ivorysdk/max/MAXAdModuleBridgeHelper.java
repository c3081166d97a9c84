/*
 * Bridges the shared ad module to AppLovin MAX on Android: it configures the AppLovin SDK and the
 * mediated networks, then creates, loads, shows and destroys banner, interstitial and rewarded ads
 * and passes their events up to the base class. Initialize must run first; it applies consent and
 * ad tokens, subscribes to consent and token change events, and starts SDK initialization either
 * at once or after ad token renewal completes, with FinishSDKInitialization reporting readiness.
 * LoadConfig fills the mute, location and banner color fields that Initialize and LoadBanner read
 * later. Each ad is wrapped in a reference object that the Show, Hide, Reload and Unload methods
 * cast back to its MAX type, and onAdRevenuePaid turns each paid impression on those ads into a
 * JSON payload for impression tracking.
 */
package com.torverel.ivorysdk.max;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.MRAIDPolicy;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.privacy.model.CCPA;
import com.chartboost.sdk.privacy.model.GDPR;
import com.facebook.ads.AdSettings;
import com.hyprmx.android.sdk.consent.ConsentStatus;
import com.hyprmx.android.sdk.core.HyprMX;
import com.inmobi.sdk.InMobiSdk;
import com.ironsource.mediationsdk.IronSource;
import com.torverel.ivorysdk.core.AdModuleBridgeHelper;
import com.torverel.ivorysdk.core.BannerReference;
import com.torverel.ivorysdk.core.Ivory_Java;
import com.torverel.ivorysdk.core.PlatformHelper;
import com.mobilefuse.sdk.MobileFuse;
import com.mobilefuse.sdk.MobileFuseTargetingData;
import com.mobilefuse.sdk.privacy.MobileFusePrivacyPreferences;
import com.uid2.securesignals.gma.UID2MediationAdapter;
import com.unity3d.ads.metadata.MetaData;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for MAX integration
 */
public class MAXAdModuleBridgeHelper extends AdModuleBridgeHelper implements MaxAdRevenueListener
{
    /**
     * Applied to the AppLovin settings in Initialize; defaults to muted unless LoadConfig reads
     * "mute_audio" as false.
     */
    private boolean _muteAudio = true;
    /**
     * Read only in FinishSDKInitialization, where it decides whether Amazon registration may use
     * geolocation.
     */
    private boolean _locationCollection = false;
    /**
     * ~0 is all bits set and acts as the "no color configured" marker that LoadBanner checks. A
     * configured opaque white (a, r, g, b all 1.0) converts to the same value, so it also leaves
     * the banner background untouched.
     */
    private int _backgroundColor = ~0;
    /**
     * Created in Initialize, just before the ad tokens are first pushed to the SDKs.
     */
    private UID2MediationAdapter _uid2MediationGAMAdapter;

    // Completes initialization once the AppLovin SDK is ready.
    private void FinishSDKInitialization()
    {
        // Runs from the AppLovin initialization callback, so the activity is fetched again here
        // rather than captured. If it is gone or finishing, the method returns before
        // OnInitializedNative, and readiness is never reported for this initialization.
        Activity activity = PlatformHelper.Instance.GetActivity();
        if (activity == null || activity.isFinishing())
            return;

        // Every callback in this lifecycle listener is empty. It is registered on the Application,
        // so it observes all of the app's activities, not just the current one.
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
        {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle)
            {

            }

            @Override
            public void onActivityStarted(Activity activity)
            {

            }

            @Override
            public void onActivityResumed(Activity activity)
            {
            }

            @Override
            public void onActivityPaused(Activity activity)
            {
            }

            @Override
            public void onActivityStopped(Activity activity)
            {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle)
            {

            }

            @Override
            public void onActivityDestroyed(Activity activity)
            {

            }
        });


        // Set Amazon bidder used with the waterfall info.
        if (TrySettingAdNetworkInitialized("AmazonPublisherServices"))
        {
            // Stays null when the manifest has no "APSApplicationId" entry or the package lookup
            // fails. Either case skips Amazon setup below.
            String apsAppId = null;
            try
            {
                ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                // Meta-data values may be parsed as numbers or strings, so the object is converted
                // with toString rather than cast.
                Object apsAppIdObj = applicationInfo.metaData.get("APSApplicationId");
                if (apsAppIdObj != null)
                    apsAppId = apsAppIdObj.toString();
            }
            catch (PackageManager.NameNotFoundException e)
            {
                PlatformHelper.Instance.LogErrorNative(e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
            }

            // An empty id is treated the same as a missing one: Amazon is not registered, although
            // it has already been marked initialized above.
            if (apsAppId != null && !apsAppId.isEmpty())
            {
                // Registration must come before the network info, MRAID and geolocation settings
                // that follow, so those apply to the registered instance.
                AdRegistration.getInstance(apsAppId, activity.getApplicationContext());
                AdRegistration.setAdNetworkInfo(new DTBAdNetworkInfo(DTBAdNetwork.MAX));
                AdRegistration.setMRAIDSupportedVersions(new String[] { "1.0", "2.0", "3.0" });
                AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);

                // Geolocation is only switched on when the config enabled it; otherwise it is left
                // at the SDK's own setting.
                if (_locationCollection)
                    AdRegistration.useGeoLocation(true);
            }
        }

        // Mark AppLovin as initialized.
        TrySettingAdNetworkInitialized("AppLovin");

        // Comes last, so the base module learns of readiness only after the Amazon and AppLovin
        // network flags are set.
        OnInitializedNative();
    }

    // Called to assign settings specific to this module.
    @Override
    protected boolean LoadConfig(String config)
    {
        // Module-specific keys are read only when the base class accepts the config; a rejected
        // config returns false and leaves every field at its previous value.
        if (super.LoadConfig(config))
        {
            try
            {
                // Each key is optional and is read only when present, so a partial config keeps
                // the defaults for the rest.
                JSONObject rootObject = new JSONObject(config);
                if (rootObject.has("mute_audio"))
                    _muteAudio = rootObject.getBoolean("mute_audio");
                // Verbose logging is stored as a persistent debug flag rather than a field;
                // Initialize and RenderDebug read it from there.
                if (rootObject.has("verbose_logging"))
                    Ivory_Java.Instance.UserProfile.SetDebugFlagActive("max_verbose_logging", rootObject.getBoolean("verbose_logging"));
                if (rootObject.has("location_collection"))
                    _locationCollection = rootObject.getBoolean("location_collection");

                // The color is used only when the value is a JSON object. A missing "a", "r", "g"
                // or "b" key throws, and the handler below logs it.
                if (rootObject.has("banner_background_color") && rootObject.get("banner_background_color") instanceof JSONObject)
                {
                    JSONObject colorObject = rootObject.getJSONObject("banner_background_color");
                    // Example: {"a":1,"r":0,"g":0,"b":0} gives opaque black, 0xFF000000, as traced
                    // in ARGBtoColorInt.
                    _backgroundColor = ARGBtoColorInt((float) colorObject.getDouble("a"), (float) colorObject.getDouble("r"), (float) colorObject.getDouble("g"), (float) colorObject.getDouble("b"));
                }
            }
            catch (JSONException e)
            {
                // A parse error stops reading at the failing key but still counts as success: keys
                // read before it stay applied.
                PlatformHelper.Instance.LogErrorNative(e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
            }
            return true;
        }
        return false;
    }

    // Updates the ad tokens data passed to AppLovin, InMobi and MobileFuse.
    private void UpdateAdTokens()
    {
        // The try covers only the AppLovin and InMobi updates; the MobileFuse calls after it still
        // run when JSON building fails.
        try
        {
            // UID2 token.
            Activity activity = PlatformHelper.Instance.GetActivity();
            // The UID2 token reaches AppLovin only while an activity exists. Later token change
            // events call this again through the main thread handler.
            if (activity != null)
                AppLovinSdk.getInstance(activity).getSettings().setExtraParameter("uid2_token", Ivory_Java.Instance.AdTokens.GetAdToken("UID2"));

            // InMobi supported tokens.
            JSONObject jsonObject = new JSONObject();
            String liveRampKey = Ivory_Java.Instance.RemoteConfigs.GetStringValue("inmobi_liveramp_key");
            // Remote config may rename the JSON keys InMobi receives; an empty value falls back to
            // the built-in names "live Ramp" and "id5".
            jsonObject.put(liveRampKey.isEmpty() ? "live Ramp" : liveRampKey, Ivory_Java.Instance.AdTokens.GetAdToken("ATS"));
            String id5Key = Ivory_Java.Instance.RemoteConfigs.GetStringValue("inmobi_id5_key");
            jsonObject.put(id5Key.isEmpty() ? "id5" : id5Key, Ivory_Java.Instance.AdTokens.GetAdToken("ID5"));
            InMobiSdk.setPublisherProvidedUnifiedId(jsonObject);
        }
        catch (JSONException e)
        {
            PlatformHelper.Instance.LogErrorNative(e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
        }

        // MobileFuse gets the UID2 and ATS tokens keyed by identity domain, independent of the
        // InMobi key names above.
        MobileFuseTargetingData.setExtendedUserId("uidapi.com", Ivory_Java.Instance.AdTokens.GetAdToken("UID2"));
        MobileFuseTargetingData.setExtendedUserId("liveramp.com", Ivory_Java.Instance.AdTokens.GetAdToken("ATS"));
    }

    // Pushes the current targeting consent to AppLovin and the mediated networks.
    private void UpdateUserConsent()
    {
        // Reads the activity at call time, so consent events that arrive later still target
        // whatever activity is current.
        UpdateUserConsent(PlatformHelper.Instance.GetActivity());
    }

    /**
     * Maps the Targeting consent status onto each network's own privacy API. With no activity
     * nothing is changed, because most of these calls need a context.
     */
    private void UpdateUserConsent(Activity activity)
    {
        if (activity == null)
            return;

        // Only the Targeting category decides ad consent here; other consent categories are not
        // read.
        switch (Ivory_Java.Instance.Consents.GetUserConsentStatus(Ivory_Java.ConsentCategory.Targeting))
        {
            // Given consent clears AppLovin, Facebook and HyprMX limits for any UI type; the inner
            // switch then adds regulation-specific settings only for GDPR and CPRA.
            case ConsentGiven:
            {
                AppLovinPrivacySettings.setHasUserConsent(true, activity);
                // An empty options array removes any earlier data processing restriction, undoing
                // the "LDU" setting applied in the not-given branch.
                AdSettings.setDataProcessingOptions(new String[]{ });
                HyprMX.INSTANCE.setConsentStatus(ConsentStatus.CONSENT_GIVEN);

                // Any UI type other than GDPR or CPRA falls through this switch without changes,
                // so Chartboost, IronSource, Unity and MobileFuse keep their previous state.
                switch (Ivory_Java.Instance.Consents.GetConsentUIType())
                {
                    case GDPR:
                    {
                        Chartboost.addDataUseConsent(activity, new GDPR(GDPR.GDPR_CONSENT.BEHAVIORAL));
                        IronSource.setConsent(true);

                        MetaData metaData = new MetaData(activity);
                        metaData.set("gdpr.consent", true);
                        metaData.commit();
                        break;
                    }
                    // Under CPRA, consent is expressed as allowing sale: AppLovin do-not-sell off,
                    // Chartboost opt-in, IronSource "do_not_sell" false.
                    case CPRA:
                    {
                        AppLovinPrivacySettings.setDoNotSell(false, activity);
                        Chartboost.addDataUseConsent(activity, new CCPA(CCPA.CCPA_CONSENT.OPT_IN_SALE));
                        IronSource.setMetaData("do_not_sell", "false");

                        MetaData metaData = new MetaData(activity);
                        metaData.set("privacy.consent", true);
                        metaData.commit();

                        // MobileFuse also receives the stored IAB US privacy string; an empty
                        // string is passed when none was saved.
                        MobileFuse.setPrivacyPreferences(
                            new MobileFusePrivacyPreferences.Builder()
                                .setSubjectToCoppa(false)
                                .setDoNotTrack(false)
                                .setUsPrivacyConsentString(PlatformHelper.Instance.GetPersistentData("IABUSPrivacy_String", ""))
                                .build()
                        );
                        break;
                    }
                }
                break;
            }
            // Mirrors the given branch with every value reversed, and Facebook is switched to
            // limited data use.
            case ConsentNotGiven:
            {
                AppLovinPrivacySettings.setHasUserConsent(false, activity);
                AdSettings.setDataProcessingOptions(new String[] { "LDU" }, 0, 0);
                HyprMX.INSTANCE.setConsentStatus(ConsentStatus.CONSENT_DECLINED);

                switch (Ivory_Java.Instance.Consents.GetConsentUIType())
                {
                    case GDPR:
                    {
                        Chartboost.addDataUseConsent(activity, new GDPR(GDPR.GDPR_CONSENT.NON_BEHAVIORAL));
                        IronSource.setConsent(false);

                        MetaData metaData = new MetaData(activity);
                        metaData.set("gdpr.consent", false);
                        metaData.commit();
                        break;
                    }
                    case CPRA:
                    {
                        // Under CPRA, refusal means opting out of sale in AppLovin, Chartboost and
                        // IronSource, and do-not-track in MobileFuse.
                        AppLovinPrivacySettings.setDoNotSell(true, activity);
                        Chartboost.addDataUseConsent(activity, new CCPA(CCPA.CCPA_CONSENT.OPT_OUT_SALE));
                        IronSource.setMetaData("do_not_sell", "true");

                        MobileFuse.setPrivacyPreferences(
                            new MobileFusePrivacyPreferences.Builder()
                                .setSubjectToCoppa(false)
                                .setDoNotTrack(true)
                                .setUsPrivacyConsentString(PlatformHelper.Instance.GetPersistentData("IABUSPrivacy_String", ""))
                                .build()
                        );

                        MetaData metaData = new MetaData(activity);
                        metaData.set("privacy.consent", false);
                        metaData.commit();
                        break;
                    }
                }
                break;
            }
            // With no answer yet, only HyprMX is told the status is unknown; AppLovin and the
            // other networks keep whatever was set before.
            case ValueUnavailable:
            case NotSet:
            {
                HyprMX.INSTANCE.setConsentStatus(ConsentStatus.CONSENT_STATUS_UNKNOWN);
                break;
            }
        }
    }

    // Start the initialization process.
    @Override
    protected boolean Initialize(Activity activity, String sdkKey)
    {
        // A missing Consents module only raises a warning. Initialization continues, and the
        // consent applied below is whatever status is available now.
        if (!Ivory_Java.Instance.Consents.IsReady())
            Ivory_Java.Instance.Debug.AddWarning("MAX Initialize is called but Consents modules is not initialized.", false);

        // A manifest SDK key is reported as an error; the key passed in sdkKey is the one used for
        // initialization.
        if (!PlatformHelper.Instance.GetManifestValue("applovin.sdk.key").isEmpty())
            Ivory_Java.Instance.Debug.AddError("applovin.sdk.key found in AndroidManifest.xml! It must be removed.", true);

        // Consent is applied before the SDK starts so the first ad requests already carry it.
        UpdateUserConsent(activity);
        Ivory_Java.Instance.Events.AddSystemEventListener(Ivory_Java.SystemEvents.CONSENTS_SdkConsentChanged, (t, args) -> {
            // The update is posted to the main looper, so it runs on the UI thread whichever
            // thread raised the consent event.
            new Handler(Looper.getMainLooper()).post(MAXAdModuleBridgeHelper.this::UpdateUserConsent);
        });

        // The same configuration object serves both initialization paths below, including the
        // deferred one inside the listener.
        AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration.builder(sdkKey, activity)
                .setMediationProvider("max")
                .build();

        AppLovinSdk appLovinSdk = AppLovinSdk.getInstance(activity);

        // Logging and mute settings are applied before initialize is called, so they are in effect
        // from SDK start.
        appLovinSdk.getSettings().setVerboseLogging(Ivory_Java.Instance.UserProfile.IsDebugFlagActive("max_verbose_logging", false));
        appLovinSdk.getSettings().setMuted(_muteAudio);

        // UID2 support.
        _uid2MediationGAMAdapter = new UID2MediationAdapter();

        // Tokens are pushed once now and again on every token value change, each time on the main
        // thread.
        UpdateAdTokens();
        Ivory_Java.Instance.Events.AddSystemEventListener(Ivory_Java.SystemEvents.AD_TOKENS_TOKEN_ValueChanged, (t, args) -> {
            new Handler(Looper.getMainLooper()).post(MAXAdModuleBridgeHelper.this::UpdateAdTokens);
        });

        // Check if init should wait for ad tokens. If ad tokens is being renewed then register for an event to continue initialization when token renew completes.
        if (Ivory_Java.Instance.RemoteConfigs.GetBooleanValue("ivory_max_init_wait_for_ad_tokens", true) && Ivory_Java.Instance.AdTokens.IsRenewingTokens())
        {
            // While tokens are renewing, SDK initialization waits for a renewal-complete event
            // that reports no renewal still running. The listener returns true once it has started
            // initialization and false while renewal is still in progress.
            Ivory_Java.Instance.Events.SystemAddRemovableListener(Ivory_Java.SystemEvents.AD_TOKENS_TOKEN_RenewCompleted, (name, data) -> {
                if (!Ivory_Java.Instance.AdTokens.IsRenewingTokens())
                {
                    AppLovinSdk.getInstance(activity).initialize(initConfig, new AppLovinSdk.SdkInitializationListener() {
                        @Override
                        public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
                        {
                            FinishSDKInitialization();
                        }
                    });
                    return true;
                }
                return false;
            });
        }
        else
        {
            // Default path: with the wait disabled by remote config, or no renewal running, the
            // SDK starts at once.
            AppLovinSdk.getInstance(activity).initialize(initConfig, new AppLovinSdk.SdkInitializationListener() {
                @Override
                public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
                {
                    FinishSDKInitialization();
                }
            });
        }

        // Returns true even while initialization is deferred or pending; readiness is reported
        // later through FinishSDKInitialization.
        return true;
    }

    @Override
    protected void RenderDebug()
    {
        // Adds MAX controls under the base module's debug output; each button acts on the SDK at
        // once and nothing here is saved, except the verbose logging flag.
        super.RenderDebug();

        if (Ivory_Java.Instance.Debug.ImGuiButton("Show Mediation Debugger"))
            AppLovinSdk.getInstance(PlatformHelper.Instance.GetApplication()).showMediationDebugger();
        if (Ivory_Java.Instance.Debug.ImGuiButton("Enable Creative Debugger"))
            AppLovinSdk.getInstance(PlatformHelper.Instance.GetApplication()).getSettings().setCreativeDebuggerEnabled(true);

        boolean max_verbose = Ivory_Java.Instance.UserProfile.IsDebugFlagActive("max_verbose_logging", false);
        // The checkbox returns its new state; a change flips the stored flag and the live SDK
        // setting together, so both stay in sync.
        if (Ivory_Java.Instance.Debug.ImGuiCheckbox("Verbose Logging", max_verbose) != max_verbose)
        {
            Ivory_Java.Instance.UserProfile.SetDebugFlagActive("max_verbose_logging", !max_verbose);
            AppLovinSdk.getInstance(PlatformHelper.Instance.GetApplication()).getSettings().setVerboseLogging(!max_verbose);
        }

        // There is no matching unmute control; muting lasts until the settings change again.
        if (Ivory_Java.Instance.Debug.ImGuiButton("Mute Audio"))
            AppLovinSdk.getInstance(PlatformHelper.Instance.GetApplication()).getSettings().setMuted(true);

        if (Ivory_Java.Instance.Debug.ImGuiCollapsingHeader("AppLovinPrivacySettings"))
        {
            Ivory_Java.Instance.Debug.ImGuiTextWrapped("hasUserConsent:" + AppLovinPrivacySettings.hasUserConsent(PlatformHelper.Instance.GetApplication()));
            Ivory_Java.Instance.Debug.ImGuiTextWrapped("isUserConsentSet:" + AppLovinPrivacySettings.isUserConsentSet(PlatformHelper.Instance.GetApplication()));
            Ivory_Java.Instance.Debug.ImGuiTextWrapped("isDoNotSell:" + AppLovinPrivacySettings.isDoNotSell(PlatformHelper.Instance.GetApplication()));
            Ivory_Java.Instance.Debug.ImGuiTextWrapped("isDoNotSellSet:" + AppLovinPrivacySettings.isDoNotSellSet(PlatformHelper.Instance.GetApplication()));
        }
    }

    /**
     * Banners for this module are wrapped in a SingleBannerAdInstance, which receives this helper
     * along with the per-slot arrays.
     */
    @Override
    protected BannerAdInstance CreateBannerAdInstance(
            String name,
            float adWidth,
            float adHeight,
            String[] adUnitId,
            float[] width,
            float[] height,
            String[] bidderName,
            String[] bidderParamsJSON)
    {
        return new SingleBannerAdInstance(this, name, adWidth, adHeight, adUnitId, width, height, bidderName, bidderParamsJSON);
    }

    // Creates and starts loading a new banner ad.
    @Override
    protected BannerReference LoadBanner(
            Activity activity,
            String adUnitId,
            float width,
            float height,
            String bidderName,
            JSONObject bidderInfo)
    {
        // A requested size of at least 300x250 selects the MREC format; anything smaller, such as
        // 320x50, uses the default banner format.
        MaxAdView adView = null;
        if (width >= 300 && height >= 250)
            adView = new MaxAdView(adUnitId, MaxAdFormat.MREC, activity);
        else
            adView = new MaxAdView(adUnitId, activity);

        // The view starts hidden with auto refresh stopped, so a loaded banner stays invisible and
        // static until ShowBanner makes it visible and starts refresh.
        adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
        adView.setVisibility(View.GONE);
        adView.stopAutoRefresh();

        // The reference wraps the view and is what every later banner call receives, so the
        // MaxAdView can be recovered by casting GetBannerView.
        final MAXBannerReference adReference = new MAXBannerReference(adView, this);

        // Size is given in density-independent units and scaled to pixels: 320 wide at a density
        // of 2.0 becomes 640 px, truncated to an int.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(width * _displayDensity), (int)(height * _displayDensity));
        params.gravity = Gravity.CENTER;
        adView.setLayoutParams(params);

        // The background is set only when LoadConfig read a color; otherwise the view keeps its
        // default.
        if (_backgroundColor != ~0)
            adView.setBackgroundColor(_backgroundColor);

        adView.setRevenueListener(this);

        // The Amazon bidder path is taken only when both the bidder name and its info are present;
        // otherwise the ad loads straight from MAX.
        if (bidderName != null && bidderName.equals("AmazonPublisherServices") && bidderInfo != null)
        {
            APSMAXBannerBidderHelper apsBidder;
            try
            {
                // The bidder info must hold integer "width" and "height" and a "slotUUID" string.
                // If any is missing, the banner falls back to a plain MAX load and its reference
                // is still returned.
                apsBidder = new APSMAXBannerBidderHelper(adReference, bidderInfo.getInt("width"), bidderInfo.getInt("height"), bidderInfo.getString("slotUUID"));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                adView.loadAd();
                return adReference;
            }

            // In this path the view is not loaded here; the Amazon helper receives the reference
            // and is responsible for triggering the load.
            apsBidder.LoadBidderAd();
        }
        else
            adView.loadAd();

        return adReference;
    }

    // Starts loading a new banner ad.
    @Override
    protected boolean ReloadBanner(BannerReference bannerRef)
    {
        ((MaxAdView) bannerRef.GetBannerView()).loadAd();
        return true;
    }

    // Removes the current banner ad.
    @Override
    protected void UnloadBanner(BannerReference bannerRef)
    {
        ((MaxAdView) bannerRef.GetBannerView()).destroy();
    }

    // Shows the current banner ad.
    @Override
    protected boolean ShowBanner(BannerReference bannerRef)
    {
        // Visibility and auto refresh change together, so a hidden banner never refreshes in the
        // background; the base class is then told the banner is shown.
        MaxAdView ad = (MaxAdView) bannerRef.GetBannerView();
        ad.setVisibility(View.VISIBLE);
        ad.startAutoRefresh();
        OnBannerShown(bannerRef);
        return true;
    }

    // Hides the current banner ad.
    @Override
    protected boolean HideBanner(BannerReference bannerRef)
    {
        // Reverses ShowBanner in the same order; the view stays attached and loaded, so it can be
        // shown again without reloading.
        MaxAdView ad = (MaxAdView) bannerRef.GetBannerView();
        ad.setVisibility(View.GONE);
        ad.stopAutoRefresh();
        OnBannerHidden(bannerRef);
        return true;
    }

    // Returns true if the current banner ad is shown, false otherwise.
    @Override
    protected boolean IsBannerShown(BannerReference bannerRef)
    {
        // Shown state is read from the view itself, not stored, so it matches what ShowBanner and
        // HideBanner last set.
        return ((MaxAdView) bannerRef.GetBannerView()).getVisibility() == View.VISIBLE;
    }

    // Records the banner ad as loaded.
    protected final void OnBannerLoaded(MAXBannerReference adReference)
    {
        // The banner callbacks below are final pass-throughs that give the reference objects
        // access to the base class's protected handlers.
        super.OnBannerLoaded(adReference);
    }

    // Records the banner ad as failed to load.
    protected final void OnBannerLoadFailed(MAXBannerReference adReference, String errorMessage)
    {
        super.OnBannerLoadFailed(adReference, errorMessage);
    }

    // Sets the pause state for the app.
    protected final void OnBannerModalShown(MAXBannerReference adReference)
    {
        super.OnBannerModalShown(adReference);
    }

    // Sets the pause state for the app.
    protected final void OnBannerModalHidden(MAXBannerReference adReference)
    {
        super.OnBannerModalHidden(adReference);
    }

    // Records banner ad clicked engagement.
    protected final void OnBannerModalClicked(MAXBannerReference adReference)
    {
        super.OnBannerModalClicked(adReference);
    }

    @Override
    protected Object LoadInterstitial(Activity activity, String adUnitId, String bidderName, JSONObject bidderInfo)
    {
        // Interstitials are created only for the current activity; a stale or other activity gets
        // null and no ad object.
        if (activity != PlatformHelper.Instance.GetActivity())
            return null;

        MaxInterstitialAd max_ad = new MaxInterstitialAd(adUnitId, activity);
        final MAXInterstitialReference adReference = new MAXInterstitialReference(max_ad, this);
        // Each interstitial reports paid revenue to this helper's onAdRevenuePaid.
        max_ad.setRevenueListener(this);

        if (bidderName != null && bidderName.equals("AmazonPublisherServices") && bidderInfo != null)
        {
            APSMAXInterstitialBidderHelper apsBidder;
            try
            {
                // "isVideo" is optional and defaults to false, while a missing "slotUUID" falls
                // back to a plain MAX load, as with banners.
                apsBidder = new APSMAXInterstitialBidderHelper(adReference, bidderInfo.optBoolean("isVideo", false), bidderInfo.getString("slotUUID"));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                max_ad.loadAd();
                return adReference;
            }

            apsBidder.LoadBidderAd();
        }
        else
            max_ad.loadAd();

        return adReference;
    }

    // Starts loading the interstitial ad.
    @Override
    protected boolean ReloadInterstitial(Object interstitialRef)
    {
        ((MAXInterstitialReference) interstitialRef).GetInterstitialAd().loadAd();
        // Unlike the first load, a reload also tells the base class the interstitial is loading
        // again.
        super.OnInterstitialLoading(interstitialRef);
        return true;
    }

    // Removes the current interstitial ad.
    @Override
    protected void UnloadInterstitial(Object interstitialRef)
    {
        ((MAXInterstitialReference) interstitialRef).GetInterstitialAd().destroy();
    }

    // Shows the current interstitial ad.
    @Override
    protected boolean ShowInterstitial(Object interstitialRef)
    {
        MaxInterstitialAd ad = ((MAXInterstitialReference) interstitialRef).GetInterstitialAd();
        // Shows only when MAX reports the ad is ready; otherwise it returns false and nothing is
        // displayed.
        if (ad.isReady())
        {
            ad.showAd();
            return true;
        }
        return false;
    }

    // Returns true if an interstitial ad was loaded and can be shown.
    @Override
    protected boolean IsInterstitialLoaded(Object interstitialRef)
    {
        return ((MAXInterstitialReference) interstitialRef).GetInterstitialAd().isReady();
    }

    // Records the interstitial ad as loaded.
    protected final void OnInterstitialLoaded(MAXInterstitialReference adReference)
    {
        // These final pass-throughs let the interstitial reference forward MAX events into the
        // base class.
        super.OnInterstitialLoaded(adReference);
    }

    // Records the interstitial ad as failed to load.
    protected final void OnInterstitialLoadFailed(MAXInterstitialReference adReference, String errorMessage)
    {
        super.OnInterstitialLoadFailed(adReference, errorMessage);
    }

    // Sets the pause state for game engines that support it.
    protected final void OnInterstitialWillShow(MAXInterstitialReference adReference)
    {
        super.OnInterstitialWillShow(adReference);
    }

    // Sets the pause state for game engines that support it.
    protected final void OnInterstitialShown(MAXInterstitialReference adReference)
    {
        super.OnInterstitialShown(adReference);
    }

    // Sets the pause state for game engines that support it.
    protected final void OnInterstitialWillHide(MAXInterstitialReference adReference)
    {
        super.OnInterstitialWillHide(adReference);
    }

    // Records the interstitial ad as hidden.
    protected final void OnInterstitialHidden(MAXInterstitialReference adReference)
    {
        super.OnInterstitialHidden(adReference);
    }

    // Records the interstitial ad as expired.
    protected final void OnInterstitialExpired(MAXInterstitialReference adReference)
    {
        super.OnInterstitialExpired(adReference);
    }

    // Records interstitial ad clicked engagement.
    protected final void OnInterstitialClicked(MAXInterstitialReference adReference)
    {
        super.OnInterstitialClicked(adReference);
    }

    @Override
    protected Object LoadRewardedVideo(String adUnitId)
    {
        // Rewarded ads use the current activity; with none, no ad object is created and null is
        // returned.
        Activity activity = PlatformHelper.Instance.GetActivity();
        if (activity == null)
            return null;

        // The mediation provider is set again before each rewarded ad is created.
        AppLovinSdk.getInstance(activity).setMediationProvider("max");
        MaxRewardedAd max_ad = MaxRewardedAd.getInstance(adUnitId, activity);
        final MAXRewardedAdReference adReference = new MAXRewardedAdReference(max_ad, this);
        max_ad.setRevenueListener(this);
        // Loading starts here for every rewarded ad; there is no bidder path for rewarded video.
        max_ad.loadAd();

        return adReference;
    }

    @Override
    protected boolean ReloadRewardedVideo(Object adRef)
    {
        ((MAXRewardedAdReference) adRef).GetRewardedAd().loadAd();
        return true;
    }

    @Override
    protected void UnloadRewardedVideo(Object adRef)
    {
        ((MAXRewardedAdReference) adRef).GetRewardedAd().destroy();
    }

    @Override
    protected boolean ShowRewardedVideo(Object adRef)
    {
        MaxRewardedAd ad = ((MAXRewardedAdReference) adRef).GetRewardedAd();
        // As with interstitials, the ad is shown only when ready, and false tells the caller
        // nothing was displayed.
        if (ad.isReady())
        {
            ad.showAd();
            return true;
        }
        return false;
    }

    // Returns true if a rewarded video ad was loaded and can be shown.
    @Override
    protected boolean IsRewardedVideoLoaded(Object adRef)
    {
        return ((MAXRewardedAdReference) adRef).GetRewardedAd().isReady();
    }

    // Records the rewarded video ad as loading.
    protected final void OnRewardedVideoLoading(MAXRewardedAdReference adReference)
    {
        // The rewarded pass-throughs call the base class's Native-suffixed handlers, unlike the
        // banner and interstitial ones.
        super.OnRewardedVideoLoadingNative(adReference);
    }


    // Records the rewarded video ad as loaded.
    protected final void OnRewardedVideoLoaded(MAXRewardedAdReference adReference)
    {
        super.OnRewardedVideoLoadedNative(adReference);
    }

    // Records the rewarded video ad as failed to load.
    protected final void OnRewardedVideoLoadFailed(MAXRewardedAdReference adReference, String errorMessage)
    {
        super.OnRewardedVideoLoadFailedNative(adReference, errorMessage);
    }

    // Sets the pause state for game engines.
    protected final void OnRewardedVideoWillShow(MAXRewardedAdReference adReference)
    {
        super.OnRewardedVideoWillShowNative(adReference);
    }

    // Sets the pause state for game engines.
    protected final void OnRewardedVideoShown(MAXRewardedAdReference adReference)
    {
        super.OnRewardedVideoShownNative(adReference);
    }

    // Sets the pause state for game engines.
    protected final void OnRewardedVideoWillHide(MAXRewardedAdReference adReference)
    {
        super.OnRewardedVideoWillHideNative(adReference);
    }

    // Records the rewarded video ad as hidden.
    protected final void OnRewardedVideoHidden(MAXRewardedAdReference adReference)
    {
        super.OnRewardedVideoHiddenNative(adReference);
    }

    // Records the rewarded video as expired.
    protected final void OnRewardedVideoExpired(MAXRewardedAdReference adReference)
    {
        super.OnRewardedVideoExpiredNative(adReference);
    }

    // Records the rewarded video as failed to play.
    protected final void OnRewardedVideoPlayFailed(MAXRewardedAdReference adReference, String errorMessage)
    {
        super.OnRewardedVideoPlayFailedNative(adReference, errorMessage);
    }

    // Records engagement.
    protected final void OnRewardedVideoClicked(MAXRewardedAdReference adReference)
    {
        super.OnRewardedVideoClickedNative(adReference);
    }

    // Records video rewarded.
    protected final void OnRewardedVideoRewarded(MAXRewardedAdReference adReference, String rewardType)
    {
        // The reward type string is passed through unchanged to the base handler.
        super.OnRewardedVideoRewardedNative(adReference, rewardType);
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad)
    {
        // Fields are filled one by one; if one fails, the ones already set are still sent, because
        // tracking runs after the catch.
        JSONObject jsonObject = new JSONObject();
        try
        {
            double netRevenue = ad.getRevenue();
            // A revenue of -1 means no value is available, so value and currency are left out
            // rather than reporting -1.
            if (netRevenue != -1)
            {
                jsonObject.put("ad_value", netRevenue);
                // The currency is always reported as "USD".
                jsonObject.put("ad_currency", "USD");
            }
            jsonObject.put("ad_mediator", "MAX");
            jsonObject.put("adunit_id", ad.getAdUnitId());
            // Country is added only once the SDK configuration exists, for example after
            // initialization has finished.
            if (AppLovinSdk.getInstance(PlatformHelper.Instance.GetApplication()).getConfiguration() != null)
                jsonObject.put("ad_country", AppLovinSdk.getInstance(PlatformHelper.Instance.GetApplication()).getConfiguration().getCountryCode());
            // Network, placement and format fields are each optional and are left out when MAX
            // returns null.
            if (ad.getNetworkName() != null)
                jsonObject.put("ad_source", ad.getNetworkName());
            if (ad.getNetworkPlacement() != null)
                jsonObject.put("ad_source_network_id", ad.getNetworkPlacement());
            if (ad.getPlacement() != null)
                jsonObject.put("ad_source_id", ad.getPlacement());
            if (ad.getFormat() != null)
                jsonObject.put("ad_format", ad.getFormat().getDisplayName());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        OnAdImpressionTracked(jsonObject);
    }

    /**
     * Converts channel fractions to a packed ARGB int by rounding each channel to 0..255. Example:
     * a=1, r=0.5, g=0, b=0.25 gives 255, 128, 0, 64, which packs to 0xFF800040. Inputs must stay
     * in 0..1 because results are not masked, so a value above 255 would carry into the next
     * channel's bits.
     */
    public static int ARGBtoColorInt(float a, float r, float g, float b)
    {
        int ia = (int)(a * 255 + 0.5f);
        int ir = (int)(r * 255 + 0.5f);
        int ig = (int)(g * 255 + 0.5f);
        int ib = (int)(b * 255 + 0.5f);

        return (ia << 24) | (ir << 16) | (ig << 8) | (ib << 0);
    }
}
