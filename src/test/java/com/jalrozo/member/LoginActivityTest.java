/*
 * Tests LoginActivity's WebView screen. start() builds the activity with a given intent. Each test
 * then calls the screen's WebChromeClient and WebViewClient directly and checks the loaded URL,
 * the preferences and the started activities through Web. The static SSL helpers are shared with
 * PetaActivityTest, so they take only the WebView and reach its activity through the view's
 * context.
 */
package com.jalrozo.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Builds through setup(), so onCreate has already loaded the login URL when this returns.
     */
    static LoginActivity start(Intent intent) {
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    @Test
    public void loadsTheLoginUrlWithTheOneShotAksiAndShowsProgress() {
        // UUID and FCMID are written before the build because the login URL is assembled from them
        // on creation.
        Web.prefs("com.jalrozo.member").edit().putString("UUID", "u-7").putString("FCMID", "f-9").commit();
        LoginActivity activity = start(new Intent().putExtra("aksi", "&action=login"));
        WebView webView = activity.findViewById(R.id.webview_login);
        // The aksi extra is inserted after the fcm part exactly as given, leading '&' included,
        // and is followed by a now parameter holding any number.
        assertTrue(Web.loaded(webView), Web.loaded(webView).matches(
                "https://app\\.shop-portal\\.example/member/login\\?uuid=u-7&ver=10&fcm=f-9&action=login&now=\\d+"));
        // A second build of the URL lacks the aksi part, so the extra is used only for the first
        // load.
        assertTrue(activity.buildLoginUrl().matches(".*&fcm=f-9&now=\\d+"));
        assertEquals(WebSettings.LOAD_DEFAULT, webView.getSettings().getCacheMode());

        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // Below 100 the bar is shown with the value and the progress dialog is up; at 100 both are
        // hidden.
        chrome.onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        assertEquals(40, activity.progressBar.getProgress());
        assertTrue(activity.progressDialog.isShowing());
        chrome.onProgressChanged(webView, 100);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertFalse(activity.progressDialog.isShowing());
    }

    @Test
    public void routesTheLinksThatTheLoginPageOpens() {
        LoginActivity activity = start(new Intent());
        WebView webView = activity.findViewById(R.id.webview_login);
        Web.assertOutsideLinks(webView, activity);

        webView.loadUrl("about:blank");
        // After a blank page, the relogin path loads a fresh login URL that starts with the uuid
        // parameter.
        assertTrue(Web.open(webView, "https://app.shop-portal.example/member/relogin"));
        assertTrue(Web.loaded(webView).startsWith("https://app.shop-portal.example/member/login?uuid="));

        // A link off the portal host is overridden and starts nothing, even though its path
        // resembles a login link.
        assertTrue(Web.open(webView, "https://elsewhere.example/member/login=1"));
        assertNull(Web.next(activity));

        assertFalse(Web.open(webView, "https://app.shop-portal.example/member/kota?kota_id=31"));
        assertEquals("31", Web.prefs("com.jalrozo.member").getString("KOTAID", null));
        assertFalse(Web.prefs("settings").getBoolean("already_subscribed", true));

        // An akun page on the portal loads without marking the user logged in. Only the home link
        // with login=1 below sets LOGGED to "true" and starts MainActivity.
        assertFalse(Web.open(webView, "https://app.shop-portal.example/member/akun"));
        assertNull(Web.prefs("com.jalrozo.member").getString("LOGGED", null));
        assertTrue(Web.open(webView, "https://app.shop-portal.example/member/home?login=1"));
        assertEquals("true", Web.prefs("com.jalrozo.member").getString("LOGGED", null));
        assertEquals(MainActivity.class.getName(), Web.next(activity).getComponent().getClassName());
    }

    /** Shows the SSL warning of the screen whose WebView is given and checks its text. */
    static AlertDialog sslWarning(WebView webView) {
        // The client is called with a null error and null handler, and the dialog is read back as
        // the latest one Robolectric recorded.
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, null, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Peringatan!", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Update : WebView Sistem Android",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return (AlertDialog) dialog;
    }

    /** OK opens the WebView store page (the Play Store, else Chrome, else any); Tidak cancels. */
    static void assertSslWarning(WebView webView) {
        String store = "https://play.google.com/store/apps/details?id=com.google.android.webview";
        // The null entry installs nothing, and each later pass adds one package to the same
        // package manager. The three passes therefore expect no package, then Chrome, then the
        // Play Store while Chrome is still installed, which shows the Play Store is preferred.
        String[] installed = {null, "com.android.chrome", "com.android.vending"};
        for (String packageName : installed) {
            if (packageName != null) {
                Web.install(packageName);
            }
            sslWarning(webView).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Web.idle();
            // The package of the started intent must equal the package added in this pass, or null
            // on the first pass.
            Web.assertView(Web.next((android.app.Activity) webView.getContext()), store, packageName);
        }
        AlertDialog dialog = sslWarning(webView);
        AtomicBoolean cancelled = new AtomicBoolean();
        // The listener is attached after the dialog is shown. Its firing proves the negative
        // button cancels the dialog rather than only dismissing it.
        dialog.setOnCancelListener(d -> cancelled.set(true));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Web.idle();
        assertTrue(cancelled.get());
        assertFalse(dialog.isShowing());
        assertNull(Web.next((android.app.Activity) webView.getContext()));
    }

    @Test
    public void sslErrorWarnsAndOffersTheWebViewStorePage() {
        assertSslWarning(start(new Intent()).findViewById(R.id.webview_login));
    }

    @Test
    public void failedPortalRequestShowsTheBundledNotice() throws Exception {
        LoginActivity activity = start(new Intent());
        Web.assertLoadError(activity.findViewById(R.id.webview_login), "https://app.shop-portal.example/member/login");
        // The bundled notice is the asset that Web.assertLoadError expects to be loaded; its text
        // is checked for the phrase.
        try (InputStream in = activity.getAssets().open("notif.html")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("tidak dapat dihubungi"));
        }
    }
}
