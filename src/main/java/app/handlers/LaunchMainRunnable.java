/*
 * Runnable that opens MainActivity from the splash screen, then finishes the splash activity so
 * Back cannot return to it.
 */
package app.handlers;

import android.content.Intent;

import com.jalrozo.member.MainActivity;
import com.jalrozo.member.SplashActivity;

public final class LaunchMainRunnable implements Runnable {

    public final SplashActivity activity;

    @Override
    public final void run() {
        activity.startActivity(new Intent(activity, MainActivity.class));
        activity.finish();
    }

    public LaunchMainRunnable(SplashActivity activity) {
        this.activity = activity;
    }
}
