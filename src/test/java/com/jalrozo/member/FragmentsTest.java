/*
 * Tests each bottom-navigation tab that MainActivity hosts. show() seeds the login preferences,
 * builds the activity, selects a tab and returns its WebView. The assert helpers then feed page
 * links to that WebView's client through Web and read back preferences, loaded URLs and started
 * activities. All helpers read the activity from the shared controller field, so a tab test must
 * call show() before using them.
 */
package com.jalrozo.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The five tabs as MainActivity's bottom navigation hosts them. */
@RunWith(RobolectricTestRunner.class)
public class FragmentsTest {

    /**
     * Set by show(). select() and every helper read the activity through it, so after a restart
     * controller.get() yields the recreated instance.
     */
    private ActivityController<MainActivity> controller;

    /** Starts MainActivity logged in and shows the tab; gives the tab's WebView. */
    private WebView show(int tab, int webViewId) {
        // Must come before the build, because MainActivity reads LOGGED while it is created and
        // starts LoginActivity when the value is missing.
        MainActivityTest.loggedIn();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        select(tab);
        return controller.get().findViewById(webViewId);
    }

    private void select(int tab) {
        ((BottomNavigationView) controller.get().findViewById(R.id.nav_view)).setSelectedItemId(tab);
        // Drains the looper so the fragment transaction and the tab's page load have run before
        // the WebView is read.
        Web.idle();
    }

    private static void assertPage(WebView webView, String page) {
        // Each page ends in a number after its query mark, so the '?' is escaped and a digits
        // pattern is appended; a prefix ending "home?" matches "home?42" but not "home?". The
        // loaded URL doubles as the failure message.
        assertTrue(Web.loaded(webView), Web.loaded(webView).matches(page.replace("?", "\\?") + "\\d+"));
    }

    /** With LOGGED gone, showing the tab starts LoginActivity and still builds the page. */
    private void assertLoginCheck(int tab, int webViewId, String page) {
        // Home is shown first because it loads without a login check, so removing LOGGED
        // afterwards affects only the tab selected next.
        show(R.id.navigation_home, R.id.webview_home);
        Web.prefs("com.jalrozo.member").edit().remove("LOGGED").commit();
        select(tab);
        Intent login = Web.next(controller.get());
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login that a tab check starts carries no aksi extra, unlike the ones the logout
        // links start.
        assertFalse(login.hasExtra("aksi"));
        assertPage(controller.get().findViewById(webViewId), page);
    }

    /** The site link is loaded, clears LOGGED and starts LoginActivity with the aksi extra. */
    private void assertLogout(WebView webView, String url, String aksi) {
        // LOGGED is set first so that the null read below proves the link removed it.
        Web.prefs("com.jalrozo.member").edit().putString("LOGGED", "true").commit();
        // False here means the WebView still loads the link, while the client clears LOGGED and
        // starts the login as a side effect.
        assertFalse(url, Web.open(webView, url));
        assertNull(Web.prefs("com.jalrozo.member").getString("LOGGED", null));
        Intent login = Web.next(controller.get());
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(aksi, login.getStringExtra("aksi"));
    }

    /** A site link with kota_id is loaded, stores KOTAID and resets already_subscribed. */
    private void assertCity(WebView webView, String site) {
        // already_subscribed is set to true, and the read below uses true as its default, so both
        // a false value and a removed key count as a reset.
        Web.prefs("settings").edit().putBoolean("already_subscribed", true).commit();
        assertFalse(Web.open(webView, site + "/member/kota?kota_id=52"));
        assertEquals("52", Web.prefs("com.jalrozo.member").getString("KOTAID", null));
        assertFalse(Web.prefs("settings").getBoolean("already_subscribed", true));
        // A city link starts no activity.
        assertNull(Web.next(controller.get()));
    }

    /** relogin reloads a fresh page URL; restart recreates the activity. */
    private void assertReloginAndRestart(WebView webView, String page) {
        // Blanking the page first makes the page check below prove that relogin loaded the page
        // again, rather than an older load being left in place.
        webView.loadUrl("about:blank");
        // The relogin link is on an unrelated host and still reloads the tab's page, so its
        // routing does not depend on the host.
        assertTrue(Web.open(webView, "https://elsewhere.example/relogin"));
        assertPage(webView, page);
        MainActivity before = controller.get();
        // True means the restart link is not loaded. The activity is recreated instead, so
        // controller.get() returns a different instance.
        assertTrue(Web.open(webView, "https://app.shop.example/restart"));
        assertNotSame(before, controller.get());
    }

