/*
 * Hosts the member login page in a WebView and routes its navigation. buildLoginUrl assembles the
 * portal URL from a persisted device UUID, the stored FCM id, an optional one-shot aksi extra and
 * the current epoch seconds. LoginWebViewClient intercepts links: it sends phone, mail, chat, map,
 * video and store links to external apps, reloads the login page on relogin and blocks anything
 * off the portal. Portal pages with login=1 mark the user logged in and open MainActivity, while
 * kota_id pages store the chosen city and clear the subscription flag that MainActivity checks. A
 * WebChromeClient mirrors load progress in a bar and a modal dialog.
 */
package com.jalrozo.member;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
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

import app.handlers.CancelClickListener;
import app.handlers.LoginStoreClickListener;

import java.time.Instant;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class LoginActivity extends Activity {
    public ProgressBar progressBar;
    public ProgressDialog progressDialog;
    /**
     * Reassigned by buildLoginUrl and handleUri. The kota_id branch uses it without reloading and
     * relies on buildLoginUrl having already run in onCreate.
     */
    public SharedPreferences prefs;

    private static final int DEFAULT_LOAD_MODE = WebSettings.LOAD_DEFAULT;

    /**
     * Produces login?uuid=U&ver=10&fcm=F<aksi>&now=S. For example, UUID u, FCM id f, no aksi extra
     * and a clock of 1,700,000,000,123 ms give ...?uuid=u&ver=10&fcm=f&now=1700000000. It is
     * called from onCreate and again for every relogin link.
     */
    public final String buildLoginUrl() {
        // aksi is read once and then removed from the intent, so a later relogin rebuild leaves it
        // out. Without the extra it contributes an empty string.
        String aksi = getIntent().hasExtra("aksi") ? getIntent().getExtras().getString("aksi") : "";
        if(getIntent().hasExtra("aksi")) {
            getIntent().getExtras().remove("aksi");
            getIntent().removeExtra("aksi");
        }

        StringBuilder url = new StringBuilder("https://app.shop-portal.example/member/login?uuid=");
        // The UUID is created on first use and persisted, so every later URL from this install
        // carries the same value. MainActivity also creates one when it is missing.
        prefs = getSharedPreferences("com.jalrozo.member", MODE_PRIVATE);
        String uuid = prefs.getString("UUID", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            SharedPreferences.Editor preferencesEditor = prefs.edit();
            preferencesEditor.putString("UUID", uuid);
            preferencesEditor.apply();
        }
        prefs = getSharedPreferences("com.jalrozo.member", MODE_PRIVATE);
        // ver is fixed at 10. If no FCMID is stored, StringBuilder appends the literal text null.
        // aksi is appended straight after it with no separator added.
        url.append(uuid).append("&ver=").append("10").append("&fcm=")
                .append(prefs.getString("FCMID", null)).append(aksi).append("&now=");

        // Falls back through several clock sources should one yield an empty value
        String now = String.valueOf(System.currentTimeMillis() / 1000L);
        String nowFromUnit = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        String nowFromInstant = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nowFromInstant = String.valueOf(Instant.now().getEpochSecond());
        }
        if (now.isEmpty()) {
            if (!nowFromUnit.isEmpty()) {
                now = nowFromUnit;
            } else if (!nowFromInstant.isEmpty()) {
                now = nowFromInstant;
            } else {
                now = String.valueOf(new Random().nextInt(888888) + 999999);
            }
        }
        return url.append(now).toString();
    }

    @SuppressLint("QueryPermissionsNeeded")
    public final boolean isPackageInstalled(String packageName) {
        for (ApplicationInfo app:getPackageManager().getInstalledApplications(0)) {
            if (app.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the WebView it serves so handleUri can reload it. activity exposes the outer instance
     * to LoginStoreClickListener.
     */
    public final class LoginWebViewClient extends WebViewClient {
        public final LoginActivity activity = LoginActivity.this;

        private final WebView webView;

        LoginWebViewClient(WebView webView) {
            this.webView = webView;
        }

        public final boolean handleUri(final Uri uri) {
            String url = uri.toString();
            // Known link types open in external apps, and one that no installed app handles is
            // dropped; returns true when the WebView must not load the URL itself.
            if ((url.contains("tel:"))) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try { startActivity(intent); } catch (ActivityNotFoundException ignored) { }
                return true;
            } else if ((url.contains("mailto:"))) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                if(LoginActivity.this.isPackageInstalled("com.google.android.gm")) {
                    intent.setPackage("com.google.android.gm");
                }
                try { startActivity(intent); } catch (ActivityNotFoundException ignored) { }
                return true;
            } else if ((url.contains("wa.me"))) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                if(LoginActivity.this.isPackageInstalled("com.whatsapp")) {
                    intent.setPackage("com.whatsapp");
                }
                try { startActivity(intent); } catch (ActivityNotFoundException ignored) { }
                return true;
            } else if ((url.contains("waze.com"))) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                if(LoginActivity.this.isPackageInstalled("com.waze")) {
                    intent.setPackage("com.waze");
                }
                try { startActivity(intent); } catch (ActivityNotFoundException ignored) { }
                return true;
            } else if ((url.contains("youtube.com"))) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                if(LoginActivity.this.isPackageInstalled("com.google.android.youtube")) {
                    intent.setPackage("com.google.android.youtube");
                }else if(LoginActivity.this.isPackageInstalled("com.android.chrome")) {
                    intent.setPackage("com.android.chrome");
                }
                try { startActivity(intent); } catch (ActivityNotFoundException ignored) { }
                return true;
            }else if ((url.contains("geo:") || url.contains("maps.google"))) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                if(LoginActivity.this.isPackageInstalled("com.google.android.apps.maps")) {
                    intent.setPackage("com.google.android.apps.maps");
                }
                try { startActivity(intent); } catch (ActivityNotFoundException ignored) { }
                return true;
            }else if ((url.contains("market:") || url.contains("play.google"))) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                if(LoginActivity.this.isPackageInstalled("com.android.vending")) {
                    intent.setPackage("com.android.vending");
                }else if(!url.contains("market:") && LoginActivity.this.isPackageInstalled("com.android.chrome")) {
                    intent.setPackage("com.android.chrome");
                }
                try { startActivity(intent); } catch (ActivityNotFoundException ignored) { }
                return true;
            }  else if ((url.contains("relogin"))) {
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.loadUrl(buildLoginUrl());
                return true;
            } else if (!url.contains("shop-portal.example")) {
                return true;
            }
            // login=1 sets LOGGED only when it is absent, then opens MainActivity, which treats
            // any non-null LOGGED as signed in. The page itself is not loaded, and this activity
            // is not finished.
            if ((url.contains("login=1"))) {
                prefs = getSharedPreferences("com.jalrozo.member", MODE_PRIVATE);
                String loginId = prefs.getString("LOGGED", null);
                if(loginId == null) {
                    SharedPreferences.Editor preferencesEditor = prefs.edit();
                    preferencesEditor.putString("LOGGED", "true");
                    preferencesEditor.apply();
                }
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                return true;
            } else if (url.contains("kota_id")) {
                String kotaId = Uri.parse(url).getQueryParameter("kota_id");
                SharedPreferences.Editor preferencesEditor = prefs.edit();
                preferencesEditor.putString("KOTAID", kotaId);
                getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean("already_subscribed", false).apply();
                preferencesEditor.apply();
            }
            return false;
        }
        /**
         * Both overloads delegate to handleUri, so links are handled the same way on older and
         * newer Android versions.
         */
        @Override
        @Deprecated
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            return handleUri(Uri.parse(url));
        }
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
            final Uri uri = request.getUrl();
            return handleUri(uri);
        }
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // OK opens the System WebView store page through LoginStoreClickListener, and the
            // other button cancels the dialog.
            AlertDialog.Builder builderLoginActivitySSL = new AlertDialog.Builder(activity);
            AlertDialog dialogLoginActivitySSL = builderLoginActivitySSL.create();
            dialogLoginActivitySSL.setTitle("Peringatan!");
            dialogLoginActivitySSL.setMessage("Update : WebView Sistem Android");
            dialogLoginActivitySSL.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new LoginStoreClickListener(this));
            dialogLoginActivitySSL.setButton(DialogInterface.BUTTON_NEGATIVE, "Tidak", CancelClickListener.INSTANCE);
            dialogLoginActivitySSL.show();
        }
        @Override
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            // Only failed portal pages swap in the bundled notif.html; a failed image or script
            // leaves the page.
            Uri url = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? request.getUrl() : Uri.parse(String.valueOf(request));
            if(request.isForMainFrame() && url.toString().contains("shop-portal.example")) {
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.loadUrl("file:///android_asset/notif.html");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        progressBar = findViewById(R.id.progress);
        // Modal dialog shown while pages load. onProgressChanged shows and dismisses it, and
        // onDestroy dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Proses...");
        WebView webView = findViewById(R.id.webview_login);
        webView.getSettings().setJavaScriptEnabled(true);
        // This first buildLoginUrl call also sets prefs, which handleUri's kota_id branch reads
        // without reassigning.
        webView.loadUrl(buildLoginUrl());
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // This mode serves a cached copy only while it is still fresh.
        webView.getSettings().setCacheMode(DEFAULT_LOAD_MODE);
        webView.getSettings().setAppCacheEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) webView.setTransitionGroup(true);
        webView.canGoBack();
        // Form data saving is turned off and existing saved entries are cleared, so the WebView
        // keeps no stored form values.
        webView.getSettings().setSaveFormData(false);
        webView.clearFormData();
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Runs on every progress step; progress 100 hides the bar and the dialog, as does leaving.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
                progressDialog.show();
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                    progressDialog.setTitle(view.getTitle());
                    progressDialog.dismiss();
                }
                super.onProgressChanged(view, progress);
            }
        });
        // From here on, every link the page follows passes through handleUri.
        webView.setWebViewClient(new LoginWebViewClient(webView));
    }

    // A page still loading when the screen goes would leave the dialog showing, and its later
    // progress steps would show it again.
    @Override
    public void onDestroy() {
        ((WebView) findViewById(R.id.webview_login)).setWebChromeClient(null);
        progressDialog.dismiss();
        super.onDestroy();
    }
}
