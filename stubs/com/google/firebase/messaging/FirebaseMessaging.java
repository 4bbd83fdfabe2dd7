// Stand-in for Firebase's FirebaseMessaging (Google's push service can't be had here): only the
// members that the app calls. It keeps the topics it is subscribed to for the default FirebaseApp
// and completes each subscription's Task (the real play-services-tasks one) at once.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    public final Set<String> topics = new LinkedHashSet<>();

    public static synchronized FirebaseMessaging getInstance() {
        // Throws, as the real one does, until FirebaseApp.initializeApp has run.
        FirebaseApp.getInstance();
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        TaskCompletionSource<Void> subscription = new TaskCompletionSource<>();
        // Only a null or empty name fails here; Firebase also rejects names outside its allowed
        // characters and length.
        if (topic == null || topic.isEmpty()) {
            subscription.setException(new IllegalArgumentException("Invalid topic name: " + topic));
        } else {
            topics.add(topic);
            subscription.setResult(null);
        }
        return subscription.getTask();
    }
}
