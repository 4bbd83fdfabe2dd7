/*
 * Shows the member chats page of the shop site in a WebView and routes each tapped link.
 * onCreateView checks the saved login flag, builds the chats URL inline with the current epoch
 * seconds appended, loads it, and sets storage, caching and scrolling options. A chrome client
 * updates the progress bar and the shared dialog, which onDestroyView dismisses after detaching
 * that client. The view client opens phone, mail, chat, map, video and store links in outside apps
 * chosen through isPackageInstalled. It records kota_id and logout markers from shop pages and
 * drops links to any host that isShopUrl rejects.
 */
package com.jalrozo.member.ui.pesan;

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

public class PesanFragment extends Fragment {

    /**
     * Built in onCreateView; the chrome client shows and hides these and onDestroyView dismisses
     * the dialog, so all three callbacks share the same instance.
     */
    public ProgressDialog progressDialog;
    public ProgressBar progressBar;
    public SharedPreferences sharedPrefs;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        sharedPrefs = getActivity().getSharedPreferences("com.jalrozo.member",
                Context.MODE_PRIVATE);

        // With no LOGGED value, LoginActivity opens without animation, yet the chats view is still
        // built and returned below it.
        if (sharedPrefs.getString("LOGGED", null) == null) {
            startActivity(new Intent(getActivity(), LoginActivity.class));
            getActivity().overridePendingTransition(0, 0);
        }

        View root = inflater.inflate(R.layout.fragment_pesan, container,
                false);

