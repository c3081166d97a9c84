package com.lansano.otpublishers.headless.Internal.syncnotif;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;
import com.lansano.otpublishers.headless.Public.DataModel.OTConfiguration;
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK;

/**
 * The sync notification: a snackbar on the activity's content for the notification's duration,
 * with the sync config's text, then the complete config's once the sync is done.
 */
class SyncNotificationSnackbar {
    Snackbar create(@NonNull FragmentActivity activity, OTConfiguration otConfiguration,
                    OTPublishersHeadlessSDK otPublishersHeadlessSDK, @NonNull SyncNotification syncNotification) {
        View content = activity.findViewById(android.R.id.content);
        final Snackbar snackbar = Snackbar.make(content, syncNotification.syncConfig.optString("text"), syncNotification.duration);
        final String completeText = syncNotification.completeConfig.optString("text");
        if (!completeText.isEmpty()) {
            snackbar.addCallback(new Snackbar.Callback() {
                @Override
                public void onShown(Snackbar shown) {
                    content.postDelayed(() -> shown.setText(completeText), syncNotification.duration / 2L);
                }
            });
        }
        return snackbar;
    }
}
