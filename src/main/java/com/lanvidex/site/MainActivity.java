/*
 * Wraps a remote web app in the bridge's WebView and handles everything around it: startup splash,
 * a script-injected loading overlay, an offline page, pull-to-refresh, downloads, file picking,
 * clipboard access and back navigation. onCreate handles edge-to-edge layout and any deep link at
 * once, then defers WebView work by 100 ms. That deferred block wraps the WebView in a
 * SwipeRefreshLayout, configures it, registers a connectivity callback, and loads either the
 * deep-link URL or the target URL behind a local splash page. The fields isOffline and lastUrl tie
 * the paths together: showOffline sets isOffline, and page finishes, the retry button or the swipe
 * gesture clear it, while lastUrl records what a reconnect reloads.
 */
package com.lanvidex.site;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.getcapacitor.BridgeActivity;

import java.net.URI;

/**
 * Extends BridgeActivity, so the WebView comes from getBridge() rather than being created here,
 * and every setup step below works on that one instance.
 */
public class MainActivity extends BridgeActivity {
    
    private static final String APP_NAME = "Pak Aviator";
    /**
     * Home page and host reference: its host decides which links stay in the WebView, its scheme
     * and host decide which page may read the clipboard, and it is the starting value of lastUrl.
     */
    private static final String TARGET_URL = "https://webapp-portal.example/";
    private static final boolean IS_LOCAL_HTML5 = false;
    private static final String DEEP_LINK_SCHEME = "";
    private static final String DEEP_LINK_HOST = "";
    
    /**
     * Parsed with Color.parseColor in setupPullToRefresh; a value it cannot parse falls back to a
     * fixed indigo there.
     */
    private static final String UI_ACCENT_COLOR = "#4f46e5";
    
    private static final String PROGRESS_BAR_TYPE = "circle";
    
    private static final boolean ENABLE_SPLASH = true;
    
    private static final int SPLASH_DELAY = 0;
    /**
     * SPLASH_START and SPLASH_END are spliced into CSS gradients and also parsed as native colors,
     * so they must stay strings that both CSS and Color.parseColor accept.
     */
    private static final String SPLASH_START = "#4f46e5";
    private static final String SPLASH_END = "#ec4899";
    private static final String SPLASH_LOADER_TYPE = "dots";
    
    /**
     * When null or empty, showOffline uses its built-in page; a replacement page reconnects only
     * through App.retry(), the bridge that showOffline installs.
     */
    private static final String CUSTOM_OFFLINE_HTML = null; 
    private static final boolean ENABLE_PULL_REFRESH = true;
    
    private static final boolean ENABLE_ADMOB = false;
    private static final String ADMOB_BANNER_ID = "";
    private static final String ADMOB_INTERSTITIAL_ID = "";
    
    private static final boolean ENABLE_DEEP_LINKING = false;
    
    /**
     * Null until the deferred block in onCreate assigns it; most helpers return early while it is
     * null.
     */
    private WebView webView;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * True from showOffline until a finished http(s) page, a successful retry or a successful
     * swipe; while true, swipe reconnects instead of reloading and back press skips history.
     */
    private boolean isOffline = false;
    private boolean isFirstLoad = true;
    /**
     * Updated by loadUrl and by each finished http(s) page; the offline retry and swipe paths
     * reload whatever it holds.
     */
    private String lastUrl = TARGET_URL;
    private SwipeRefreshLayout swipeRefreshLayout;

    private View splashOverlay;
    /**
     * Set by handleDeepLinkIntent before the WebView exists and read once by the deferred block in
     * onCreate.
     */
    private String pendingDeepLink = null;
    /**
     * volatile because onPageStarted writes it on the UI thread while ClipboardInterface.paste
     * reads it on the JavaScript bridge thread.
     */
    private volatile String currentPageUrl = null;
    /**
     * Holds the page's pending chooser callback between onShowFileChooser and onActivityResult.
     */
    private ValueCallback<Uri[]> filePathCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupEdgeToEdge();
        handleDeepLinkIntent(getIntent());
        