        final WebView webView = root.findViewById(R.id.webview_pesan);
        progressBar = root.findViewById(R.id.progress);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Proses...");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.setTransitionGroup(true);
        }

        webView.getSettings().setJavaScriptEnabled(true);

        // Chats URL with the current epoch seconds appended, or a random number if none could be formed
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("https://app.shop.example/member/chats");
        urlBuilder.append("?");

        // Only the first non-empty seconds value is kept; the later sources fill token only while
        // it is still empty. At 9876543 ms the URL ends in ?9876.
        String token = "";
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        if (!timestamp.isEmpty()) {
            token += timestamp;
        }

        String token2 = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        if (!token2.isEmpty()) {
            if (token.isEmpty()) {
                token = token2;
            }
        }

        String token3 = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Instant requires API 26, so older devices skip this third source.
            token3 = String.valueOf(Instant.now().getEpochSecond());
            if (!token3.isEmpty()) {
                if (token.isEmpty()) {
                    token = token3;
                }
            }
        }

        if (!token.isEmpty()) {
            urlBuilder.append(token);
        } else {
            // The random fallback spans 999999 to 1888886, since nextInt(888888) yields 0 to
            // 887887 above its base...
            urlBuilder.append(String.valueOf(new Random().nextInt(888888) + 999999));
        }

        webView.loadUrl(urlBuilder.toString());

        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // Stale cached copies are served when present and the network is used only on a miss; the
        // seconds in the page URL usually make the main page itself a miss.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.getSettings().setAppCacheEnabled(true);

        webView.canGoBack();
        webView.goBack();

        // Form entries are not stored by this view and earlier ones are cleared.
        webView.getSettings().setSaveFormData(false);
        webView.clearFormData();

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
                                       @Override
                                       public void onProgressChanged(WebView view, int newProgress) {
                                           // The bar and the dialog are shown on every progress
                                           // step and hidden when progress reaches 100 or the screen goes.
                                           progressBar.setVisibility(View.VISIBLE);
                                           progressBar.setProgress(newProgress);
                                           progressDialog.show();
                                           if (newProgress == 100) {
                                               progressBar.setVisibility(View.GONE);
                                               progressDialog.setTitle(view.getTitle());
                                               progressDialog.dismiss();
                                           }
                                           super.onProgressChanged(view, newProgress);
                                       }
                                   }
        );

        // A true result from shouldOverrideUrlLoading keeps the WebView from loading the URL;
        // false lets the load go ahead.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                // Each branch tests a substring anywhere in the URL and the first hit wins, so a
                // shop URL containing wa.me in its query is handed to an outside app.
                String url = request.getUrl().toString();

                Intent intent;

                // Dial links stay unpinned, so any app registered for the URI can take them.
                if (url.contains("tel:")) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));

                } else if (url.contains("mailto:")) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    String packageName = "com.google.android.gm";
                    // The intent is pinned to the named package only if it appears in the
                    // installed list; otherwise the system picks among apps that accept the URI.
                    if (isPackageInstalled(PesanFragment.this, packageName)) {
                        intent.setPackage(packageName);
                    }

                } else if (url.contains("wa.me")) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    String packageName = "com.whatsapp";
                    if (isPackageInstalled(PesanFragment.this, packageName)) {
                        intent.setPackage(packageName);
                    }

                } else if (url.contains("waze.com")) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    String packageName = "com.waze";
                    if (isPackageInstalled(PesanFragment.this, packageName)) {
                        intent.setPackage(packageName);
                    }

                } else if (url.contains("youtube.com")) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    String packageName = "com.google.android.youtube";
                    if (isPackageInstalled(PesanFragment.this, packageName)) {
                        intent.setPackage(packageName);
                    } else {
                        // Second choice is the browser package; with neither found the intent is
                        // left unpinned.
                        packageName = "com.android.chrome";
                        if (isPackageInstalled(PesanFragment.this, packageName)) {
                            intent.setPackage(packageName);
                        }
                    }

                } else if (url.contains("geo:") || url.contains("maps.google")) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    String packageName = "com.google.android.apps.maps";
                    if (isPackageInstalled(PesanFragment.this, packageName)) {
                        intent.setPackage(packageName);
                    }

                } else if (url.contains("market:") || url.contains("play.google")) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    String packageName = "com.android.vending";
                    // Preference order is the Play Store, then Chrome for web links, then any handler.
                    if (isPackageInstalled(PesanFragment.this, packageName)) {
                        intent.setPackage(packageName);
                    } else {
                        packageName = "com.android.chrome";
                        if (!url.contains("market:") && isPackageInstalled(PesanFragment.this, packageName)) {
                            intent.setPackage(packageName);
                        }
                    }

                } else {

                    // Non-shop hosts are swallowed: nothing loads and no app opens.
                    if (!isShopUrl(request.getUrl())) {
                        return true;
                    }

                    // The match is on the raw string; when kota_id is not a real query parameter
                    // the stored KOTAID value is null, which removes the key. already_subscribed
                    // in the settings file is reset on every such URL.
                    if (url.contains("kota_id")) {
                        Uri uri = Uri.parse(url);
                        String kota_id = uri.getQueryParameter("kota_id");
                        SharedPreferences.Editor editorKota = sharedPrefs.edit();
                        editorKota.putString("KOTAID", kota_id);
                        editorKota.apply();

                        editorKota = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("already_subscribed", false);
                        editorKota.apply();
                    }

                    // Clearing LOGGED removes the key, so the next onCreateView check redirects to
                    // login; LoginActivity is also launched now with an aksi extra.
                    if (url.contains("logout") || url.contains("action=login") || url.contains("action=mulai")) {

                        SharedPreferences.Editor editor1 = sharedPrefs.edit();
                        editor1.putString("LOGGED", null);
                        editor1.apply();

                        Intent intent1 = new Intent(getActivity(), LoginActivity.class);
                        // A URL with both markers gets &action=login; a plain logout passes an
                        // empty string.
                        String aksi = "";
                        if (url.contains("action=login")) {
                            aksi = "&action=login";
                        } else {
                            if (url.contains("action=mulai")) {
                                aksi = "&action=mulai";
                            }
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("aksi", aksi);
                        intent1.putExtras(bundle);
                        startActivity(intent1);
                        getActivity().overridePendingTransition(0, 0);
                    }
                    // Shop pages still load here after the preference and login side effects
                    // above.
                    return false;
                }

                // A link that no installed app handles is dropped.
                try { startActivity(intent); } catch (ActivityNotFoundException ignored) { }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

                String url = "";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    url = request.getUrl().toString();
                } else {
                    Uri insrequest = Uri.parse(String.valueOf(request));
                    url = insrequest.toString();
                }

                // Any failing page whose URL merely mentions the shop domain is replaced with the
                // local notice; a failed image or script is not.
                if (request.isForMainFrame() && url.contains("shop.example")) {

                    webView.getSettings().setLoadWithOverviewMode(true);
                    webView.getSettings().setUseWideViewPort(true);
                    // The local notice replaces the failed page, with the wide-viewport settings
                    // applied again.
                    webView.loadUrl("file:///android_asset/notif.html");
                }
            }
        });
        return root;
    }

    /**
     * True only for shop.example or a subdomain of it, ignoring case: m.shop.example passes, while
     * xshop.example and shop.example.org fail. A null URI or one without a host returns false.
     */
    private static boolean isShopUrl(Uri uri) {
        String host = uri == null ? null : uri.getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("shop.example") || host.endsWith(".shop.example");
    }

    /**
     * Walks the whole installed-application list on each call looking for an exact package-name
     * match; getActivity() must be non-null, so the fragment has to be attached.
     */
    public static boolean isPackageInstalled(PesanFragment pesanFragment, String packageName) {

        PackageManager packageManager = pesanFragment.getActivity().getPackageManager();

        boolean installed = false;
        List<ApplicationInfo> installedApplications = packageManager
                .getInstalledApplications(0);
        for (ApplicationInfo app : installedApplications) {
            if (app.packageName.equals(packageName)) {
                installed = true;
                break;
            }
        }
        return installed;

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
        ((WebView) getView().findViewById(R.id.webview_pesan)).setWebChromeClient(null);
        progressDialog.dismiss();
        super.onDestroyView();
    }

}
