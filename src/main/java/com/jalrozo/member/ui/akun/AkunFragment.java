/*
 * Shows the member account page from app.shop.example in a WebView, and sends the user to
 * LoginActivity when no "LOGGED" value is stored in the "com.jalrozo.member" preferences. Load
 * progress drives a progress bar and a "Proses..." dialog, while the WebViewClient routes each
 * tapped link by substring tests on its URL. Contact, map, video and store links open outside
 * apps, "relogin" reloads a fresh account URL and "restart" recreates the host activity. Shop-host
 * links load in place and can also save the "kota_id" parameter, clear the login state and open
 * LoginActivity, or open PetaActivity.
 */
package com.jalrozo.member.ui.akun;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.jalrozo.member.LoginActivity;
import com.jalrozo.member.PetaActivity;
import com.jalrozo.member.R;

import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class AkunFragment extends Fragment {

    /**
     * Assigned in onCreateView, then used by the web callbacks and by onDestroyView.
     */
    public ProgressBar progressBar;
    public ProgressDialog progressDialog;
    public SharedPreferences prefs;

    @SuppressLint("QueryPermissionsNeeded")
    public static boolean isPackageInstalled(AkunFragment akunFragment, String packageName) {
        PackageManager pm = akunFragment.getActivity().getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for (ApplicationInfo i : packages) {
            if (i.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isShopHost(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("shop.example") || host.endsWith(".shop.example");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final String pref = "com.jalrozo.member";
        final int mode = Context.MODE_PRIVATE;
        // PushNotificationService writes the "FCMID" token to this same preferences file.
        prefs = this.getActivity().getSharedPreferences(pref, mode);
        String logged = prefs.getString("LOGGED", null);
        // The login screen starts without animation, but the view below is still built and its
        // page loaded.
        if (logged == null) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);
            final int animator_input = 0;
            final int animator_output = 0;
            getActivity().overridePendingTransition(animator_input, animator_output);
        }

        View view = inflater.inflate(R.layout.fragment_akun, container, false);
        progressBar = view.findViewById(R.id.progress);

        progressDialog = new ProgressDialog(getActivity());
        final String pesan = "Proses...";
        progressDialog.setMessage(pesan);

        // Final because the anonymous client reloads this same view or replaces its page.
        final WebView webView = view.findViewById(R.id.webview_akun);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.setTransitionGroup(true);
        }
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        String generateURL = buildAkunUrl();
        webView.loadUrl(generateURL);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
                progressDialog.show();
                // Only a tick reporting exactly 100 hides the bar and closes the dialog.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                    progressDialog.setTitle(view.getTitle());
                    progressDialog.dismiss();
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                boolean handled = true;
                String url = request.getUrl().toString();
                Intent browser;
                if (url.contains("tel:")) {
                    browser = new Intent(Intent.ACTION_VIEW);
                    browser.setData(Uri.parse(url));
                } else if (url.contains("mailto:")) {
                    browser = new Intent(Intent.ACTION_VIEW);
                    browser.setData(Uri.parse(url));
                    if (isPackageInstalled(AkunFragment.this, "com.google.android.gm")) {
                        browser.setPackage("com.google.android.gm");
                    }
                } else if (url.contains("wa.me")) {
                    browser = new Intent(Intent.ACTION_VIEW);
                    browser.setData(Uri.parse(url));
                    if (isPackageInstalled(AkunFragment.this, "com.whatsapp")) {
                        browser.setPackage("com.whatsapp");
                    }
                } else if (url.contains("waze.com")) {
                    browser = new Intent(Intent.ACTION_VIEW);
                    browser.setData(Uri.parse(url));
                    if (isPackageInstalled(AkunFragment.this, "com.waze")) {
                        browser.setPackage("com.waze");
                    }
                } else if (url.contains("youtube.com")) {
                    browser = new Intent(Intent.ACTION_VIEW);
                    browser.setData(Uri.parse(url));
                    if (isPackageInstalled(AkunFragment.this, "com.google.android.youtube")) {
                        browser.setPackage("com.google.android.youtube");
                    } else if (isPackageInstalled(AkunFragment.this, "com.android.chrome")) {
                        browser.setPackage("com.android.chrome");
                    }
                } else if (url.contains("geo:") || url.contains("maps.google")) {
                    browser = new Intent(Intent.ACTION_VIEW);
                    browser.setData(Uri.parse(url));
                    if (isPackageInstalled(AkunFragment.this, "com.google.android.apps.maps")) {
                        browser.setPackage("com.google.android.apps.maps");
                    }
                } else if (url.contains("market:") || url.contains("play.google")) {
                    browser = new Intent(Intent.ACTION_VIEW);
                    browser.setData(Uri.parse(url));
                    if (isPackageInstalled(AkunFragment.this, "com.android.vending")) {
                        browser.setPackage("com.android.vending");
                    } else if (!url.contains("market:") && isPackageInstalled(AkunFragment.this, "com.android.chrome")) {
                        browser.setPackage("com.android.chrome");
                    }
                } else if (url.contains("relogin")) {
                    webView.getSettings().setLoadWithOverviewMode(true);
                    webView.getSettings().setUseWideViewPort(true);
                    webView.loadUrl(buildAkunUrl());
                    browser = null;
                } else if (url.contains("restart")){
                    // recreate() rebuilds the host activity and this fragment with it, so the
                    // login check and the page load run again.
                    getActivity().recreate();
                    browser = null;
                } else if (isShopHost(url)) {
                    String fetchKotaID;
                    final String setKotaID = "KOTAID";
                    // The WebView loads the shop link itself, and the steps below run alongside
                    // that load.
                    handled = false;
                    browser = null;
                    // getQueryParameter decodes the value, so "...?kota_id=12" stores "12"; if
                    // "kota_id" appears only outside the query the result is null, and putString
                    // with null removes "KOTAID".
                    if (url.contains("kota_id")) {
                        Uri uri = Uri.parse(url);
                        fetchKotaID = uri.getQueryParameter("kota_id");
                        Editor editor = prefs.edit();
                        editor.putString(setKotaID, fetchKotaID);
                        editor.apply();
                        // A saved city also resets "already_subscribed" to false in the separate
                        // "settings" preferences.
                        editor = getActivity().getSharedPreferences("settings", mode).edit().putBoolean("already_subscribed", false);
                        editor.apply();
                    }
                    // One URL can both save kota_id and reach this branch; writing null removes
                    // "LOGGED", so the next onCreateView sends the user to login.
                    if (url.contains("logout") || url.contains("action=login") || url.contains("action=mulai")) {
                        Editor editor = prefs.edit();
                        editor.putString("LOGGED", null);
                        editor.apply();
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        String content = "";
                        String metode = "aksi";
                        // The "aksi" extra carries "&action=login", "&action=mulai" or, for a
                        // plain logout, an empty string; login is tested before mulai.
                        if (url.contains("action=login")){
                            content = "&action=login";
                        } else if (url.contains("action=mulai")) {
                            content = "&action=mulai";
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString(metode, content);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        final int animator_input = 0;
                        final int animator_output = 0;
                        getActivity().overridePendingTransition(animator_input, animator_output);
                    } else if (url.contains("peta?action=update")) {
                        Intent intent = new Intent(getActivity(), PetaActivity.class);
                        startActivity(intent);
                        final int animator_input = 0;
                        final int animator_output = 0;
                        getActivity().overridePendingTransition(animator_input, animator_output);
                    }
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
            // Only failed pages whose URL contains "shop.example" are replaced with the bundled
            // notif.html page; failed images or scripts are not.
            public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
                Uri uri;
                // From API 21 the request URL is used directly; otherwise the request's string
                // form is parsed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    uri = request.getUrl();
                } else {
                    uri = Uri.parse(String.valueOf(request));
                }
                String url = uri.toString();
                if (request.isForMainFrame() && url.contains("shop.example")) {
                    webView.getSettings().setLoadWithOverviewMode(true);
                    webView.getSettings().setUseWideViewPort(true);
                    webView.loadUrl("file:///android_asset/notif.html");
                }
            }
        });
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.getSettings().setAppCacheEnabled(true);
        webView.canGoBack();
        webView.goBack();
        // Form entries are neither saved nor kept from earlier sessions.
        webView.getSettings().setSaveFormData(false);
        webView.clearFormData();
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    // A page still loading when the screen goes would leave the dialog showing, and its later
    // progress steps would show it again.
    @Override
    public void onDestroyView() {
        ((WebView) getView().findViewById(R.id.webview_akun)).setWebChromeClient(null);
        // This relies on getView() above still returning the view, which holds during
        // onDestroyView.
        progressDialog.dismiss();
        super.onDestroyView();
    }

    /**
     * Builds the account URL with the current Unix seconds placed straight after "?"; it runs when
     * the view is created and on each "relogin" link.
     */
    public final String buildAkunUrl() {
        StringBuilder builder = new StringBuilder().append("https://app.shop.example/member/akun?");
        // Current Unix time in seconds; a random number is used only if every source is empty
        String defaultUnix = String.valueOf(System.currentTimeMillis() / 1000);
        long convert = System.currentTimeMillis();
        // TimeUnit truncates like the division above: 12345678 ms becomes 12345 seconds.
        long convertTimeUnit = TimeUnit.MILLISECONDS.toSeconds(convert);
        String convertTimeUnitLong = String.valueOf(convertTimeUnit);
        String convertInstant;
        // Instant exists only from API 26, so older devices get an empty string for this source.
        convertInstant = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? String.valueOf(Instant.now().getEpochSecond()) : "";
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
        return builder.append(unixTime).toString();
    }
}