        // All WebView work waits 100 ms on the main looper; getBridge().getWebView() is read only
        // after that delay, and a null result skips setup entirely.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            webView = getBridge().getWebView();
            if (webView != null) {
                // A deep link replaces the home page only for this first load; clearing it makes
                // the value one-shot.
                String urlToLoad = pendingDeepLink != null ? pendingDeepLink : TARGET_URL;
                pendingDeepLink = null;
                
                // Order matters: the WebView is reparented before its clients are installed, and
                // the network callback creates connectivityManager, without which
                // isNetworkAvailable always reports online.
                setupPullToRefresh();
                setupWebView();
                setupNetworkCallback();

                // Only the home page gets the splash, which stays up at least 500 ms before
                // loadUrl replaces it; with no deep link the splash appears about 100 ms after
                // onCreate and the target starts loading about 600 ms after.
                if (urlToLoad.equals(TARGET_URL)) {
                    showSplash();
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        // Network is checked again after the delay, so a connection lost during
                        // the splash leads straight to the offline page.
                        if (isNetworkAvailable()) {
                            loadUrl(urlToLoad);
                        } else {
                            showOffline();
                        }
                    }, 500);
                } else {
                    // A deep-link target loads at once, with no splash, under the same network
                    // check.
                    if (isNetworkAvailable()) {
                        loadUrl(urlToLoad);
                    } else {
                        showOffline();
                    }
                }
            }
        }, 100);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only replaces the stored intent; handleDeepLinkIntent is not called here, so a link
        // delivered to a running instance does not trigger a load in this method.
        setIntent(intent);
    }

    /**
     * Leaves pendingDeepLink unchanged when the intent carries no data or the URI is not http or
     * https.
     */
    private void handleDeepLinkIntent(Intent intent) {
        if (intent == null) return;
        Uri data = intent.getData();
        if (data != null) {
            String webUrl = convertDeepLinkToWebUrl(data);
            if (webUrl != null) {
                pendingDeepLink = webUrl;
            }
        }
    }

    /**
     * http and https URIs pass through as their full string unchanged; any other scheme, or a null
     * URI, yields null.
     */
    private String convertDeepLinkToWebUrl(Uri deepLink) {
        if (deepLink == null) return null;
        String scheme = deepLink.getScheme();
        
        if ("https".equals(scheme) || "http".equals(scheme)) {
            return deepLink.toString();
        }

        return null;
    }

    /**
     * Moves the WebView into a new SwipeRefreshLayout that takes over its old layout params and is
     * inserted at the WebView's old child index, so sibling order in the parent stays the same.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupPullToRefresh() {
        if (webView == null) return;
        try {
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent == null) return;

            // The index is read before removal, because removing the view would shift the other
            // children's indices.
            int webViewIndex = parent.indexOfChild(webView);
            parent.removeView(webView);

            swipeRefreshLayout = new SwipeRefreshLayout(this);
            // Reads the WebView's params before addView below gives the WebView new MATCH_PARENT
            // params of its own.
            swipeRefreshLayout.setLayoutParams(webView.getLayoutParams());
            
            try {
                int accentColor = Color.parseColor(UI_ACCENT_COLOR);
                swipeRefreshLayout.setColorSchemeColors(accentColor);
                swipeRefreshLayout.setProgressBackgroundColorSchemeColor(Color.WHITE);
            } catch (Exception e) {
                swipeRefreshLayout.setColorSchemeColors(Color.parseColor("#6366f1"));
                swipeRefreshLayout.setProgressBackgroundColorSchemeColor(Color.WHITE);
            }
            
            swipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
            swipeRefreshLayout.setDistanceToTriggerSync(120);
            swipeRefreshLayout.setSlingshotDistance(80);
            
            swipeRefreshLayout.addView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 
                ViewGroup.LayoutParams.MATCH_PARENT
            ));

            parent.addView(swipeRefreshLayout, webViewIndex);

            // Offline, the gesture never reloads, since the current page is the offline data page;
            // it loads lastUrl only if the active network has internet capability, and stops the
            // spinner itself in both cases. Online, reload() runs and the spinner is stopped by
            // onPageFinished or onReceivedError.
            swipeRefreshLayout.setOnRefreshListener(() -> {
                if (webView != null) {
                    if (isOffline) {
                        if (isNetworkAvailable()) {
                            showLoadingOverlay();
                            Toast.makeText(this, "Connected! Loading...", Toast.LENGTH_SHORT).show();
                            isOffline = false;
                            loadUrl(lastUrl);
                        } else {
                            Toast.makeText(this, "Still No Internet", Toast.LENGTH_SHORT).show();
                        }
                        swipeRefreshLayout.setRefreshing(false);
                    } else {
                        webView.reload();
                    }
                }
            });

            // Pull-to-refresh only while the page is scrolled to the top
            webView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setEnabled(scrollY == 0);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws behind transparent system bars, then returns their insets as padding on the content
     * root so the WebView is not covered by them.
     */
    private void setupEdgeToEdge() {
        Window window = getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        // ADJUST_RESIZE works with the keyboard inset handled below; STATE_HIDDEN keeps the
        // keyboard closed when the window opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, window.getDecorView());
        if (insetsController != null) {
            // Light-appearance flags ask for dark status and navigation bar icons.
            insetsController.setAppearanceLightStatusBars(true);
            insetsController.setAppearanceLightNavigationBars(true);
        }

        View rootView = findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets keyboardInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
            // Bottom padding takes the larger inset, not the sum: with a 48 px navigation bar and
            // a 300 px keyboard, the content is padded 300 px, not 348.
            int bottomPadding = Math.max(systemBars.bottom, keyboardInsets.bottom);
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, bottomPadding);
            // Returning CONSUMED stops child views from applying the same insets again, which
            // would double the padding.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    private void showSplash() {
        if (webView == null) return;
        
        String loaderHtml = getSplashLoaderHtml();
        String splashHtml = "<!DOCTYPE html><html><head><meta name='viewport' content='width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no,viewport-fit=cover'>" +
            "<style>*{margin:0;padding:0}html,body{height:100%;width:100%}" +
            "body{display:flex;flex-direction:column;align-items:center;justify-content:center;font-family:-apple-system,sans-serif;" +
            "background:linear-gradient(135deg," + SPLASH_START + " 0%," + SPLASH_END + " 100%)}" +
            ".logo{width:100px;height:100px;border-radius:24px;margin-bottom:20px;box-shadow:0 12px 40px rgba(0,0,0,0.3);animation:pulse 2s ease-in-out infinite}" +
            ".name{color:#fff;font-size:24px;font-weight:700;margin-bottom:28px;opacity:0;animation:fadeIn 0.6s 0.3s forwards}" +
            "@keyframes pulse{0%,100%{transform:scale(1)}50%{transform:scale(1.05)}}" +
            "@keyframes fadeIn{to{opacity:1}}" +
            getSplashLoaderStyles() +
            "</style></head><body>" +
            "<img src='file:///android_asset/public/icon.png' class='logo' onerror=\"this.style.display='none'\">" +
            "<div class='name'>" + APP_NAME + "</div>" +
            loaderHtml +
            "</body></html>";
        
        // This entry lands in the WebView history with a non-http URL, which is why onBackPressed
        // skips such entries.
        webView.loadDataWithBaseURL("file:///android_asset/", splashHtml, "text/html", "UTF-8", null);
    }

    /**
     * Native counterpart of the splash: a full-screen diagonal gradient view added to the window's
     * root and brought to front; hideSplashOverlay fades it out and removes it.
     */
    private void showSplashOverlay() {
        runOnUiThread(() -> {
            try {
                splashOverlay = new View(this);
                splashOverlay.setBackgroundColor(Color.parseColor(SPLASH_START));
                
                GradientDrawable gradient = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    new int[]{Color.parseColor(SPLASH_START), Color.parseColor(SPLASH_END)}
                );
                splashOverlay.setBackground(gradient);
                
                // The decor view has no parent, so getRootView returns the decor view itself and
                // the overlay covers the content root along with its inset padding.
                ViewGroup container = (ViewGroup) getWindow().getDecorView().getRootView();
                container.addView(splashOverlay, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ));
                splashOverlay.bringToFront();
            } catch (Exception e) {
                Log.e("Splash", "Error showing splash: " + e.getMessage());
            }
        });
    }

    /**
     * Fades alpha to 0 over 300 ms, and only when an overlay is attached; the end action removes
     * the view and clears the field so a later show builds a fresh one.
     */
    private void hideSplashOverlay() {
        runOnUiThread(() -> {
            try {
                if (splashOverlay != null && splashOverlay.getParent() != null) {
                    splashOverlay.animate()
                        .alpha(0f)
                        .setDuration(300)
                        .withEndAction(() -> {
                            if (splashOverlay.getParent() != null) {
                                ((ViewGroup) splashOverlay.getParent()).removeView(splashOverlay);
                            }
                            splashOverlay = null;
                        })
                        .start();
                }
            } catch (Exception e) {
                Log.e("Splash", "Error hiding splash: " + e.getMessage());
            }
        });
    }

    /**
     * Returns the three-dot markup; its .loader-dots and .dot rules come from
     * getSplashLoaderStyles.
     */
    private String getSplashLoaderHtml() {
        return "<div class='loader-dots'><div class='dot'></div><div class='dot'></div><div class='dot'></div></div>";
    }

    /**
     * Style rules for several loader shapes, spliced into the splash style block; each loader
     * fades in through the fadeIn keyframes defined in showSplash, so this string only works
     * inside that page.
     */
    private String getSplashLoaderStyles() {
        return ".loader-dots{display:flex;gap:8px;opacity:0;animation:fadeIn 0.6s 0.5s forwards}" +
            ".dot{width:10px;height:10px;background:rgba(255,255,255,0.9);border-radius:50%;animation:bounce 1.4s infinite}" +
            ".dot:nth-child(2){animation-delay:0.2s}" +
            ".dot:nth-child(3){animation-delay:0.4s}" +
            "@keyframes bounce{0%,80%,100%{transform:translateY(0)}40%{transform:translateY(-12px)}}" +
            ".loader-circle{width:40px;height:40px;border:3px solid rgba(255,255,255,0.3);border-top-color:#fff;border-radius:50%;animation:spin 0.8s linear infinite;opacity:0;animation:spin 0.8s linear infinite,fadeIn 0.3s 0.5s forwards}" +
            "@keyframes spin{to{transform:rotate(360deg)}}" +
            ".loader-pulse{width:40px;height:40px;background:rgba(255,255,255,0.9);border-radius:50%;animation:pulse-anim 1.2s ease-in-out infinite;opacity:0;animation:pulse-anim 1.2s ease-in-out infinite,fadeIn 0.3s 0.5s forwards}" +
            "@keyframes pulse-anim{0%,100%{transform:scale(0.8);opacity:0.5}50%{transform:scale(1.2);opacity:1}}" +
            ".loader-bars{display:flex;gap:4px;height:32px;align-items:center;opacity:0;animation:fadeIn 0.3s 0.5s forwards}" +
            ".loader-bars div{width:4px;height:100%;background:#fff;animation:bars-anim 1s ease-in-out infinite}" +
            ".loader-bars div:nth-child(1){animation-delay:0s}" +
            ".loader-bars div:nth-child(2){animation-delay:0.1s}" +
            ".loader-bars div:nth-child(3){animation-delay:0.2s}" +
            ".loader-bars div:nth-child(4){animation-delay:0.3s}" +
            "@keyframes bars-anim{0%,100%{transform:scaleY(0.4)}50%{transform:scaleY(1)}}" +
            ".loader-wave{display:flex;gap:3px;height:24px;align-items:flex-end;opacity:0;animation:fadeIn 0.3s 0.5s forwards}" +
            ".loader-wave div{width:4px;background:#fff;animation:wave-anim 1.2s ease-in-out infinite}" +
            ".loader-wave div:nth-child(1){height:60%;animation-delay:0s}" +
            ".loader-wave div:nth-child(2){height:80%;animation-delay:0.1s}" +
            ".loader-wave div:nth-child(3){height:100%;animation-delay:0.2s}" +
            ".loader-wave div:nth-child(4){height:80%;animation-delay:0.3s}" +
            ".loader-wave div:nth-child(5){height:60%;animation-delay:0.4s}" +
            "@keyframes wave-anim{0%,100%{transform:scaleY(1)}50%{transform:scaleY(0.5)}}";
    }

    /**
     * Native page loads go through here, so lastUrl records each URL requested this way even when
     * its load then fails.
     */
    private void loadUrl(String url) {
        if (webView != null) {
            lastUrl = url;
            webView.loadUrl(url);
        }
    }

    /**
     * Sets up settings, JavaScript bridges, cookies, downloads, file chooser and navigation
     * clients on the bridge WebView; onCreate calls it once, after reparenting.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void setupWebView() {
        // The background takes the splash start color while nothing is painted; a color that
        // cannot be parsed falls back to black.
        try { webView.setBackgroundColor(Color.parseColor(SPLASH_START)); } 
        catch (Exception e) { webView.setBackgroundColor(Color.BLACK); }

        WebSettings settings = webView.getSettings();
        // Drop the WebView marker from the user agent
        String originalUA = settings.getUserAgentString();
        settings.setUserAgentString(originalUA.replace("; wv", ""));

        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Compatibility mode lets an https page load some http subresources instead of blocking
        // all of them.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setLoadsImagesAutomatically(true);
        settings.setSaveFormData(true);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        // Media may start playing without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.requestFocus(View.FOCUS_DOWN);

        // Exposes ClipboardInterface to page scripts as AndroidClipboard; copy works for any page,
        // while paste returns data only for the target origin.
        webView.addJavascriptInterface(new ClipboardInterface(), "AndroidClipboard");

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are allowed for this WebView; cookies are written to storage in
        // onPageFinished and onPause.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // Each WebView download goes to DownloadManager in the public Downloads folder with a
        // completion notification, named by URLUtil.guessFileName from the URL,
        // Content-Disposition and MIME type; if building or enqueuing the request throws, the URL
        // is handed to an external ACTION_VIEW intent.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            try {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setMimeType(mimetype);
                String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                request.setDescription("Downloading " + filename);
                request.setTitle(filename);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(request);
                Toast.makeText(this, "Downloading: " + filename, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // Stored before launching so onActivityResult can answer it; only one chooser is
                // tracked, and a second call replaces the first callback.
                MainActivity.this.filePathCallback = filePathCallback;
                Intent intent = fileChooserParams.createIntent();
                try {
                    // Request code 1001 is also used for the notification permission request.
                    // Permission results and activity results arrive through different callbacks;
                    // onActivityResult hands the chosen file back to the page.
                    startActivityForResult(intent, 1001);
                    return true;
                } catch (Exception e) {
                    // onActivityResult never runs for a launch that failed, so the page gets null
                    // here instead.
                    filePathCallback.onReceiveValue(null);
                    return false;
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    // Schemes such as mailto or tel open through ACTION_VIEW; when no app handles
                    // them the exception is swallowed and the tap does nothing.
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) {}
                    return true;
                }
                
                // Links to other hosts open outside the app
                try {
                    URI uri = new URI(url);
                    URI targetUri = new URI(TARGET_URL);
                    // The host comparison is exact, so a subdomain of the target host counts as
                    // another host and opens outside; a URL that URI cannot parse throws into the
                    // catch and goes on to load in place.
                    if (targetUri.getHost() != null && !targetUri.getHost().equals(uri.getHost())) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    }
                } catch (Exception ignored) {}
                
                if (!isNetworkAvailable()) {
                    hideLoadingOverlay();
                    if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                    showOffline();
                    return true;
                }
                
                // The overlay is added to the current document before returning false;
                // onPageFinished removes it.
                showLoadingOverlay();
                return false;
            }
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                currentPageUrl = url;
                boolean isHttpUrl = url != null && (url.startsWith("http://") || url.startsWith("https://"));
                if (!isOffline && isHttpUrl && isNetworkAvailable()) {
                    showLoadingOverlay();
                }
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                isFirstLoad = false;
                hideLoadingOverlay();
                // Only http(s) URLs replace lastUrl and clear the offline state, so data-loaded
                // pages, such as the offline page itself, are never retried and keep it.
                if (url != null && url.startsWith("http")) {
                    lastUrl = url;
                    isOffline = false;
                }
                if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                CookieManager.getInstance().flush();
            }
            
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    hideLoadingOverlay();
                    if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                    showOffline();
                }
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void showOffline() {
        isOffline = true;
        isFirstLoad = false;
        hideLoadingOverlay();
        
        if (webView == null) return;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.setEnabled(false);
        }
        
        // Bridge for the offline page's "Try Again" button
        webView.addJavascriptInterface(new Object() {
            @android.webkit.JavascriptInterface
            public void retry() {
                // Bridge methods run off the UI thread, so the check and reload are posted to it
                // before touching the WebView.
                runOnUiThread(() -> {
                    if (isNetworkAvailable()) {
                        hideLoadingOverlay();
                        showLoadingOverlay();
                        Toast.makeText(MainActivity.this, "Connected! Loading...", Toast.LENGTH_SHORT).show();
                        isOffline = false;
                        // Turns back on the swipe gesture that showOffline turned off above.
                        if (swipeRefreshLayout != null) swipeRefreshLayout.setEnabled(true);
                        loadUrl(lastUrl);
                    } else {
                        Toast.makeText(MainActivity.this, "Still No Internet - Check your connection", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }, "App");
        
        String offlineHtml = CUSTOM_OFFLINE_HTML;
        if (offlineHtml == null || offlineHtml.isEmpty()) {
            offlineHtml = "<!DOCTYPE html><html><head><meta name='viewport' content='width=device-width,initial-scale=1,viewport-fit=cover'>" +
                "<style>*{margin:0;padding:0;box-sizing:border-box}html,body{height:100%}" +
                "body{display:flex;flex-direction:column;align-items:center;justify-content:center;font-family:-apple-system,sans-serif;" +
                "background:linear-gradient(135deg,#f5f7fa,#e4e8ec);padding:24px;text-align:center}" +
                ".i{font-size:72px;margin-bottom:24px;animation:float 3s infinite}" +
                ".t{font-size:22px;color:#1a1a2e;font-weight:700;margin-bottom:10px}" +
                ".s{font-size:15px;color:#666;margin-bottom:32px}" +
                ".b{background:linear-gradient(135deg,#4f46e5,#ec4899);color:#fff;border:none;padding:16px 40px;" +
                "border-radius:30px;font-size:16px;font-weight:600;box-shadow:0 8px 24px rgba(99,102,241,0.3);cursor:pointer}" +
                "@keyframes float{0%,100%{transform:translateY(0)}50%{transform:translateY(-10px)}}" +
                "</style></head><body>" +
                "<div class='i'>\ud83d\udce1</div>" +
                "<div class='t'>No Internet Connection</div>" +
                "<div class='s'>Please check your connection and try again</div>" +
                "<button class='b' onclick='App.retry()'>Try Again</button>" +
                "</body></html>";
        }
        // Loaded as data with an about:blank base, so its URL is not http(s) and does not become
        // lastUrl.
        webView.loadDataWithBaseURL("about:blank", offlineHtml, "text/html", "UTF-8", null);
    }

    /**
     * Adds a full-screen gradient div with id app-loader to the current document by script; the id
     * check means repeated calls add at most one overlay per document.
     */
    private void showLoadingOverlay() {
        if (webView == null) return;
        String loaderHtml = getProgressBarHtml();
        String js = "if(!document.getElementById('app-loader')){" +
            "var d=document.createElement('div');" +
            "d.id='app-loader';" +
            "d.style.cssText='position:fixed;top:0;left:0;right:0;bottom:0;background:linear-gradient(135deg,#4f46e5,#ec4899);display:flex;align-items:center;justify-content:center;z-index:999999;transition:opacity 0.3s';" +
            "var st=document.createElement('style');" +
            "st.textContent='" + getProgressBarStyles() + "';" +
            "d.innerHTML='" + loaderHtml + "';" +
            "d.appendChild(st);" +
            "document.body.appendChild(d);}";
        // The result callback is null, so the call is fire-and-forget with no report of success.
        webView.evaluateJavascript(js, null);
    }

    /**
     * Returns the circle spinner, whose .pg-circle rule and pgSpin keyframes come from
     * getProgressBarStyles.
     */
    private String getProgressBarHtml() {
        return "<div class=pg-circle></div>";
    }

    /**
     * Style rules for several progress shapes, injected as one style element inside the loader
     * div; class names use a pg prefix, leaving the page's own styles unaffected unless the page
     * uses the same names.
     */
    private String getProgressBarStyles() {
        return ".pg-circle{width:40px;height:40px;border:3px solid rgba(255,255,255,0.3);border-top-color:#fff;border-radius:50%;animation:pgSpin .8s linear infinite}" +
            ".pg-linear{width:200px;height:4px;background:rgba(255,255,255,0.3);border-radius:2px;overflow:hidden}" +
            ".pg-linear .pg-bar{width:40%;height:100%;background:#fff;animation:pgSlide 1s ease-in-out infinite}" +
            ".pg-dots{display:flex;gap:8px}" +
            ".pg-dots div{width:10px;height:10px;background:#fff;border-radius:50%;animation:pgBounce 1.4s infinite}" +
            ".pg-dots div:nth-child(2){animation-delay:.2s}" +
            ".pg-dots div:nth-child(3){animation-delay:.4s}" +
            ".pg-pulse{width:40px;height:40px;background:rgba(255,255,255,0.9);border-radius:50%;animation:pgPulse 1.2s ease-in-out infinite}" +
            ".pg-wave{display:flex;gap:3px;height:32px;align-items:flex-end}" +
            ".pg-wave div{width:4px;background:#fff;animation:pgWave 1.2s ease-in-out infinite}" +
            ".pg-wave div:nth-child(1){height:60%}" +
            ".pg-wave div:nth-child(2){height:80%;animation-delay:.1s}" +
            ".pg-wave div:nth-child(3){height:100%;animation-delay:.2s}" +
            ".pg-wave div:nth-child(4){height:80%;animation-delay:.3s}" +
            ".pg-wave div:nth-child(5){height:60%;animation-delay:.4s}" +
            ".pg-gradient{width:200px;height:4px;background:rgba(255,255,255,0.3);border-radius:2px;overflow:hidden}" +
            ".pg-gradient .pg-bar{width:100%;height:100%;background:linear-gradient(90deg,transparent,#fff,transparent);animation:pgGrad 1.5s ease-in-out infinite}" +
            "@keyframes pgSpin{to{transform:rotate(360deg)}}" +
            "@keyframes pgSlide{0%{transform:translateX(-100%)}100%{transform:translateX(350%)}}" +
            "@keyframes pgBounce{0%,80%,100%{transform:translateY(0)}40%{transform:translateY(-12px)}}" +
            "@keyframes pgPulse{0%,100%{transform:scale(.8);opacity:.5}50%{transform:scale(1.2);opacity:1}}" +
            "@keyframes pgWave{0%,100%{transform:scaleY(1)}50%{transform:scaleY(.5)}}" +
            "@keyframes pgGrad{0%{transform:translateX(-100%)}100%{transform:translateX(100%)}}";
    }

    /**
     * Sets opacity to 0, which the 0.3 s transition set at creation animates, then removes the
     * node after 300 ms; with no loader in the document nothing happens.
     */
    private void hideLoadingOverlay() {
        if (webView == null) return;
        webView.evaluateJavascript(
            "var l=document.getElementById('app-loader');" +
            "if(l){l.style.opacity='0';setTimeout(function(){if(l.parentNode)l.parentNode.removeChild(l);},300);}", null);
    }

    /**
     * Listens for networks with internet capability; the callbacks only show toasts and never
     * reload, so leaving the offline page is left to Try Again or the swipe gesture. Also asks for
     * notification permission on Android 13 and later with request code 1001.
     */
    private void setupNetworkCallback() {
        try {
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Network callbacks run on a ConnectivityManager thread, so the toast is
                    // posted to the main thread.
                    runOnUiThread(() -> {
                        if (isOffline && webView != null) {
                            Toast.makeText(MainActivity.this, "Back online - Tap Try Again", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                @Override
                public void onLost(Network network) {
                    runOnUiThread(() -> {
                        // onLost fires per network, so the active network is checked again: losing
                        // Wi-Fi while mobile data stays up shows no toast.
                        if (!isNetworkAvailable()) {
                            Toast.makeText(MainActivity.this, "Connection lost", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            };
            connectivityManager.registerNetworkCallback(
                new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                networkCallback
            );
        } catch (Exception ignored) {}
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != 
                        PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1001);
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Online means the active network reports NET_CAPABILITY_INTERNET; no active network or no
     * capabilities means offline. It returns true when connectivityManager is unset or a query
     * throws, so an unknown state never blocks a load.
     */
    private boolean isNetworkAvailable() {
        try {
            if (connectivityManager == null) return true;
            Network n = connectivityManager.getActiveNetwork();
            if (n == null) return false;
            NetworkCapabilities c = connectivityManager.getNetworkCapabilities(n);
            return c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception e) { return true; }
    }

    /**
     * Its methods are called on the WebView's JavaScript bridge thread, not the UI thread, which
     * is why copy posts its toast with runOnUiThread.
     */
    private class ClipboardInterface {
        @android.webkit.JavascriptInterface
        public void copy(String text) {
            // Unlike paste, copy has no origin check and stores the text as a plain clip for any
            // calling page.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied Text", text);
            clipboard.setPrimaryClip(clip);
            runOnUiThread(() -> Toast.makeText(MainActivity.this, "Copied to clipboard", Toast.LENGTH_SHORT).show());
        }
        
        @android.webkit.JavascriptInterface
        public String paste() {
            // Returns an empty string, never null, for a foreign or unknown origin, an empty
            // clipboard or a first item with no text, so page scripts always get a string.
            if (!isAppOrigin(currentPageUrl)) return "";
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard.hasPrimaryClip()) {
                // Only the first item of the primary clip is read.
                ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                return item.getText() != null ? item.getText().toString() : "";
            }
            return "";
        }

        /**
         * Matches on scheme and host only, with port and path ignored: an http page on the target
         * host fails because its scheme differs, while any https path on that host passes.
         */
        private boolean isAppOrigin(String url) {
            if (url == null) return false;
            Uri page = Uri.parse(url);
            Uri target = Uri.parse(TARGET_URL);
            return target.getScheme() != null && target.getScheme().equals(page.getScheme())
                && target.getHost() != null && target.getHost().equals(page.getHost());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 1001 || filePathCallback == null) return;
        // A cancelled chooser hands the page null, so its file input finishes with no file.
        filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        // Clearing the field keeps the same callback from being answered twice and lets the next
        // chooser start fresh.
        filePathCallback = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Writes cookies set since the last page finish to storage before the activity goes to the
        // background.
        CookieManager.getInstance().flush();
    }

    @Override
    public void onBackPressed() {
        // Offline or with no WebView, back goes straight to the default handling, so the offline
        // page cannot step back through history.
        if (webView != null && !isOffline) {
            // Go back to the nearest web page, skipping local entries such as the splash
            if (webView.canGoBack()) {
                WebBackForwardList history = webView.copyBackForwardList();
                int currentIndex = history.getCurrentIndex();
                // Scans backwards from the entry before the current one and passes a negative
                // offset: with history splash(0), home(1), article(2) at index 2, i is 1 and the
                // offset is -1; at index 1, entry 0 is not http, the loop ends and default
                // handling runs.
                for (int i = currentIndex - 1; i >= 0; i--) {
                    String url = history.getItemAtIndex(i).getUrl();
                    if (url != null && url.startsWith("http")) {
                        webView.goBackOrForward(i - currentIndex);
                        return;
                    }
                }
            }
            // No earlier web entry was found, so the default back behaviour runs.
            super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        try {
            if (connectivityManager != null && networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
        } catch (Exception ignored) {}
        super.onDestroy();
    }
}
