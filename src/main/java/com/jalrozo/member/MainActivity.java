package com.jalrozo.member;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.navigation.NavController;

import app.handlers.SubscribeSuccessListener;

import b.b.c.j;
import b.b.c.l;
import b.h.b.e;
import b.h.c.a_2;

import c.b.b.g;
import c.b.b.u.p0;
import c.b.b.u.r;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.UUID;

/**
 * Chooses between the bottom-navigation UI and LoginActivity from the stored LOGGED value. When
 * due, it first subscribes to the city topic.
 */
public class MainActivity extends j {
    public SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("com.jalrozo.member", MODE_PRIVATE);
        // Shares the "UUID" key with LoginActivity.buildLoginUrl, and whichever runs first creates
        // it. putString with null removes LOGGED.
        if (prefs.getString("UUID", null) == null) {
            prefs = getSharedPreferences("com.jalrozo.member", MODE_PRIVATE);
            SharedPreferences.Editor preferencesEditor = prefs.edit();
            preferencesEditor.putString("UUID", UUID.randomUUID().toString());
            preferencesEditor.putString("LOGGED", null);
            preferencesEditor.apply();
        }
        g.e(this);
        l.y(1);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            // Setting the bar colors needs API 21.
            window.setStatusBarColor(a_2.b(this, R.color.hijau_toska));
            window.setNavigationBarColor(a_2.b(this, R.color.hijau_toska));
        }
        setContentView(R.layout.activity_main);
        prefs = getSharedPreferences("com.jalrozo.member", MODE_PRIVATE);
        String kotaId = prefs.getString("KOTAID", null);
        if (kotaId != null) {
            SharedPreferences prefsSettings = getSharedPreferences("settings", MODE_PRIVATE);
            boolean notificationState = prefsSettings.getBoolean("notification_state", true);
            // Subscribes only when a city id is stored, notification_state is not false (it
            // defaults to true) and already_subscribed in "settings" is not true.
            if (notificationState && !prefsSettings.getBoolean("already_subscribed", false)) {
                p0 firebaseMessaging = FirebaseMessaging.b_4;
                FirebaseMessaging firebaseMessaging1;
                synchronized (FirebaseMessaging.class) {
                    firebaseMessaging1 = FirebaseMessaging.getInstance(g.b());
                }
                prefs = getSharedPreferences("com.jalrozo.member", MODE_PRIVATE);
                String topic = prefs.getString("KOTAID", null);
                // Subscribe to the city topic and remember the subscription once it succeeds
                firebaseMessaging1.l.m(new r(topic)).c(new SubscribeSuccessListener(this));
            }
        }
        prefs = getSharedPreferences("com.jalrozo.member", MODE_PRIVATE);
        String loginId = prefs.getString("LOGGED", null);
        // Any non-null LOGGED counts as logged in; LoginActivity writes "true".
        if (loginId != null) {
            b.b.c.a_2 actionBar = q();
            Objects.requireNonNull(actionBar);
            actionBar.e();
            BottomNavigationView navView = findViewById(R.id.nav_view);
            new b.p.v.a_2(R.id.navigation_home, R.id.navigation_favorite, R.id.navigation_orders, R.id.navigation_pesan, R.id.navigation_akun);
            View hostView;
            // requireViewById needs API 28. The older branch throws the same kind of exception for
            // a missing view.
            if (Build.VERSION.SDK_INT >= 28) {
                hostView = requireViewById(R.id.nav_host_fragment);
            } else {
                hostView = findViewById(R.id.nav_host_fragment);
                if (hostView == null) {
                    throw new IllegalArgumentException("ID does not reference a View inside this Activity");
                }
            }
            NavController navController = e.u(hostView);
            if (navController == null) {
                throw new IllegalStateException("Activity " + this + " does not have a NavController set on 2131231017");
            }
            // Wire the bottom navigation to the nav host's controller
            navView.setOnNavigationItemSelectedListener(new b.p.v.b_2(navController));
            WeakReference reference = new WeakReference<>(navView);
            b.p.v.c_2 destinationListener = new b.p.v.c_2(reference, navController);
            if (!navController.h.isEmpty()) {
                b.p.e lastEntry = navController.h.peekLast();
                destinationListener.a(navController, lastEntry.j, lastEntry.k);
            }
            navController.l.add(destinationListener);
        } else {
            // Not logged in: LOGGED is cleared and LoginActivity is started without finishing this
            // activity, so this activity stays below the login screen.
            SharedPreferences preferences = getSharedPreferences("com.jalrozo.member", MODE_PRIVATE);
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            preferencesEditor.putString("LOGGED", null);
            preferencesEditor.apply();
            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
        }
    }
}
