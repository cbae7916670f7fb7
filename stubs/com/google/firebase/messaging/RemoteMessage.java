// Stand-in for Firebase Cloud Messaging's message (see FirebaseMessagingService): read from the message intent's
// extras; it has a notification when gcm.notification.title or gcm.notification.body is set.
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {
    private final Bundle data;

    public RemoteMessage(Bundle data) {
        this.data = data;
    }

    public Notification getNotification() {
        if (data.getString("gcm.notification.title") == null && data.getString("gcm.notification.body") == null) {
            return null;
        }
        return new Notification(data.getString("gcm.notification.title"), data.getString("gcm.notification.body"));
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
