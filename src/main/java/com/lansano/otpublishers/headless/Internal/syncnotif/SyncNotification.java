/*
 * Decides whether to show a sync notification snackbar and, after showing one, resets a stored
 * counter so it is not shown again. showSyncNotification reads the cached mobile data JSON from
 * preferences, pulls the "ntfyConfigData" settings into public fields, and compares the stored
 * "OT_SHOW_SYNC_NOTIFICATION" value with 10. If the value is above 10 and the duration is
 * positive, it builds a snackbar whose variant depends on the stored UI mode and passes itself
 * along. Every preference lookup here switches to a ProfileSharedPreferences for the active
 * profile ID when "OT_ENABLE_MULTI_PROFILE" is set.
 */
package com.lansano.otpublishers.headless.Internal.syncnotif;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;
import com.lansano.otpublishers.headless.Internal.Helper.ErrorLogHelper;
import com.lansano.otpublishers.headless.Internal.Helper.ExceptionLogHelper;
import com.lansano.otpublishers.headless.Internal.Helper.PreferenceHelper;
import com.lansano.otpublishers.headless.Internal.Helper.SharedPreferencesHelper;
import com.lansano.otpublishers.headless.Internal.JsonUtils;
import com.lansano.otpublishers.headless.Internal.Log.OTLogger;
import com.lansano.otpublishers.headless.Internal.Preferences.PreferenceProvider;
import com.lansano.otpublishers.headless.Internal.Preferences.ProfileSharedPreferences;
import com.lansano.otpublishers.headless.Internal.StringUtils;
import com.lansano.otpublishers.headless.Internal.profile.ProfileSdkHelper;
import com.lansano.otpublishers.headless.Public.DataModel.OTConfiguration;
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK;
import com.lansano.otpublishers.headless.UI.mobiledatautils.MobileDataUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class SyncNotification {
    /**
     * Config "duration" multiplied by 1000, so 5 becomes 5000; a missing key gives 0, which blocks
     * the notification. It keeps its old value when a later call finds no config data.
     */
    public int duration;
    public boolean isNotificationEnabled;

    /**
     * Only values above 10 make the notification due; 10 is both the default and the value written
     * back after showing.
     */
    public int showSyncNotificationValue = 10;

    /**
     * Stays empty unless "show" is true and the config holds a non-empty "sync" object.
     */
    public JSONObject syncConfig = new JSONObject();

    public JSONObject completeConfig = new JSONObject();

    public void showSyncNotification(
            @NonNull final FragmentActivity activity,
            OTConfiguration otConfiguration,
            OTPublishersHeadlessSDK otPublishersHeadlessSDK) {

        // The store is the default-user file, or a profile-scoped view of it keyed by
        // "OT_ACTIVE_PROFILE_ID" when multi-profile mode is on.
        SharedPreferences mInnerPreferences,defaultSharedPreferences ;
        boolean isSdkProfileEnable;
        defaultSharedPreferences = activity.getSharedPreferences("com.lansano.otpublishers.headless.preferenceOTT_DEFAULT_USER", Context.MODE_PRIVATE);
        SharedPreferences defaultSharedPref = new PreferenceProvider(activity, "OTT_DEFAULT_USER").getPreferences();
        isSdkProfileEnable = PreferenceHelper.getBoolean(Boolean.FALSE, defaultSharedPref, "OT_ENABLE_MULTI_PROFILE");
        if (isSdkProfileEnable) {
            String sdkProfileID = defaultSharedPreferences.getString("OT_ACTIVE_PROFILE_ID", "");
            mInnerPreferences = new ProfileSharedPreferences(activity, defaultSharedPreferences, sdkProfileID);
        } else {
            mInnerPreferences = defaultSharedPreferences;
        }

        @NonNull JSONObject oTTDataJson;
        try {
            final String OT_MOBILE_DATA = "OT_MOBILE_DATA";
            final String mobileJson = mInnerPreferences.getString(OT_MOBILE_DATA, "");
            if (!StringUtils.isEmpty(mobileJson)) {
                oTTDataJson = new JSONObject(mobileJson);
            } else {
                oTTDataJson = new JSONObject();
            }
        } catch (final JSONException exception) {
            final String err = "error while getting mobile data json, err: ";
            ExceptionLogHelper.log(exception, new StringBuilder(err), "OneTrust", Log.ERROR);
            oTTDataJson = new JSONObject();
        }

        // With no cached data, the counter is forced to 10, so nothing is shown.
        if (!JsonUtils.isEmpty(oTTDataJson)) {
            try {
                if (!JsonUtils.isEmpty(oTTDataJson) && oTTDataJson.has("ntfyConfigData")) {
                    JSONObject ntfyConfigData = oTTDataJson.getJSONObject("ntfyConfigData");
                    isNotificationEnabled = ntfyConfigData.optBoolean("show");
                    duration = ntfyConfigData.optInt("duration") * 1000;

                    // getJSONObject throws if "complete" is not an object, which jumps to the
                    // catch below; isNotificationEnabled and duration have already been set by
                    // then.
                    if (isNotificationEnabled && ntfyConfigData.has("complete") && !JsonUtils.isEmpty(ntfyConfigData.getJSONObject("complete"))) {
                        completeConfig = ntfyConfigData.getJSONObject("complete");
                    }

                    if (isNotificationEnabled && ntfyConfigData.has("sync") && !JsonUtils.isEmpty(ntfyConfigData.getJSONObject("sync"))) {
                        syncConfig = ntfyConfigData.getJSONObject("sync");
                    }
                }
            } catch (JSONException e) {
                ErrorLogHelper.log("parsing failed: ", e, "SyncNotification", Log.ERROR);
            }

            // The stored counter is read only when notifications are enabled and MobileDataUtils
            // reports data available; otherwise it falls back to 10.
            if (isNotificationEnabled && MobileDataUtils.isDataAvailable(activity, "AppDataParser")) {
                SharedPreferences syncPreferences = activity.getSharedPreferences("com.lansano.otpublishers.headless.preferenceOTT_DEFAULT_USER", Context.MODE_PRIVATE);
                SharedPreferences profileFlagPreferences = activity.getSharedPreferences("com.lansano.otpublishers.headless.preference"
                        .concat("OTT_DEFAULT_USER"), Context.MODE_PRIVATE);
                if (PreferenceHelper.getBoolean(Boolean.FALSE, profileFlagPreferences, "OT_ENABLE_MULTI_PROFILE")) {
                    String sdkProfileID = syncPreferences.getString("OT_ACTIVE_PROFILE_ID", "");
                    syncPreferences = new ProfileSharedPreferences(activity, syncPreferences, sdkProfileID);
                }
                showSyncNotificationValue = syncPreferences.getInt("OT_SHOW_SYNC_NOTIFICATION", 10);
            } else {
                showSyncNotificationValue = 10;
            }
        } else {
            showSyncNotificationValue = 10;
        }

        // A stored 11 with duration 5000 shows the snackbar; a stored 10, or duration 0, only logs
        // the two values.
        boolean isSyncNotificationDue = (showSyncNotificationValue > 10);
        final boolean canShow = isSyncNotificationDue && duration > 0;
        if (canShow) {
            OTLogger.log("SyncNotification", Log.INFO, "Showing Sync Notification");
            SharedPreferences mSharedPreferenceUIType;

            defaultSharedPreferences = activity.getSharedPreferences("com.lansano.otpublishers.headless.preferenceOTT_DEFAULT_USER", Context.MODE_PRIVATE);
            ProfileSdkHelper profileSdkHelper = new ProfileSdkHelper(activity);
            isSdkProfileEnable = profileSdkHelper.isMultiProfileEnabled();
            if (isSdkProfileEnable) {
                String sdkProfileID = defaultSharedPreferences.getString("OT_ACTIVE_PROFILE_ID", "");
                mSharedPreferenceUIType = new ProfileSharedPreferences(activity, defaultSharedPreferences, sdkProfileID);
            } else {
                mSharedPreferenceUIType = defaultSharedPreferences;
            }

            // A missing UI mode defaults to 102, which selects the plain SyncNotificationSnackbar.
            int uiType = mSharedPreferenceUIType.getInt("OT_UI_MODE_TYPE", 102);
            String LOG_TAG = "OneTrust";
            OTLogger.log(LOG_TAG, Log.INFO, "ui type " + uiType);

            Snackbar snackbar = null;
            // Mode 101 uses the V21 snackbar only on Lollipop or later; on older versions snackbar
            // stays null, so nothing is shown and the counter is not reset.
            if (uiType == 101) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    snackbar = new SyncNotificationSnackbarV21().create(activity, otConfiguration, otPublishersHeadlessSDK, this);
                }
            } else {
                snackbar = new SyncNotificationSnackbar().create(activity, otConfiguration, otPublishersHeadlessSDK, this);
            }

            // The counter is reset only after a snackbar is actually shown, so a skipped display
            // leaves it due for the next call.
            if (null != snackbar) {
                snackbar.show();
                storeShowSyncNotification(activity);
            }
        } else {
            OTLogger.log("SyncNotification", Log.INFO, "Show Sync Notification:" + isSyncNotificationDue +
                    ",duration: " + duration);
        }
    }

    /**
     * Writes 10 back into the same profile-aware store the counter is read from, so the next check
     * of value greater than 10 fails until the stored value is raised again.
     */
    public static void storeShowSyncNotification(@NonNull final Context context) {
        SharedPreferences defaultSharedPreferences , mPreferences;
        boolean isSdkProfileEnable;
        // When MobileDataUtils reports no data available, nothing is written and the previous
        // counter stays.
        if (MobileDataUtils.isDataAvailable(context,"AppDataParser")) {
            defaultSharedPreferences = context.getSharedPreferences("com.lansano.otpublishers.headless.preferenceOTT_DEFAULT_USER", Context.MODE_PRIVATE);
            SharedPreferences defaultSharedPref = SharedPreferencesHelper.getPreferences(context, "OTT_DEFAULT_USER");
            isSdkProfileEnable = PreferenceHelper.getBoolean(Boolean.FALSE, defaultSharedPref, "OT_ENABLE_MULTI_PROFILE");

            if (isSdkProfileEnable) {
                String sdkProfileID = defaultSharedPreferences.getString("OT_ACTIVE_PROFILE_ID", "");
                mPreferences = new ProfileSharedPreferences(context, defaultSharedPreferences, sdkProfileID);
            } else {
                mPreferences = defaultSharedPreferences;
            }

            // apply() saves the value asynchronously, so a read right after this call in the same
            // process still sees 10 through the in-memory preferences.
            mPreferences.edit()
                    .putInt("OT_SHOW_SYNC_NOTIFICATION", 10)
                    .apply();
        }
    }
}
