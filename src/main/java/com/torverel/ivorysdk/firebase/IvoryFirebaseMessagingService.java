/*
 * Receives Firebase Cloud Messaging callbacks and forwards them to native code. Each incoming
 * message is flattened into one JSON string with optional "data" and "notification" objects, and
 * each new registration token is passed through unchanged.
 */
package com.torverel.ivorysdk.firebase;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class IvoryFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        JSONObject jsonObject = new JSONObject();
        // Data entries become a "data" object of string values; with neither data nor a
        // notification, native code receives "{}".
        if (remoteMessage.getData().size() > 0) {
            try {
                jsonObject.put("data", new JSONObject(remoteMessage.getData()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (remoteMessage.getNotification() != null) {
            try {
                RemoteMessage.Notification notification = remoteMessage.getNotification();
                JSONObject notificationObject = new JSONObject();
                // JSONObject.put with a null value stores no key, so an absent title, body or
                // other field is simply left out.
                notificationObject.put("title", notification.getTitle());
                notificationObject.put("body", notification.getBody());
                notificationObject.put("icon", notification.getIcon());
                notificationObject.put("sound", notification.getSound());
                notificationObject.put("notification_count", notification.getNotificationCount());
                notificationObject.put("click_action", notification.getClickAction());
                jsonObject.put("notification", notificationObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        OnMessageReceived(jsonObject.toString());
    }

    @Override
    public void onNewToken(@NonNull String token) {
        // Fires when FCM issues or rotates the token, separately from the token request in
        // FirebaseModuleBridgeHelper.Notifications_GetToken.
        OnNewTokenNative(token);
    }

    private native void OnNewTokenNative(String newToken);

    private native void OnMessageReceived(String contents);
}
