// Stand-in for the consent SDK (outside code that cannot be had): only the members its callers use.
// It starts from the offline data it is given and keeps a consent per group id in the preferences.
// Its offline domain data ("otData") is a JSON object:
//   "rules": [{"name": "GDPR", "countries": ["de", "fr"]}, ..., {"name": "Global"}]  the first rule that
//            lists the country applies, else the first that lists none;
//   "countryCode", "regionCode": where the user is, unless the start parameters simulate a place;
//   "groups": ["C0001", ...]: the consent groups; "ntfyConfigData": the sync notification's config.
package com.lansano.otpublishers.headless.Public;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lansano.otpublishers.headless.Internal.Log.OTLogger;
import com.lansano.otpublishers.headless.Internal.Preferences.PreferenceProvider;
import com.lansano.otpublishers.headless.Public.DataModel.OTSdkParams;
import com.lansano.otpublishers.headless.Public.OTUIDisplayReason.OTUIDisplayReason;
import com.lansano.otpublishers.headless.Public.Response.OTResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class OTPublishersHeadlessSDK {
    private static final String GROUP_CONSENTS = "OT_GROUP_CONSENTS";
    private static final String CONSENT_SAVED = "OT_CONSENT_SAVED";

    private final Context context;
    private final List<OTEventListener> listeners = new ArrayList<>();
    private JSONObject offlineData = null;
    private JSONObject domainInfo = null;
    private JSONArray groups = new JSONArray();
    private Dialog shownDialog = null;

    public OTPublishersHeadlessSDK(Context context) {
        this.context = context.getApplicationContext();
    }

    public static void enableOTSDKLog(int level) {
        OTLogger.level = level;
    }

    public void addEventListener(OTEventListener listener) {
        listeners.add(listener);
    }

    public void setOTOfflineData(JSONObject offlineData) {
        this.offlineData = offlineData;
    }

    /** Starts on the main thread from the offline data; without it, fails as no server is reachable. */
    public void startSDK(String storageLocation, String domainIdentifier, String languageCode, OTSdkParams params, OTCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject otData = offlineData == null ? null : offlineData.optJSONObject("otData");
            if (otData == null) {
                callback.onFailure(new OTResponse(1, "No domain data for " + domainIdentifier
                    + ": no offline data was given and " + storageLocation + " cannot be reached", null));
                return;
            }
            if (params != null && params.profileSyncParams != null && "true".equals(params.profileSyncParams.syncProfile)) {
                new PreferenceProvider(context, "OTT_DEFAULT_USER").getPreferences().edit().putBoolean("OT_ENABLE_MULTI_PROFILE", true)
                    .putString("OT_ACTIVE_PROFILE_ID", params.profileSyncParams.identifier).commit();
            }
            try {
                String country = params != null && params.countryCode != null ? params.countryCode : otData.optString("countryCode");
                String region = params != null && params.regionCode != null ? params.regionCode : otData.optString("regionCode");
                domainInfo = new JSONObject()
                    .put("ruleDetails", new JSONObject().put("name", ruleFor(otData.optJSONArray("rules"), country)))
                    .put("countryCode", country);
                if (!region.isEmpty()) domainInfo.put("regionCode", region);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            groups = otData.optJSONArray("groups") == null ? new JSONArray() : otData.optJSONArray("groups");
            preferences().edit().putString("OT_MOBILE_DATA", otData.toString()).apply();
            OTLogger.log("OneTrust", android.util.Log.INFO, "started for " + domainIdentifier + " in " + languageCode);
            callback.onSuccess(new OTResponse(200, "", domainInfo.toString()));
        });
    }

    private static String ruleFor(JSONArray rules, String country) {
        String fallback = "ValueUnavailable";
        for (int i = 0; rules != null && i < rules.length(); i++) {
            JSONObject rule = rules.optJSONObject(i);
            JSONArray countries = rule.optJSONArray("countries");
            if (countries == null || countries.length() == 0) {
                if (fallback.equals("ValueUnavailable")) fallback = rule.optString("name");
            } else if (countries.toString().contains("\"" + country + "\"")) {
                return rule.optString("name");
            }
        }
        return fallback;
    }

    public JSONObject getDomainInfo() {
        return domainInfo == null ? new JSONObject() : domainInfo;
    }

    private SharedPreferences preferences() {
        return PreferenceProvider.active(context);
    }

    private JSONObject consents() {
        try {
            return new JSONObject(preferences().getString(GROUP_CONSENTS, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** 1 given, 0 not given, -1 not set or no such group. */
    public int getConsentStatusForGroupId(String groupId) {
        return consents().optInt(groupId, -1);
    }

    /** "... - Allow All" gives every group consent, "... - Reject All" takes it from every group. */
    public void saveConsent(String interactionType) {
        // Only types ending in "Allow All" or "Reject All" change anything here; any other
        // interaction type, such as a preference-center confirm, returns without saving, whereas
        // the real SDK saves the user's current choices for a confirm.
        int status = interactionType.endsWith("Allow All") ? 1 : interactionType.endsWith("Reject All") ? 0 : -1;
        if (status < 0) return;
        JSONObject consents = consents();
        try {
            for (int i = 0; i < groups.length(); i++) {
                consents.put(groups.getString(i), status);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        preferences().edit().putString(GROUP_CONSENTS, consents.toString()).putBoolean(CONSENT_SAVED, true).apply();
    }

    public boolean shouldShowBanner() {
        return domainInfo != null && !preferences().getBoolean(CONSENT_SAVED, false);
    }

    public int isBannerShown(Context context) {
        return shownDialog != null && shownDialog.isShowing() ? 1 : 0;
    }

    public String showBannerReason() {
        return shouldShowBanner() ? "no consent saved yet" : "consent saved";
    }

    public void setupUI(AppCompatActivity activity, int uiType) {
        if (shouldShowBanner()) showBannerUI(activity);
    }

    public void showBannerUI(AppCompatActivity activity) {
        show(activity, "Banner", true);
    }

    public void showPreferenceCenterUI(AppCompatActivity activity) {
        show(activity, "Preference Center", false);
    }

    /** A plain dialog whose buttons save the consents and tell the listeners, as the SDK's screens do. */
    private void show(AppCompatActivity activity, String screen, boolean banner) {
        OTUIDisplayReason reason = new OTUIDisplayReason(banner ? 101 : 201, screen + " shown by the app");
        for (OTEventListener listener : listeners) {
            if (banner) listener.onShowBanner(reason); else listener.onShowPreferenceCenter(reason);
        }
        String[] closeEvent = { "dismissed" };
        shownDialog = new AlertDialog.Builder(activity)
            .setTitle(screen)
            .setMessage("We and our partners use data for the purposes you choose.")
            .setPositiveButton("Accept All", (dialog, which) -> {
                saveConsent(screen + " - Allow All");
                closeEvent[0] = "accept_all";
                for (OTEventListener listener : listeners) {
                    if (banner) listener.onBannerClickedAcceptAll(); else listener.onPreferenceCenterAcceptAll();
                }
            })
            .setNegativeButton("Reject All", (dialog, which) -> {
                saveConsent(screen + " - Reject All");
                closeEvent[0] = "reject_all";
                for (OTEventListener listener : listeners) {
                    if (banner) listener.onBannerClickedRejectAll(); else listener.onPreferenceCenterRejectAll();
                }
            })
            .setOnDismissListener(dialog -> {
                shownDialog = null;
                for (OTEventListener listener : listeners) {
                    if (banner) listener.onHideBanner(); else listener.onHidePreferenceCenter();
                    listener.allSDKViewsDismissed(closeEvent[0]);
                }
            })
            .show();
    }

    /** JavaScript that hands the consents held here to a web page. */
    public String getOTConsentJSForWebView() {
        JSONObject consents = consents();
        StringBuilder held = new StringBuilder();
        for (int i = 0; i < groups.length(); i++) {
            String group = groups.optString(i);
            if (held.length() > 0) held.append(',');
            held.append(group).append(':').append(consents.optInt(group, -1) == 1 ? 1 : 0);
        }
        return "javascript:(function(){window.OTExternalConsent=" + JSONObject.quote(held.toString()) + ";})();";
    }
}
