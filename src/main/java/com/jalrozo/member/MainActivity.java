/*
 * Screen shown after login. It makes sure a device UUID exists, starts Firebase, and subscribes to
 * the stored city's messaging topic when notifications are on and no subscription has been
 * recorded. It then branches on the LOGGED preference. When LOGGED is set, the action bar is
 * hidden and the bottom navigation is bound to the nav host's controller. When it is absent,
 * LOGGED is cleared and LoginActivity is started, whose login=1 link later opens this activity
 * again.
 */
package com.jalrozo.member;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import app.handlers.SubscribeSuccessListener;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Objects;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {
    public SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("com.jalrozo.member", MODE_PRIVATE);
        // A missing UUID marks a fresh install. One is created and LOGGED is cleared at the same
        // time, because putString with null removes the key, which forces the login branch below.
        if (prefs.getString("UUID", null) == null) {
            prefs = getSharedPreferences("com.jalrozo.member", MODE_PRIVATE);
            SharedPreferences.Editor preferencesEditor = prefs.edit();
            preferencesEditor.putString("UUID", UUID.randomUUID().toString());
            preferencesEditor.putString("LOGGED", null);
            preferencesEditor.apply();
        }
        // FirebaseMessaging.getInstance below needs the default Firebase app to be initialised
        // first.
        FirebaseApp.initializeApp(this);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.hijau_toska));
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.hijau_toska));
        }
        setContentView(R.layout.activity_main);
        prefs = getSharedPreferences("com.jalrozo.member", MODE_PRIVATE);
        // KOTAID is written by LoginActivity's kota_id branch. Without it, no subscription is
        // attempted.
        String kotaId = prefs.getString("KOTAID", null);
        if (kotaId != null) {
            SharedPreferences prefsSettings = getSharedPreferences("settings", MODE_PRIVATE);
            // Notifications default to on. already_subscribed is cleared by LoginActivity and set
            // only by SubscribeSuccessListener, so a failed subscription is retried on the next
            // launch.
            boolean notificationState = prefsSettings.getBoolean("notification_state", true);
            if (notificationState && !prefsSettings.getBoolean("already_subscribed", false)) {
                FirebaseMessaging firebaseMessaging1;
                synchronized (FirebaseMessaging.class) {
                    firebaseMessaging1 = FirebaseMessaging.getInstance();
                }
                prefs = getSharedPreferences("com.jalrozo.member", MODE_PRIVATE);
                String topic = prefs.getString("KOTAID", null);
                // Subscribe to the city topic and remember the subscription once it succeeds
                firebaseMessaging1.subscribeToTopic(topic).addOnSuccessListener(new SubscribeSuccessListener(this));
            }
        }
        prefs = getSharedPreferences("com.jalrozo.member", MODE_PRIVATE);
        String loginId = prefs.getString("LOGGED", null);
        // Any non-null value counts as signed in. LoginActivity stores the text true.
        if (loginId != null) {
            ActionBar actionBar = getSupportActionBar();
            Objects.requireNonNull(actionBar);
            actionBar.hide();
            BottomNavigationView navView = findViewById(R.id.nav_view);
            new AppBarConfiguration.Builder(R.id.navigation_home, R.id.navigation_favorite, R.id.navigation_orders, R.id.navigation_pesan, R.id.navigation_akun);
            View hostView;
            // From API 28, requireViewById throws IllegalArgumentException when the id is missing.
            // The older path reproduces that with an explicit null check and the same exception
            // type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                hostView = requireViewById(R.id.nav_host_fragment);
            } else {
                hostView = findViewById(R.id.nav_host_fragment);
                if (hostView == null) {
                    throw new IllegalArgumentException("ID does not reference a View inside this Activity");
                }
            }
            NavController navController = Navigation.findNavController(hostView);
            if (navController == null) {
                throw new IllegalStateException("Activity " + this + " does not have a NavController set on " + R.id.nav_host_fragment);
            }
            // Wire the bottom navigation to the nav host's controller
            NavigationUI.setupWithNavController(navView, navController);
        } else {
            SharedPreferences preferences = getSharedPreferences("com.jalrozo.member", MODE_PRIVATE);
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            // LOGGED is removed before the handover to the login screen. This activity is not
            // finished, so it stays on the back stack beneath LoginActivity.
            preferencesEditor.putString("LOGGED", null);
            preferencesEditor.apply();
            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
        }
    }
}
