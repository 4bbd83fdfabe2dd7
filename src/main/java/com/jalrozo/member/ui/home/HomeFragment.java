/*
 * Loads the site's member/home page in a WebView and sends every navigation through handleUrl.
 * handleUrl lets the WebView load a site page, opens another app, or drops the link. Unlike
 * FavoriteFragment, onCreateView does no LOGGED check: it inflates the layout, sets up the
 * progress bar and dialog, and loads a URL whose query is the current epoch second.
 * sharedPreferences is filled in by handleUrl only when a site link first needs it. onDestroyView
 * detaches the chrome client and dismisses the dialog.
 */
package com.jalrozo.member.ui.home;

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
 * A Fragment showing one WebView. The progress fields are set in onCreateView and then shared by
 * the chrome client and onDestroyView, while the link-routing state lives in the anonymous
 * WebViewClient.
 */
public class HomeFragment extends Fragment {

    /**
     * Left null by onCreateView; handleUrl assigns it on first need, so other code must not assume
     * it is set.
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
        // No login check runs before this view is built. LoginActivity is reached only through
        // site links handled in handleUrl.
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        // mendeklarasi elemen webview
        progressBar = (ProgressBar)rootView.findViewById(R.id.progress);
        // A new dialog for each created view. onProgressChanged shows and dismisses it, and
        // onDestroyView dismisses it again.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Proses...");

        WebView mWebView = (WebView)rootView.findViewById(R.id.webview_home);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.setTransitionGroup(true);
        }
        // No cache mode is set here, so the WebView's default cache policy applies to the home
        // page.
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        mWebView.loadUrl(buildHomeUrl());
        mWebView.canGoBack();
        mWebView.goBack();
        // The WebView keeps nothing typed into forms, and any stored form data is cleared each
        // time the view is created.
        mWebView.getSettings().setSaveFormData(false);
        mWebView.clearFormData();
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.setScrollbarFadingEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient(){
            // This is called repeatedly during a load. The progress bar and dialog stay visible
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
            // WebViews from API 24 on call this overload. Both overloads feed handleUrl, so the
            // routing rules live in one method.
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(request.getUrl());
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(Uri.parse(url));
            }

            public final boolean handleUrl(Uri url) {
                String urlString = url.toString();
                Intent intent;
                if(urlString.contains("tel:")) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(urlString));
                } else if (urlString.contains("mailto:")) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(urlString));
                    String appName = "com.google.android.gm";
                    // When the named app is installed, setPackage pins the intent to it. Otherwise
                    // the system chooses any app able to view the URI.
                    boolean isAppInstalled = isPackageInstalled(HomeFragment.this, appName);
                    if(isAppInstalled){
                        intent.setPackage(appName); // Check: Default GMAIL APP ***
                    }
                } else if (urlString.contains("wa.me")) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(urlString));
                    String appName = "com.whatsapp";
                    boolean isAppInstalled = isPackageInstalled(HomeFragment.this, appName);
                    if(isAppInstalled){
                        intent.setPackage(appName); // Check: Default whatsapp APP ***
                    }
                } else if (urlString.contains("waze.com")) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(urlString));
                    String appName = "com.waze";
                    boolean isAppInstalled = isPackageInstalled(HomeFragment.this, appName);
                    if(isAppInstalled){
                        intent.setPackage(appName); // Check: Default waze APP ***
                    }
                } else if(urlString.contains("youtube.com")) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(urlString));
                    String youtubeName = "com.google.android.youtube";
                    boolean isYoutubeInstalled = isPackageInstalled(HomeFragment.this, youtubeName);
                    String chromenName = "com.android.chrome";
                    if(isYoutubeInstalled){
                        intent.setPackage(youtubeName); // Check: Default youtube APP ***
                    } else if(isPackageInstalled(HomeFragment.this, chromenName)){
                        intent.setPackage(chromenName); // Check: if youtube not installed and chrome installed = open chrome ***
                    }
                } else if (urlString.contains("geo:") || urlString.contains("maps.google")) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(urlString));
                    String appName = "com.google.android.apps.maps";
                    boolean isAppInstalled = isPackageInstalled(HomeFragment.this, appName);
                    if(isAppInstalled){
                        intent.setPackage(appName); // Check: Default maps APP ***
                    }
                } else if (urlString.contains("market:") || urlString.contains("play.google")) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(urlString));
                    String appName = "com.android.vending";
                    boolean isAppInstalled = isPackageInstalled(HomeFragment.this, appName);
                    String chromenName = "com.android.chrome";
                    if(isAppInstalled){
                        intent.setPackage(appName); // Check: Default store APP ***
                    } else if(!urlString.contains("market:") && isPackageInstalled(HomeFragment.this, chromenName)){
                        intent.setPackage(chromenName); // Check: if store not installed and chrome installed = open chrome for web links ***
                    }
                } else if(!isSiteHost(url)) {
                    return true;
                } else {
                    if(urlString.contains("kota_id")) {
                        // Assigned lazily because onCreateView never sets this field.
                        if (sharedPreferences == null) {
                            sharedPreferences = HomeFragment.this.getActivity().getSharedPreferences("com.jalrozo.member", Context.MODE_PRIVATE);
                        }
                        Uri uri = Uri.parse(urlString);
                        // getQueryParameter yields null when kota_id is in the text but not a
                        // parameter, and putString then removes KOTAID. already_subscribed in the
                        // separate settings file is reset to false whenever KOTAID is written.
                        String kota_id = uri.getQueryParameter("kota_id");
                        SharedPreferences.Editor peditor = sharedPreferences.edit();
                        peditor.putString("KOTAID", kota_id);
                        peditor.apply();
                        peditor = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("already_subscribed", false);
                        peditor.apply();
                    }
                    // logout anywhere in the URL, or either listed action value, logs the user
                    // out; other action values do not. The branch still returns false, so the page
                    // loads behind LoginActivity.
                    if (urlString.contains("logout") || urlString.contains("action=login") || urlString.contains("action=mulai")) {
                        sharedPreferences = HomeFragment.this.getActivity().getSharedPreferences("com.jalrozo.member", Context.MODE_PRIVATE);
                        String cUsername = sharedPreferences.getString("LOGGED", null);
                        // The null check only skips a needless write, since putString with null
                        // removes the key anyway.
                        if(cUsername != null) {
                            SharedPreferences.Editor peditor = sharedPreferences.edit();
                            peditor.putString("LOGGED", null);
                            peditor.apply();
                        }
                        intent = new Intent(HomeFragment.this.getActivity(), LoginActivity.class);

                        // The aksi extra becomes &action=login, &action=mulai, or "" for a plain
                        // logout link such as /member/logout.
                        String aksi = "";
                        if(urlString.contains("action=login"))
                            aksi = "&action=login";
                        else if(urlString.contains("action=mulai"))
                            aksi = "&action=mulai";
                        Bundle bundle = new Bundle();
                        bundle.putString("aksi", aksi);
                        intent.putExtras(bundle);

                        // No overridePendingTransition follows here, so the default activity
                        // switch animation plays.
                        startActivity(intent);
                    }
                    // Let the WebView load the site's own pages
                    return false;
                }
                // Only the external-app branches reach this point. Returning true stops the
                // WebView from loading tel:, mailto:, market: and the like; a link that no
                // installed app handles is dropped.
                try { startActivity(intent); } catch (ActivityNotFoundException ignored) { }
                return true;
            }

            // Any failed page whose URL text contains grocer.example is replaced with the bundled
            // notif.html. Failed images or scripts, and failures elsewhere, are ignored.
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
     * Returns true only when an installed package name equals appName exactly, stopping at the
     * first match; an empty list gives false. The fragment must be attached, because the
     * PackageManager comes from getActivity().
     */
    public static boolean isPackageInstalled(HomeFragment homeFragment, String appName) {
        PackageManager packageManager = homeFragment.getActivity().getPackageManager();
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
     * A URI with no host, such as about:blank, counts as off-site. Lowercasing with Locale.ROOT
     * lets APP.GROCER.example match. The leading dot in the suffix test rejects names such as
     * mygrocer.example.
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
        ((WebView) getView().findViewById(R.id.webview_home)).setWebChromeClient(null);
        progressDialog.dismiss();
        super.onDestroyView();
    }

    private String buildHomeUrl() {
        return "https://app.grocer.example/member/home?"
                + generateUniqueId();
    }

    private String generateUniqueId() {
        // Whole seconds since the Unix epoch: 1700000000999 ms divided by 1000 truncates to
        // 1700000000.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
        // The TimeUnit conversion truncates the same way, so this matches timestamp unless a new
        // second starts between the two clock reads.
        String millis = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        // java.time.Instant is available only from API 26, so older devices get an empty string
        // here.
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
