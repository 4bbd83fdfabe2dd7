/*
 * Tests MainActivity's start-up decisions. With no LOGGED preference it stores a UUID and starts
 * LoginActivity. With LOGGED set it shows the bottom navigation, whose tabs swap the nav host's
 * primary fragment and load that tab's page. It also subscribes to the KOTAID topic only when the
 * settings allow. The static helpers here are reused by FragmentsTest.
 */
package com.jalrozo.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.jalrozo.member.ui.akun.AkunFragment;
import com.jalrozo.member.ui.favorite.FavoriteFragment;
import com.jalrozo.member.ui.home.HomeFragment;
import com.jalrozo.member.ui.orders.OrdersFragment;
import com.jalrozo.member.ui.pesan.PesanFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Draining the looper lets posted work such as navigation and page loads finish before
        // callers assert on them.
        Web.idle();
        return activity;
    }

    static Fragment shown(MainActivity activity) {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment);
        // The navigation component marks the destination being shown as the child manager's
        // primary navigation fragment.
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    static void loggedIn() {
        // commit() writes synchronously, so an activity built right after this call reads these
        // values.
        Web.prefs("com.jalrozo.member").edit().putString("UUID", "u-1").putString("LOGGED", "true").commit();
    }

    @Test
    public void loggedOutStoresANewUuidAndStartsLogin() {
        MainActivity activity = start();
        assertNotNull(Web.prefs("com.jalrozo.member").getString("UUID", null));
        assertNull(Web.prefs("com.jalrozo.member").getString("LOGGED", null));
        assertEquals(LoginActivity.class.getName(), Web.next(activity).getComponent().getClassName());

        // A second start with a UUID already present keeps it, so a UUID is generated only when
        // one is missing.
        Web.prefs("com.jalrozo.member").edit().putString("UUID", "kept").commit();
        start();
        assertEquals("kept", Web.prefs("com.jalrozo.member").getString("UUID", null));
    }

    @Test
    public void loggedInShowsTheBottomNavigationWhoseTabsShowTheirFragments() {
        loggedIn();
        MainActivity activity = start();
        assertFalse(activity.getSupportActionBar().isShowing());
        BottomNavigationView navView = activity.findViewById(R.id.nav_view);
        assertEquals(View.VISIBLE, navView.getVisibility());
        assertTrue(shown(activity) instanceof HomeFragment);
        assertNull(Web.next(activity));

        // Each row holds the tab id, fragment class, WebView id and page prefix. Home comes last,
        // so the loop also proves that returning to the first tab works.
        Object[][] tabs = {
                {R.id.navigation_favorite, FavoriteFragment.class, R.id.webview_favorite,
                        "https://app.grocer.example/member/favproduk?"},
                {R.id.navigation_orders, OrdersFragment.class, R.id.webview_orders,
                        "https://app.shop.example/member/orders?"},
                {R.id.navigation_pesan, PesanFragment.class, R.id.webview_pesan,
                        "https://app.shop.example/member/chats?"},
                {R.id.navigation_akun, AkunFragment.class, R.id.webview_akun,
                        "https://app.shop.example/member/akun?"},
                {R.id.navigation_home, HomeFragment.class, R.id.webview_home,
                        "https://app.grocer.example/member/home?"},
        };
        for (Object[] tab : tabs) {
            navView.setSelectedItemId((Integer) tab[0]);
            Web.idle();
            assertEquals(tab[1], shown(activity).getClass());
            WebView webView = activity.findViewById((Integer) tab[2]);
            // Same match as FragmentsTest: the escaped prefix followed by a number.
            assertTrue(Web.loaded(webView), Web.loaded(webView).matches(tab[3].toString().replace("?", "\\?") + "\\d+"));
        }
    }

    @Test
    public void subscribesToTheCityTopicOnceWhenDue() {
        loggedIn();
        // With KOTAID set and no settings stored, the start subscribes to that topic and records
        // already_subscribed.
        Web.prefs("com.jalrozo.member").edit().putString("KOTAID", "kota-12").commit();
        start();
        assertTrue(FirebaseMessaging.getInstance().topics.contains("kota-12"));
        assertTrue(Web.prefs("settings").getBoolean("already_subscribed", false));
    }

    @Test
    public void subscribesToNothingWhenNotDue() {
        loggedIn();
        Web.prefs("com.jalrozo.member").edit().putString("KOTAID", "kota-off").commit();
        // The first start is blocked by notification_state being false. The second start is
        // blocked by already_subscribed being true even though notifications are on.
        Web.prefs("settings").edit().putBoolean("notification_state", false).commit();
        start();
        Web.prefs("com.jalrozo.member").edit().putString("KOTAID", "kota-done").commit();
        Web.prefs("settings").edit().putBoolean("notification_state", true)
                .putBoolean("already_subscribed", true).commit();
        start();
        assertFalse(FirebaseMessaging.getInstance().topics.contains("kota-off"));
        assertFalse(FirebaseMessaging.getInstance().topics.contains("kota-done"));

        // With no KOTAID and empty settings, the topic count stays the same and already_subscribed
        // is never written.
        Web.prefs("com.jalrozo.member").edit().remove("KOTAID").commit();
        Web.prefs("settings").edit().clear().commit();
        int before = FirebaseMessaging.getInstance().topics.size();
        start();
        assertEquals(before, FirebaseMessaging.getInstance().topics.size());
        assertFalse(Web.prefs("settings").contains("already_subscribed"));
    }
}
