/*
 * Tests PetaActivity. It loads the peta page with action=update and a trailing number, and hands
 * outside links to other apps. It routes the akun address link to MainActivity with an empty akun
 * extra, and it shows the SSL warning through its own client. The shared checks come from Web and
 * LoginActivityTest.
 */
package com.jalrozo.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PetaActivityTest {

    @Test
    public void loadsTheMapPageAndRoutesItsLinks() {
        PetaActivity activity = Robolectric.buildActivity(PetaActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview_peta);
        // Unlike the tab pages, the number follows an '&' after action=update.
        assertTrue(Web.loaded(webView).matches("https://app\\.shop\\.example/member/peta\\?action=update&\\d+"));
        Web.assertOutsideLinks(webView, activity);

        // The akun link is loaded in the WebView and also starts MainActivity.
        assertFalse(Web.open(webView, "https://app.shop.example/member/akun?tab=alamat"));
        Intent main = Web.next(activity);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("", main.getStringExtra("akun"));
        // A save link on the same host loads in place.
        assertFalse(Web.open(webView, "https://app.shop.example/member/peta?action=simpan"));
        // On another host the same akun path is overridden and starts nothing.
        assertTrue(Web.open(webView, "https://elsewhere.example/member/akun"));
        assertNull(Web.next(activity));

        Web.assertLoadError(webView, "https://app.shop.example/member/peta");
    }

    @Test
    public void sslErrorWarnsThroughTheMapScreensOwnListeners() {
        PetaActivity activity = Robolectric.buildActivity(PetaActivity.class).setup().get();
        LoginActivityTest.assertSslWarning(activity.findViewById(R.id.webview_peta));
    }
}
