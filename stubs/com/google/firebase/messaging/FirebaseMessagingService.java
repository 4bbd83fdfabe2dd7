// Stand-in for Firebase's FirebaseMessagingService (Google's push service can't be had here): a
// plain Android service with the two callbacks that the app overrides; nothing delivers to it here.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    /**
     * Gives no binder, unlike Firebase's service, which returns one.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