    @Test
    public void homeLoadsItsPageWithoutALoginCheckAndRoutesItsLinks() {
        WebView webView = show(R.id.navigation_orders, R.id.webview_orders);
        // Orders is shown first and LOGGED removed, so selecting Home proves that this tab starts
        // no login.
        Web.prefs("com.jalrozo.member").edit().remove("LOGGED").commit();
        select(R.id.navigation_home);
        assertNull(Web.next(controller.get()));
        webView = controller.get().findViewById(R.id.webview_home);
        assertPage(webView, "https://app.grocer.example/member/home?");

        Web.assertOutsideLinks(webView, controller.get());
        // The same home path on the other site's host is overridden rather than loaded in this
        // tab.
        assertTrue(Web.open(webView, "https://app.shop.example/member/home"));
        // A product link on the tab's own host loads in place and starts nothing.
        assertFalse(Web.open(webView, "https://app.grocer.example/member/produk?id=3"));
        assertNull(Web.next(controller.get()));
        assertCity(webView, "https://app.grocer.example");
        assertLogout(webView, "https://app.grocer.example/member/logout", "");
        // A home link with action=mulai logs out and passes that action on as the aksi extra,
        // leading '&' included.
        assertLogout(webView, "https://app.grocer.example/member/home?action=mulai", "&action=mulai");
        Web.assertLoadError(webView, "https://app.grocer.example/member/home");
    }

    @Test
    public void favoriteChecksLoginAndRoutesItsLinks() {
        // Runs first, with its own show() of Home, and leaves that controller replaced by the next
        // show().
        assertLoginCheck(R.id.navigation_favorite, R.id.webview_favorite, "https://app.grocer.example/member/favproduk?");
        WebView webView = show(R.id.navigation_favorite, R.id.webview_favorite);
        Web.assertOutsideLinks(webView, controller.get());
        assertTrue(Web.open(webView, "https://app.shop.example/member/favproduk"));
        assertCity(webView, "https://app.grocer.example");
        assertLogout(webView, "https://app.grocer.example/member/favproduk?action=hapus", "");
        assertLogout(webView, "https://app.grocer.example/member/login?action=login", "&action=login");
        Web.assertLoadError(webView, "https://app.grocer.example/member/favproduk");
        assertReloginAndRestart(webView, "https://app.grocer.example/member/favproduk?");
    }

    @Test
    public void ordersChecksLoginAndRoutesItsLinks() {
        assertLoginCheck(R.id.navigation_orders, R.id.webview_orders, "https://app.shop.example/member/orders?");
        WebView webView = show(R.id.navigation_orders, R.id.webview_orders);
        Web.assertOutsideLinks(webView, controller.get());
        assertTrue(Web.open(webView, "https://app.grocer.example/member/orders"));
        // A tracking link on the tab's host loads in place and starts nothing.
        assertFalse(Web.open(webView, "https://app.shop.example/member/orders/7?action=lacak"));
        assertNull(Web.next(controller.get()));
        assertCity(webView, "https://app.shop.example");
        assertLogout(webView, "https://app.shop.example/member/orders?action=login", "&action=login");
        Web.assertLoadError(webView, "https://app.shop.example/member/orders");
        assertReloginAndRestart(webView, "https://app.shop.example/member/orders?");
    }

    @Test
    public void pesanChecksLoginAndRoutesItsLinks() {
        assertLoginCheck(R.id.navigation_pesan, R.id.webview_pesan, "https://app.shop.example/member/chats?");
        WebView webView = show(R.id.navigation_pesan, R.id.webview_pesan);
        Web.assertOutsideLinks(webView, controller.get());
        assertTrue(Web.open(webView, "https://app.grocer.example/member/chats"));
        assertCity(webView, "https://app.shop.example");
        assertLogout(webView, "https://app.shop.example/member/chats?action=mulai", "&action=mulai");
        assertLogout(webView, "https://app.shop.example/member/logout", "");
        Web.assertLoadError(webView, "https://app.shop.example/member/chats");
    }

    @Test
    public void akunChecksLoginRoutesItsLinksAndOpensTheMap() {
        assertLoginCheck(R.id.navigation_akun, R.id.webview_akun, "https://app.shop.example/member/akun?");
        WebView webView = show(R.id.navigation_akun, R.id.webview_akun);
        Web.assertOutsideLinks(webView, controller.get());
        assertTrue(Web.open(webView, "https://app.grocer.example/member/akun"));
        // This peta link is loaded in the tab and also starts PetaActivity.
        assertFalse(Web.open(webView, "https://app.shop.example/member/peta?action=update"));
        assertEquals(PetaActivity.class.getName(), Web.next(controller.get()).getComponent().getClassName());
        assertCity(webView, "https://app.shop.example");
        assertLogout(webView, "https://app.shop.example/member/logout", "");
        Web.assertLoadError(webView, "https://app.shop.example/member/akun");
        assertReloginAndRestart(webView, "https://app.shop.example/member/akun?");
    }
}
