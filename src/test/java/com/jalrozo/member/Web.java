/*
 * Test helper that stands in for a page inside a screen's WebView. It builds fake
 * WebResourceRequests and hands them to the WebViewClient that Robolectric's shadow recorded. It
 * then drains the main looper and reads back the last loaded URL, the preferences and the next
 * started activity. Its assert helpers reuse these pieces to check outside-app links and load
 * errors the same way on every screen. Installed packages and the started-activity queue are
 * shared Robolectric state, so assertOutsideLinks ends with that queue empty.
 */
package com.jalrozo.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

/** Gives a screen's WebView the navigation that a page would, and reads what the screen did. */
final class Web {

    /** Outside-app links with the package each screen prefers for them ("" for none). */
    static final String[][] OUTSIDE_LINKS = {
            {"tel:081234567", ""},
            {"mailto:toko@shop.example", "com.google.android.gm"},
            {"https://wa.me/6281234567", "com.whatsapp"},
            {"https://waze.com/ul?ll=-6.2,106.8", "com.waze"},
            {"https://www.youtube.com/watch?v=abc", "com.google.android.youtube"},
            {"geo:-6.2,106.8?q=toko", "com.google.android.apps.maps"},
            {"market://details?id=com.jalrozo.member", "com.android.vending"},
            {"https://play.google.com/store/apps/details?id=com.jalrozo.member", "com.android.vending"},
    };

    private Web() {
    }

    /**
     * Only the URL and the frame flag vary. Every request is a GET with a gesture, no redirect and
     * no headers.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** What the screen's WebViewClient answers to the page opening url: true when it is not loaded. */
    static boolean open(WebView view, String url) {
        // Draining the looper afterwards lets any activity start or preference write the client
        // posted take effect before the caller reads it.
        boolean handled = shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request(url, true));
        idle();
        return handled;
    }

    static void fail(WebView view, String url, boolean mainFrame) {
        // The error argument is null, so the screens' handling is exercised only through the
        // request's URL and frame flag.
        shadowOf(view).getWebViewClient().onReceivedError(view, request(url, mainFrame), null);
    }

    static String loaded(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    /**
     * Runs only tasks that are already due; delayed tasks stay queued.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Registers a package in Robolectric's package manager. Packages accumulate for the rest of
     * the test.
     */
    static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static void assertView(Intent intent, String url, String packageName) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
        assertEquals(packageName, intent.getPackage());
    }

    /**
     * Each outside-app link starts ACTION_VIEW and is not loaded: with no app to handle it, the
     * link is dropped rather than crashing; with only Chrome installed, YouTube and Play web links
     * fall back to it (a market: link does not); then each is pinned to its preferred package.
     */
    static void assertOutsideLinks(WebView view, Activity activity) {
        String before = loaded(view);
        // checkActivities(true) makes startActivity throw when no app resolves the intent. Each
        // open still returning true shows that the screen absorbs that failure.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (String[] link : OUTSIDE_LINKS) {
            assertTrue(link[0], open(view, link[0]));
        }
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // Discards whatever the first loop recorded, so the checks below read only their own
        // starts.
        shadowOf(activity).clearNextStartedActivities();
        install("com.android.chrome");
        for (String[] link : OUTSIDE_LINKS) {
            assertTrue(link[0], open(view, link[0]));
            // With only Chrome installed, the YouTube link and the Play web link are pinned to
            // Chrome. Every other link, including the market: one, carries no package.
            boolean chrome = link[1].equals("com.google.android.youtube") || link[0].startsWith("https://play.google");
            assertView(next(activity), link[0], chrome ? "com.android.chrome" : null);
        }
        // Installs every preferred package at once; the tel: link has none and stays unpinned.
        for (String[] link : OUTSIDE_LINKS) {
            if (!link[1].isEmpty()) {
                install(link[1]);
            }
        }
        for (String[] link : OUTSIDE_LINKS) {
            assertTrue(link[0], open(view, link[0]));
            assertView(next(activity), link[0], link[1].isEmpty() ? null : link[1]);
        }
        // None of these opens replaced the page, and every start was consumed.
        assertEquals(before, loaded(view));
        assertNull(next(activity));
    }

    /**
     * A failed page on the screen's domain shows the bundled notice; a failed page elsewhere, or a
     * failed image or script of its own, leaves the page.
     */
    static void assertLoadError(WebView view, String ownUrl) {
        String before = loaded(view);
        // A main-frame failure on another host and a subresource failure under the screen's own
        // URL both leave the loaded URL unchanged.
        fail(view, "https://cdn.elsewhere.example/app", true);
        fail(view, ownUrl + "/logo.png", false);
        assertEquals(before, loaded(view));
        // Only a main-frame failure on the screen's own URL replaces the page with the bundled
        // notice asset.
        fail(view, ownUrl, true);
        assertEquals("file:///android_asset/notif.html", loaded(view));
    }
}
