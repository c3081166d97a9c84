/*
 * Uses a ContentProvider as an app-startup hook. The static block loads the native libraries when
 * the class is initialized. onCreate reads the activity whitelist from manifest meta-data, passes
 * it to PlatformHelper.Instance.Initialize and registers PlatformHelperBroadcastReceiver for the
 * com.torverel.ivorysdk.SEND action. The query, insert, update, delete and getType overrides serve
 * no data and return 0 or null.
 */
package com.torverel.ivorysdk.core;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public final class PlatformHelperInitProvider extends ContentProvider {
    private static final String WHITELIST_EXCEPTION =          "!!![ivory_activity_whitelist] missing from AndroidManifest meta-data!!! " +
                            "See: https://docs.example/Android+Integration+Guide\n";
    private static final String WHITELIST_NAME = "ivory_activity_whitelist";

    static {
        System.loadLibrary("c++_shared");
        System.loadLibrary("ivorysdk_core");
    }

    @Override
    public int delete(Uri arg0, String arg1, String[] arg2) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri arg0, String[] arg1, String arg2, String[] arg3,
                        String arg4) {
        return null;
    }

    @Override
    public int update(Uri arg0, ContentValues arg1, String arg2, String[] arg3) {
        return 0;
    }

    @Override
    public boolean onCreate() {
        final Application context = (Application) getContext();

        // grab activity whitelist
        ApplicationInfo ai;
        String whitelist = null;
        try {
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            final Bundle aiBundle = ai.metaData;

            if (null != aiBundle) {
                // Reads the value as a plain Object and calls toString on it, so a non-string
                // meta-data value is accepted too.
                Object whitelistValue = aiBundle.get(WHITELIST_NAME);
                if (whitelistValue != null) {
                    whitelist = whitelistValue.toString();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A lookup failure is only logged here. whitelist stays null, so the check below still
            // throws.
            Log.e("ivorysdk_core", WHITELIST_EXCEPTION + e.getMessage());
        }

        if (null == whitelist || whitelist.isEmpty()) {
            throw new RuntimeException(WHITELIST_EXCEPTION);
        }

        // Splits on commas with any surrounding spaces, so " Main , Settings " becomes ["Main",
        // "Settings"]. An empty entry between two commas stays as an empty string.
        final List<String> activityWhitelist = Arrays.asList(whitelist.trim().split("\\s*,\\s*"));

        PlatformHelper.Instance.Initialize(context, activityWhitelist);

        // Register the receiver as exported on Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Context.RECEIVER_EXPORTED exists only from API 33, so older versions use the
            // overload without flags.
            context.registerReceiver(new PlatformHelperBroadcastReceiver(), new IntentFilter("com.torverel.ivorysdk.SEND"), Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(new PlatformHelperBroadcastReceiver(), new IntentFilter("com.torverel.ivorysdk.SEND"));
        }

        return true;
    }
}
