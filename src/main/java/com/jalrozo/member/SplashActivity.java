/*
 * Shows the splash layout in light mode with coloured system bars, then after 3000 ms runs
 * LaunchMainRunnable with this activity. Pressing back cancels that pending run and closes the
 * screen.
 */
package com.jalrozo.member;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import app.handlers.LaunchMainRunnable;

public class SplashActivity extends Activity {

    public Handler handler;
    public Runnable delayRunnable;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Removing the runnable keeps it from firing after the user has left; handler is only
        // assigned in onCreate.
        if (handler != null) {
            handler.removeCallbacks(delayRunnable);
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.hijau_toska));
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.hijau_toska));
        }
        setContentView(R.layout.activity_splash);

        // A Handler made without a looper uses the calling thread's, here the main thread, so the
        // runnable runs on the UI thread.
        handler = new Handler();
        final long handleDelays = 3000;
        delayRunnable = new LaunchMainRunnable(this);
        handler.postDelayed(delayRunnable, handleDelays);
    }
}
