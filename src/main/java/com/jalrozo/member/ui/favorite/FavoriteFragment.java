/*
 * Loads the site's member/favproduk page in a WebView and decides, link by link, whether a tap
 * stays in the WebView, opens another app, or is dropped. onCreateView first sends a visitor with
 * no stored LOGGED value to LoginActivity. It then inflates the layout, sets up the WebView and
 * loads a URL whose query is the current epoch second. A WebChromeClient drives the shared
 * progress bar and dialog. A WebViewClient routes each navigation through
 * shouldOverrideUrlLoading, which can also store kota_id and clear LOGGED in the
 * com.jalrozo.member preferences, and onDestroyView detaches the chrome client and dismisses the
 * dialog.
 */
package com.jalrozo.member.ui.favorite;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import androidx.fragment.app.Fragment;

import com.jalrozo.member.LoginActivity;
import com.jalrozo.member.R;

import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * A Fragment whose view is a single WebView. The instance fields are filled in onCreateView and
 * read later by the anonymous clients and by onDestroyView, so those callbacks assume onCreateView
 * has already run.
 */
public class FavoriteFragment extends Fragment {

    /**
     * Set to the com.jalrozo.member preferences file in onCreateView; the link handler reuses it
     * to write KOTAID and to clear LOGGED.
     */
    public SharedPreferences sharedPreferences;
    public ProgressBar progressBar;
    public ProgressDialog progressDialog;
    public static final int defaultValue = 0;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {

        sharedPreferences = this.getActivity().getSharedPreferences("com.jalrozo.member", Context.MODE_PRIVATE);
        // LOGGED is absent on first run and after any action link has been followed, because
        // passing null to putString removes the key. In both cases the user is sent to
        // LoginActivity below.
        String cek = sharedPreferences.getString("LOGGED", null);
        if (cek == null){
            // LoginActivity is started on top and the method does not return early, so the WebView
            // below is still built and starts loading behind the login screen.
            // overridePendingTransition(0,0) turns off the switch animation.
            Intent intent = new Intent(getActivity(),LoginActivity.class);
            startActivity(intent);
            getActivity().overridePendingTransition(0,0);
        }

        View rootView = inflater.inflate(R.layout.fragment_favorite, container, false);

        // mendeklarasi elemen webview
        WebView mWebView = (WebView)rootView.findViewById(R.id.webview_favorite);
        progressBar = (ProgressBar)rootView.findViewById(R.id.progress);
        // A new dialog for each created view. onProgressChanged shows and dismisses it, and
        // onDestroyView dismisses it again.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Proses...");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.setTransitionGroup(true);
        }
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        mWebView.loadUrl(buildFavoriteUrl());
        WebSettings mWebSettings = mWebView.getSettings();
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setDatabaseEnabled(true);
        mWebSettings.setDomStorageEnabled(true);
        // LOAD_CACHE_ELSE_NETWORK uses a cached copy whenever one exists.
        // Only the changing query from buildFavoriteUrl makes the WebView fetch a fresh page.
        mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mWebSettings.setAppCacheEnabled(true);
        mWebView.canGoBack();
        mWebView.goBack();
        // The WebView keeps nothing typed into the site's forms, and any stored form data is wiped
        // each time the view is created.
        mWebView.getSettings().setSaveFormData(false);
        mWebView.clearFormData();
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.setScrollbarFadingEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient(){
            // This runs many times per load. The dialog is shown on every call and stays shown
            // until a call reports 100 or the screen goes.
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
                progressDialog.show();
                if(progress == 100) {
                    progressBar.setVisibility(View.GONE);
                    progressDialog.setTitle(view.getTitle());
                    progressDialog.dismiss();
                }
                super.onProgressChanged(view, progress);
            }
        });
        mWebView.setWebViewClient(new WebViewClient(){

            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                Intent intent;
                if(url.contains("tel:")) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                } else if (url.contains("mailto:")) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    String appName = "com.google.android.gm";
                    // When the named app is installed, setPackage pins the intent to it. Otherwise
                    // the intent stays unpinned and the system picks any app that can view the
                    // URI.
                    boolean isAppInstalled = isPackageInstalled(FavoriteFragment.this, appName);
                    if(isAppInstalled){
                        intent.setPackage(appName);
                    }
                } else if (url.contains("wa.me")) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    String appName = "com.whatsapp";
                    boolean isAppInstalled = isPackageInstalled(FavoriteFragment.this, appName);
                    if(isAppInstalled){
                        intent.setPackage(appName);
                    }
                } else if (url.contains("waze.com")) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    String appName = "com.waze";
                    boolean isAppInstalled = isPackageInstalled(FavoriteFragment.this, appName);
                    if(isAppInstalled){
                        intent.setPackage(appName);
                    }
                } else if(url.contains("youtube.com")) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    String appName = "com.google.android.youtube";
                    boolean isAppInstalled = isPackageInstalled(FavoriteFragment.this, appName);
                    String chromenName = "com.android.chrome";
                    // YouTube links go to the YouTube app if present, else to Chrome if present,
                    // else to whatever handles the link.
                    if(isAppInstalled){
                        intent.setPackage(appName);
                    } else if(isPackageInstalled(FavoriteFragment.this, chromenName)){
                        intent.setPackage(chromenName);
                    }
                } else if (url.contains("geo:") || url.contains("maps.google")) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    String appName = "com.google.android.apps.maps";
                    boolean isAppInstalled = isPackageInstalled(FavoriteFragment.this, appName);
                    if(isAppInstalled){
                        intent.setPackage(appName);
                    }
                } else if (url.contains("market:") || url.contains("play.google")) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    String appName = "com.android.vending";
                    boolean isAppInstalled = isPackageInstalled(FavoriteFragment.this, appName);
                    String chromenName = "com.android.chrome";
                    if(isAppInstalled){
                        intent.setPackage(appName);
                    } else if(!url.contains("market:") && isPackageInstalled(FavoriteFragment.this, chromenName)){
                        intent.setPackage(chromenName);
                    }
                } else if(url.contains("relogin")) {
                    // The relogin link is never loaded itself: the favorites page is reloaded with
                    // a fresh query, and returning true stops the original navigation.
                    mWebView.getSettings().setLoadWithOverviewMode(true);
                    mWebView.getSettings().setUseWideViewPort(true);
                    mWebView.loadUrl(buildFavoriteUrl());
                    return true;
                } else if(url.contains("restart")) {
                    // recreate() tears down and rebuilds the host activity. Returning true keeps
                    // the WebView from loading the restart URL.
                    FavoriteFragment.this.getActivity().recreate();
                    return true;
                } else if(!isSiteHost(request.getUrl())) {
                    return true;
                } else {
                    // getQueryParameter gives null when kota_id appears in the text but not as a
                    // query parameter, and that null then removes KOTAID. Storing KOTAID also
                    // resets already_subscribed to false in the separate settings file.
                    if(url.contains("kota_id")) {
                        Uri uri = Uri.parse(url);
                        String kota_id = uri.getQueryParameter("kota_id");
                        SharedPreferences.Editor peditor = sharedPreferences.edit();
                        peditor.putString("KOTAID", kota_id);
                        peditor.apply();
                        peditor = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("already_subscribed", false);
                        peditor.apply();
                    }
                    // Any on-site URL containing action, not only action=login or action=mulai,
                    // clears LOGGED and opens LoginActivity. The aksi extra is &action=login,
                    // &action=mulai or an empty string, so ?action=edit gives "". The branch still
                    // returns false, so the action page also loads behind LoginActivity.
                    if(url.contains("action")) {
                        SharedPreferences.Editor peditor = sharedPreferences.edit();
                        peditor.putString("LOGGED", null);
                        peditor.apply();
                        intent = new Intent(FavoriteFragment.this.getActivity(), LoginActivity.class);

                        String aksi = "";
                        if(url.contains("action=login"))
                            aksi = "&action=login";
                        else if(url.contains("action=mulai"))
                            aksi = "&action=mulai";
                        Bundle bundle = new Bundle();
                        bundle.putString("aksi", aksi);

                        intent.putExtras(bundle);

                        startActivity(intent);
                        getActivity().overridePendingTransition(0,0);
                    }
                    // Let the WebView load the site's own pages
                    return false;
                }
                // Only the external-app branches reach this point. Returning true keeps the
                // WebView from loading tel:, mailto: and similar URIs; a link that no installed
                // app handles is dropped.
                try { startActivity(intent); } catch (ActivityNotFoundException ignored) { }
                return true;
            }

            // Only failed pages whose URL text contains grocer.example swap in the bundled
            // notif.html. Failed images or scripts, and errors from other hosts, leave the page.
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Uri url = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP  ? request.getUrl() : Uri.parse(String.valueOf(request));
                if(request.isForMainFrame() && url.toString().contains("grocer.example")) {
                    mWebView.getSettings().setLoadWithOverviewMode(true);
                    mWebView.getSettings().setUseWideViewPort(true);
                    mWebView.loadUrl("file:///android_asset/notif.html");
                }
            }
        });
        return rootView;
    }

    /**
     * Returns true only when some installed package name equals appName exactly, stopping at the
     * first match; an empty list gives false. The fragment must be attached, because the
     * PackageManager is reached through getActivity().
     */
    public static boolean isPackageInstalled(FavoriteFragment favoriteFragment, String appName) {
        PackageManager packageManager = favoriteFragment.getActivity().getPackageManager();
        List<ApplicationInfo> list = packageManager.getInstalledApplications(0);
        boolean stat = false;
        for(ApplicationInfo applicationInfo : list) {
            if(applicationInfo.packageName.equals(appName)){
                stat = true;
                break;
            } else {
                stat = false;
            }
        }
        return stat;
    }

    /**
     * A URI without a host, such as about:blank, counts as off-site. Lowercasing with Locale.ROOT
     * lets APP.Grocer.EXAMPLE match. The leading dot in the suffix test keeps names such as
     * mygrocer.example out.
     */
    private static boolean isSiteHost(Uri uri) {
        String host = uri.getHost();
        if (host == null) return false;
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("grocer.example") || host.endsWith(".grocer.example");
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
        ((WebView) getView().findViewById(R.id.webview_favorite)).setWebChromeClient(null);
        progressDialog.dismiss();
        super.onDestroyView();
    }

    public final String buildFavoriteUrl() {
        return "https://app.grocer.example/member/favproduk?"
                + generateUniqueId();
    }

    private String generateUniqueId() {
        // Whole seconds since the Unix epoch: 1700000000999 ms divided by 1000 truncates to
        // 1700000000.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
        // The TimeUnit conversion also truncates, so this equals timestamp unless the clock enters
        // a new second between the two reads.
        String millis = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        // java.time.Instant exists only from API 26, so older devices get an empty string here.
        String epoch = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? String.valueOf(Instant.now().getEpochSecond())
                : "";

        if (!timestamp.isEmpty()) return timestamp;
        if (!millis.isEmpty())    return millis;
        if (!epoch.isEmpty())     return epoch;

        // fallback: random number from 999999 to 1888886
        Random r = new Random();
        int fallback = r.nextInt(888888) + 999999;
        return String.valueOf(fallback);
    }
}
