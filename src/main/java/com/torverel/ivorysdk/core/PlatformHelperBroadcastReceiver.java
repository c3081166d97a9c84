package com.torverel.ivorysdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands a received broadcast, its action and its "arguments" extra as BroadcastAction sends
 * them, to the native core.
 */
public class PlatformHelperBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PlatformHelper.Instance.HandleBroadcastWithArguments(intent.getAction(), intent.getStringExtra("arguments"));
    }
}
