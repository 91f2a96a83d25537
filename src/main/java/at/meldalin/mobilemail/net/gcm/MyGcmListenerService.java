/*
 * Receives Firebase Cloud Messaging callbacks. Data messages that did not come from a topic are
 * handed to GcmPushHandler through MailApp.messageHandler, and each new registration token is
 * stored and, when notifications are enabled, sent to the server with a RegistrationIdRequest.
 */
package at.meldalin.mobilemail.net.gcm;

import at.meldalin.mobilemail.MailApp;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import app.settings.Logger;

import app.request.RegistrationIdRequest;

import app.gcm.GcmPushHandler;

import app.settings.AppSettings;

public class MyGcmListenerService extends FirebaseMessagingService {

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received.
     */
    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        final Map data = remoteMessage.getData();

        // Topic messages are dropped; only messages addressed to this device are processed.
        if (from != null && from.startsWith("/topics/")) {
            // message received from some topic.
        } else {
            // Posting through MailApp.messageHandler runs GcmPushHandler on that handler's thread
            // instead of the messaging callback thread.
            MailApp.messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    GcmPushHandler.handleMessage(getApplicationContext(), data);
                }
            });
        }
    }

    @Override
    public void onNewToken(String token) {
        Logger.d("TOKEN REFRESH");
        try {
            Logger.d("firebase token received");
            // The token is saved whether or not notifications are enabled; only the server
            // registration depends on the setting.
            AppSettings.saveGcmRegId(token);
            if (AppSettings.notificationsEnabled) {
                MailApp.sendRequest(new RegistrationIdRequest(token));
            }
        } catch (Exception e) {
            Logger.error("onTokenRefresh", e);
        }
    }
}
