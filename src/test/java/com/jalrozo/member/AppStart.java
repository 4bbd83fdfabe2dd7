/*
 * Walks the app's start-up chain under Robolectric. It asks the package manager for the launch
 * intent, then builds and sets up the activity that intent names. It lets the main looper run so
 * that delayed launches and page loads happen. It prints the screen and the last URL its WebView
 * loaded, then follows whatever activity that screen started. The walk ends when a screen starts
 * nothing.
 */
package com.jalrozo.member;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app in its host, Robolectric, as a user opening it from the launcher: the manifest's
 * LAUNCHER activity first, then each screen that the one before starts, printing each screen and
 * the URL its WebView loads. Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Null when the manifest declares no launcher activity; then the loop never runs and
        // nothing is printed.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        while (intent != null) {
            Class<? extends Activity> screen =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            // Three seconds of simulated time lets a launch posted with a delay up to that long
            // fire. Without it getNextStartedActivity would still be empty and the walk would stop
            // at the first screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
            WebView webView = findWebView(activity.getWindow().getDecorView());
            // A screen with no WebView prints just its name.
            String url = webView == null ? null : shadowOf(webView).getLastLoadedUrl();
            System.out.println("screen: " + screen.getSimpleName() + (url == null ? "" : "  loads " + url));
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    /**
     * Depth-first search over the view tree that returns the first WebView in child order, or null
     * when the tree has none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
