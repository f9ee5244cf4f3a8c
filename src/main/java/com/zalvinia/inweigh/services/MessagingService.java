/*
 * Turns Firebase push messages into local notifications. Each message resets the five text fields
 * and takes title and body from its notification part. If it has a data part, non-empty data
 * values override them, a notification opening the home or login screen is posted, and a local
 * "message" broadcast follows. A message with only a notification part posts nothing from this
 * code.
 */
package com.zalvinia.inweigh.services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.common.UserPreferences;
import com.zalvinia.inweigh.view.home.HomeActivity;
import com.zalvinia.inweigh.view.user.LoginActivity;

import java.util.Map;
import java.util.Random;

/**
 * These fields live on the service instance and are cleared for each message, so a key missing or
 * empty in a later message does not keep the value from an earlier one.
 */
public class MessagingService extends FirebaseMessagingService {
    private String title = "";
    private String message = "";
    private String travelId = "";
    private String routeType = "";
    private String userId = "";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        title = message = travelId = routeType = userId = "";
        if (remoteMessage.getNotification() != null) {
            // getTitle and getBody can return null; a non-empty data title or message replaces
            // them, otherwise the null goes on to the notification.
            title = remoteMessage.getNotification().getTitle();
            message = remoteMessage.getNotification().getBody();
        }

        // Exceptions from the data handling are caught here and inside handleDataPayload, so they
        // do not leave onMessageReceived.
        if (remoteMessage.getData().size() > 0) {
            try {
                handleDataPayload(remoteMessage.getData());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each data value replaces its field only when the key is present with a non-empty value. For
     * data {"title": "", "message": "Hi"} the notification title stays and the message becomes
     * "Hi".
     */
    private void handleDataPayload(Map<String, String> messageInfo) {
        try {
            if (messageInfo.containsKey("title")
                    && messageInfo.get("title") != null
                    && !messageInfo.get("title").isEmpty()) {
                title = messageInfo.get("title");
            }

            if (messageInfo.containsKey("message")
                    && messageInfo.get("message") != null
                    && !messageInfo.get("message").isEmpty()) {
                message = messageInfo.get("message");
            }

            if (messageInfo.containsKey("user_id")
                    && messageInfo.get("user_id") != null
                    && !messageInfo.get("user_id").isEmpty()) {
                userId = messageInfo.get("user_id");
            }

            if (messageInfo.containsKey("travel_id")
                    && messageInfo.get("travel_id") != null
                    && !messageInfo.get("travel_id").isEmpty()) {
                travelId = messageInfo.get("travel_id");
            }

            if (messageInfo.containsKey("route_type")
                    && messageInfo.get("route_type") != null
                    && !messageInfo.get("route_type").isEmpty()) {
                routeType = messageInfo.get("route_type");
            }

            // A random id from 0 to 999 lets notifications from separate messages stand side by
            // side unless two draws match.
            CommonUtils.getInstance().showNotification(
                    getApplicationContext(),
                    new Random().nextInt(1000),
                    title,
                    message,
                    CommonUtils.getInstance().getCurrentDateTime(),
                    createLaunchIntent(travelId, routeType, userId));

            // Sent only after the notification call returns without an exception.
            broadcastMessageReceived();

        } catch (Exception ignored) {

        }
    }

    /**
     * travel_id and route_type are attached only together and both non-empty. The user id is
     * forwarded only on the login path.
     */
    private Intent createLaunchIntent(String travelId, String routeType, String userId) {
        Intent intent;
        if (UserPreferences.getInstance().isLoggedIn()) {
            intent = new Intent(getApplicationContext(), HomeActivity.class);
            if (travelId != null && !travelId.isEmpty() && routeType != null && !routeType.isEmpty()) {
                intent.putExtra("travel_id", travelId);
                intent.putExtra("route_type", routeType);
            }

            // NEW_TASK with CLEAR_TASK opens the screen in a fresh task, clearing any existing
            // task for it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The two paths tag the intent differently: notification_service here,
            // push_notification on the login path.
            intent.putExtra("from", "notification_service");

        } else {
            intent = new Intent(getApplicationContext(), LoginActivity.class);
            if (travelId != null && !travelId.isEmpty() && routeType != null && !routeType.isEmpty()) {
                intent.putExtra("travel_id", travelId);
                intent.putExtra("route_type", routeType);
            }
            // userId goes in even when empty, since the field is reset to "" for each message.
            intent.putExtra("user_id", userId);
            intent.putExtra("from", "push_notification");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        return intent;
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it in this app process
     * see the "message" action with message=received.
     */
    private void broadcastMessageReceived() {
        Intent intent = new Intent("message");
        intent.putExtra("message", "received");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
