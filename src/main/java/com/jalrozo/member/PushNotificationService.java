/*
 * Receives Firebase push messages and shows each one's notification title and body as a
 * high-importance notification, creating its channel first on API 26 and later. A refreshed
 * registration token is stored under "FCMID" in the "com.jalrozo.member" preferences, the same
 * file the account screen reads its login state from.
 */
package com.jalrozo.member;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

@SuppressLint("MissingFirebaseInstanceTokenRefresh")
public class PushNotificationService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        // A message without a notification payload, such as a data-only one, posts nothing.
        if (remoteMessage.getNotification() == null) return;
        String title = remoteMessage.getNotification().getTitle();
        String body = remoteMessage.getNotification().getBody();
        // Channels, and the Builder constructor that takes one, exist from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createNotificationChannel();

        // This channel id must match the one created in createNotificationChannel.
        Notification.Builder notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, "HEAD_UP_NOTIFICATON") : new Notification.Builder(this))
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setAutoCancel(true);
        postNotification(notification);
    }

    /**
     * Runs on every message; creating a channel whose id already exists does not add a second
     * channel.
     */
    private void createNotificationChannel() {
        NotificationChannel notificationChannel = new NotificationChannel(
                "HEAD_UP_NOTIFICATON", "Heads Up Notification",
                NotificationManager.IMPORTANCE_HIGH
        );
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(notificationChannel);
    }

    private void postNotification(Notification.Builder notification) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // A fixed id of 1 with a null tag means each new message replaces the one still showing
        // instead of adding another.
        final int id = 1;
        final String tag = null;
        notificationManager.notify(tag, id, notification.build());
    }

    @Override
    public void onNewToken(String s) {
        final String defaultName = "com.jalrozo.member";
        final String keyID = "FCMID";
        SharedPreferences prefs = getSharedPreferences(defaultName, MODE_PRIVATE);
        String sharedID = prefs.getString(keyID, null);
        SharedPreferences.Editor editor = prefs.edit();
        // Both puts go into one editor, so only the last value, the new token, is written when
        // apply() runs.
        if (sharedID != null) {
            editor.putString(keyID, null);
        }
        editor.putString(keyID, s);
        editor.apply();
    }
}
