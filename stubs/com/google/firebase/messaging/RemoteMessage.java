// Stand-in for Firebase's RemoteMessage (Google's push service can't be had here): only the members
// that the app calls. A message is a Bundle; its notification payload is the "title" and "body"
// values, and a message with neither has none (a data-only message).
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Notification getNotification() {
        // Reads plain title and body keys; Firebase reads its own notification-prefixed keys
        // instead.
        if (!bundle.containsKey("title") && !bundle.containsKey("body")) {
            return null;
        }
        return new Notification(bundle.getString("title"), bundle.getString("body"));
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
