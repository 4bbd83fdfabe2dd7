/*
 * Shows a member web page from app.shop.example in a WebView, with the current Unix time in
 * seconds added to the query, so each launch requests a different URL. A WebChromeClient drives a
 * progress bar and a "Proses..." dialog from the load progress. The inner PetaWebViewClient
 * decides where each tapped link goes. Phone, mail, WhatsApp, Waze, YouTube, map and store links
 * leave the app through ACTION_VIEW intents, aimed at the matching app when it is installed, while
 * links on the shop host load in place. A failed main-frame shop page is replaced by a bundled
 * notice page, and onDestroy detaches the chrome client and closes the dialog.
 */
package com.jalrozo.member;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import app.handlers.DismissClickListener;
import app.handlers.PetaStoreClickListener;

import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class PetaActivity extends Activity {

    /**
     * Both are assigned in onCreate before the page loads, then shared by the progress callback
     * and by the cleanup in onDestroy.
     */
    public ProgressBar progressBar;
    public ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The night-mode setting is process-wide, so it keeps every AppCompat screen of the app in
        // light mode, not only this one.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        // Status and navigation bar colours can only be set from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.hijau_toska));
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.hijau_toska));
        }
        setContentView(R.layout.activity_peta);
        progressBar = findViewById(R.id.progress);

        // One dialog serves the whole screen and is shown or hidden again on each progress tick
        // rather than created per load.
        progressDialog = new ProgressDialog(this);
        final String pesan = "Proses...";
        progressDialog.setMessage(pesan);

        WebView webView = findViewById(R.id.webview_peta);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The trailing "&" makes the appended seconds a bare query item, so a time of 12345
        // seconds yields "...?action=update&12345".
        final String URL = "https://app.shop.example/member/peta?action=update&";
        // Current Unix time in seconds; a random number is used only if every source is empty
        String defaultUnix = String.valueOf(System.currentTimeMillis() / 1000);
        // The same moment again through TimeUnit, which truncates: 12345678 ms becomes 12345
        // seconds, matching the division above.
        long convert = System.currentTimeMillis();
        long convertTimeUnit = TimeUnit.MILLISECONDS.toSeconds(convert);
        String convertTimeUnitLong = String.valueOf(convertTimeUnit);
        String convertInstant;
        // Instant exists only from API 26, so older devices get an empty string for this source.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            convertInstant = String.valueOf(Instant.now().getEpochSecond());
        } else {
            convertInstant = "";
        }
        final Random rand = new Random();
        final String unixTime;
        // The sources are tried in a fixed order and the first non-empty one wins.
        if (!defaultUnix.isEmpty()) {
            unixTime = defaultUnix;
        } else if (!convertTimeUnitLong.isEmpty()) {
            unixTime = convertTimeUnitLong;
        } else if (!convertInstant.isEmpty()) {
            unixTime = convertInstant;
        } else {
            final int limitInt = 888888;
            final int defaultInt = 999999;
            int random = rand.nextInt(limitInt) + defaultInt;
            unixTime = String.valueOf(random);
        }
        // Because the seconds value changes from launch to launch, a cache entry stored under an
        // earlier launch's URL does not match this one.
        String generateURL = URL + unixTime;
        webView.loadUrl(generateURL);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is made visible on every tick, so a later load after the first one
                // finished shows it again.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
                // show() runs on every progress tick. The dialog is dismissed when a tick reports
                // exactly 100 or the screen goes.
                progressDialog.show();
                // Only a tick reporting exactly 100 hides the bar and closes the dialog; the page
                // title is copied into the dialog just before it is dismissed.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                    progressDialog.setTitle(view.getTitle());
                    progressDialog.dismiss();
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        // The client keeps this WebView so its error callback can load the notice page into it.
        webView.setWebViewClient(new PetaWebViewClient(webView));
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Cached resources are used whenever present, even if expired, and the network only when
        // nothing is cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setAppCacheEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.setTransitionGroup(true);
        }
        webSettings.setSaveFormData(false);
        webView.clearFormData();
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
    }

    // A page still loading when the screen goes would leave the dialog showing, and its later
    // progress steps would show it again.
    @Override
    public void onDestroy() {
        ((WebView) findViewById(R.id.webview_peta)).setWebChromeClient(null);
        progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * An inner, non-static class, so its callbacks reach the activity's startActivity and
     * isPackageInstalled directly.
     */
    public final class PetaWebViewClient extends WebViewClient {
        public final PetaActivity activity = PetaActivity.this;

        private final WebView webView;

        PetaWebViewClient(WebView webView) {
            this.webView = webView;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Each certificate error raises a new warning dialog; OK hands this client to
            // PetaStoreClickListener and "Tidak" uses the shared DismissClickListener instance.
            final AlertDialog.Builder builder = new AlertDialog.Builder(PetaActivity.this);
            final String pesan = "Update : WebView Sistem Android";
            builder.setMessage(pesan)
                    .setTitle("Peringatan!")
                    .setPositiveButton("OK", new PetaStoreClickListener(this))
                    .setNegativeButton("Tidak", DismissClickListener.INSTANCE);
            final AlertDialog dialog = builder.create();
            dialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true keeps the WebView from loading the URL itself; only the shop-host
            // branch returns false.
            boolean handled = true;
            String url = request.getUrl().toString();
            Intent browser;
            if (url.contains("tel:")) {
                browser = new Intent(Intent.ACTION_VIEW);
                browser.setData(Uri.parse(url));
            } else if (url.contains("mailto:")) {
                browser = new Intent(Intent.ACTION_VIEW);
                browser.setData(Uri.parse(url));
                // When the app is missing the package stays unset, and any app that can view the
                // link may open it.
                if (isPackageInstalled("com.google.android.gm")) {
                    browser.setPackage("com.google.android.gm");
                }
            } else if (url.contains("wa.me")) {
                browser = new Intent(Intent.ACTION_VIEW);
                browser.setData(Uri.parse(url));
                if (isPackageInstalled("com.whatsapp")) {
                    browser.setPackage("com.whatsapp");
                }
            } else if (url.contains("waze.com")) {
                browser = new Intent(Intent.ACTION_VIEW);
                browser.setData(Uri.parse(url));
                if (isPackageInstalled("com.waze")) {
                    browser.setPackage("com.waze");
                }
            } else if (url.contains("youtube.com")) {
                browser = new Intent(Intent.ACTION_VIEW);
                browser.setData(Uri.parse(url));
                if (isPackageInstalled("com.google.android.youtube")) {
                    browser.setPackage("com.google.android.youtube");
                } else if (isPackageInstalled("com.android.chrome")) {
                    browser.setPackage("com.android.chrome");
                }
            } else if (url.contains("geo:") || url.contains("maps.google")) {
                browser = new Intent(Intent.ACTION_VIEW);
                browser.setData(Uri.parse(url));
                if (isPackageInstalled("com.google.android.apps.maps")) {
                    browser.setPackage("com.google.android.apps.maps");
                }
            } else if (url.contains("market:") || url.contains("play.google")) {
                browser = new Intent(Intent.ACTION_VIEW);
                browser.setData(Uri.parse(url));
                if (isPackageInstalled("com.android.vending")) {
                    browser.setPackage("com.android.vending");
                } else if (!url.contains("market:") && isPackageInstalled("com.android.chrome")) {
                    browser.setPackage("com.android.chrome");
                }
            } else if (isShopHost(url)) {
                // "akun" anywhere in a shop URL also opens MainActivity with an empty "akun"
                // extra, while the WebView still loads the link because handled becomes false.
                if (url.contains("akun")) {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString("akun", "");
                    intent.putExtras(extras);
                    startActivity(intent);
                }
                handled = false;
                browser = null;
            } else {
                // Any other link returns true with no intent, so tapping it does nothing.
                browser = null;
            }
            // A link that no installed app handles is dropped.
            if (browser != null) {
                try { startActivity(browser); } catch (ActivityNotFoundException ignored) { }
            }
            return handled;
        }

        // Only failed pages whose URL contains "shop.example" swap the page for the bundled
        // notif.html. Failed images or scripts, and other failing requests, are left as they are.
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                uri = request.getUrl();
            } else {
                uri = Uri.parse(String.valueOf(request));
            }
            String URL = uri.toString();
            if (request.isForMainFrame() && URL.contains("shop.example")) {
                // Overview mode and wide viewport are set again before the notice page replaces
                // the failed one.
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.loadUrl("file:///android_asset/notif.html");
            }
        }
    }

    private static boolean isShopHost(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("shop.example") || host.endsWith(".shop.example");
    }

    @SuppressLint("QueryPermissionsNeeded")
    public final boolean isPackageInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for (ApplicationInfo i : packages) {
            if (i.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}
