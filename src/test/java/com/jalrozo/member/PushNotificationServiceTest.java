/*
 * Tests PushNotificationService. onMessageReceived turns a RemoteMessage's title and body into a
 * notification on one fixed channel and one fixed id. onNewToken stores the token in preferences
 * as FCMID, and LoginActivity reads it from there when it builds its login URL.
 */
package com.jalrozo.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationServiceTest {

    /**
     * Puts title and body straight into the bundle behind the RemoteMessage, where the service
     * reads them.
     */
    private static RemoteMessage message(String title, String body) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("body", body);
        return new RemoteMessage(bundle);
    }

    @Test
    public void postsEachMessageAsTheOneHeadsUpNotification() {
        PushNotificationService service = Robolectric.setupService(PushNotificationService.class);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        service.onMessageReceived(message("Pesanan", "Pesanan Anda dikirim"));
        assertNotNull(manager.getNotificationChannel("HEAD_UP_NOTIFICATON"));
        // Posted with no tag and id 1. Every message reuses that id, so the second message
        // replaces the first instead of adding a notification.
        Notification first = shadowOf(manager).getNotification(null, 1);
        assertEquals("Pesanan", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pesanan Anda dikirim", first.extras.getString(Notification.EXTRA_TEXT));

        service.onMessageReceived(message("Promo", "Diskon hari ini"));
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertEquals("Promo", shadowOf(manager).getNotification(null, 1).extras.getString(Notification.EXTRA_TITLE));

        // A message with neither key posts nothing new, so the previous title remains.
        service.onMessageReceived(new RemoteMessage(new Bundle()));
        assertEquals("Promo", shadowOf(manager).getNotification(null, 1).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void storesTheNewTokenWhichTheLoginUrlCarries() {
        PushNotificationService service = Robolectric.setupService(PushNotificationService.class);
        service.onNewToken("token-1");
        // Only the latest token is kept.
        service.onNewToken("token-2");
        assertEquals("token-2", Web.prefs("com.jalrozo.member").getString("FCMID", null));
        // Built after the tokens, so its URL reads the stored FCMID.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.buildLoginUrl().contains("&fcm=token-2&now="));
    }
}
