/*
 * Success callback for MainActivity's Firebase topic subscription that records already_subscribed
 * as true in the settings preferences. Later launches then skip subscribing until LoginActivity
 * clears the flag when a city is chosen.
 */
package app.handlers;

import android.app.Activity;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnSuccessListener;
import com.jalrozo.member.MainActivity;

public final class SubscribeSuccessListener implements OnSuccessListener<Void> {

    public final MainActivity activity;

    @Override
    public final void onSuccess(Void o) {
        SharedPreferences.Editor preferencesEditor = activity.getSharedPreferences("settings", Activity.MODE_PRIVATE).edit();
        preferencesEditor.putBoolean("already_subscribed", true);
        preferencesEditor.apply();
    }

    public SubscribeSuccessListener(MainActivity activity) {
        this.activity = activity;
    }
}
