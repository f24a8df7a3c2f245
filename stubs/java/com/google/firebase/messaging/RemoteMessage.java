// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase:firebase-messaging).
// The push service can't be had here, so this plain stand-in is built directly from the data
// payload, the sender and the notification body (null for a data-only message).
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;
    private final String from;
    private final Notification notification;

    /**
     * Firebase builds these from a Bundle; this public constructor exists only here.
     */
    public RemoteMessage(Map<String, String> data, String from, String notificationBody) {
        this.data = data == null ? Collections.<String, String>emptyMap() : new HashMap<>(data);
        this.from = from;
        this.notification = notificationBody == null ? null : new Notification(notificationBody);
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getFrom() {
        return from;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String body;

        private Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
