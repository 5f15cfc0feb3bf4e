/*
 * Receives Firebase Cloud Messaging messages, logs the sender and the number of data-payload
 * entries, and reads the notification text and known ID keys from the data payload into locals.
 */
package com.dralenia.android.incontrol.service;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MessagingService extends FirebaseMessagingService {
    private static final String tag = "InControl";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(tag, String.format("Message: From %s size %d",
                remoteMessage.getFrom(),
                remoteMessage.getData().size()));

        // Null for data-only messages, hence the check before reading title and body.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            String title = notification.getTitle();
            String text = notification.getBody();
        }

        // Each lookup yields null when the sender omitted that key.
        Map<String, String> data = remoteMessage.getData();
        String organizationID = data.get("organization_id");
        String groupID = data.get("group_id");
        String deviceID = data.get("device_id");
        String serverMessageID = data.get("server_message_id");
        String recipientID = data.get("recipient_id");
    }
}
