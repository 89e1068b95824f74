/*
 * Robolectric tests that drive MainActivity through the WebView its bridge hands out. Each test
 * launches its own activity through launch or launchAndLoad, which fill the shared fields. It then
 * advances the paused main looper in fixed slices so delayed work such as the splash-to-start
 * switch runs. Finally it calls the WebView's client, chrome client, download listener and
 * JavaScript interfaces directly through shadows and reflection. Network state is faked by
 * rewriting the active network's capabilities, so a test can flip between online and offline
 * branches before launch or between calls.
 */
package com.lanvidex.site;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Loaded URLs are compared exactly against this, and same-origin links are built by appending
     * a path to it.
     */
    private static final String START = "https://webapp-portal.example/";

    /**
     * Set fresh for every test by setUp and launch. Tests that build the activity by hand assign
     * controller, activity and webView themselves.
     */
    private ConnectivityManager connectivity;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() {
        // Every test begins online; a test that wants the offline path calls setOnline(false)
        // before launching.
        connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        setOnline(true);
    }

    /**
     * Going offline keeps the active network but gives it empty capabilities, so it exists yet
     * lacks NET_CAPABILITY_INTERNET. Network callbacks are not fired here; tests invoke them by
     * hand.
     */
    private void setOnline(boolean online) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    private void launch(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible in one go; a null intent gets
        // Robolectric's default launch intent.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
    }

    private void launchAndLoad() {
        launch(null);
        // 600 ms is past the splash delay: launchShowsSplashThenStartPage sees no URL at 150 ms
        // and START by 650 ms.
        idle(600);
    }

    private static void idle(long ms) {
        // Runs every task posted to the main looper whose delay falls within the given time,
        // advancing the fake clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private ShadowWebView web() {
        return shadowOf(webView);
    }

    private boolean showsOfflinePage() {
        ShadowWebView.LoadDataWithBaseURL page = web().getLastLoadDataWithBaseURL();
        // Only the most recent loadDataWithBaseURL counts, so a later splash or data load would
        // make this false even if the offline page was shown before.
        return page != null && "about:blank".equals(page.baseUrl) && page.data.contains("No Internet Connection");
    }

    /**
     * Invokes the first declared method with that name, whatever its parameter types, and ignores
     * inherited ones. This lets tests call JavaScript-interface objects whose classes they cannot
     * name.
     */
    private static Object call(Object target, String method, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    private static WebResourceRequest request(String url) {
        // A main-frame GET with a user gesture and no redirect; only the URL differs between
        // calls.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** The first activity that setup starts is the notification permission request. */
    private Intent nextStartedActivity() {
        ShadowActivity shadow = shadowOf(activity);
        Intent next = shadow.getNextStartedActivity();
        // Each call consumes queued starts: a first intent that is not a VIEW is dropped and the
        // next one returned unchecked, so at most one is skipped.
        return next != null && Intent.ACTION_VIEW.equals(next.getAction()) ? next : shadow.getNextStartedActivity();
    }

    @Test
    public void launchShowsSplashThenStartPage() {
        // At 150 ms only the asset splash is loaded, with no URL yet. After 650 ms in total START
        // is loaded with JavaScript and DOM storage on and no "; wv" token in the user agent.
        launch(null);
        idle(150);
        ShadowWebView.LoadDataWithBaseURL splash = web().getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/", splash.baseUrl);
        assertTrue(splash.data.contains("Pak Aviator") && splash.data.contains("public/icon.png"));
        assertNull(web().getLastLoadedUrl());

        idle(500);
        assertEquals(START, web().getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertFalse(webView.getSettings().getUserAgentString().contains("; wv"));
    }

    @Test
    public void deepLinkOpensThatPageWithoutSplash() {
        // An https deep link on START's origin is loaded within 150 ms and no data page is ever
        // loaded, so the splash is skipped.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(START + "offers?id=7")));
        idle(150);
        assertEquals(START + "offers?id=7", web().getLastLoadedUrl());
        assertNull(web().getLastLoadDataWithBaseURL());
    }

    @Test
    public void deepLinkWithOtherSchemeFallsBackToStartPage() {
        // A non-https scheme is not loaded; the run goes through the asset splash to START as a
        // plain launch does.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://offers")));
        idle(600);
        assertEquals("file:///android_asset/", web().getLastLoadDataWithBaseURL().baseUrl);
        assertEquals(START, web().getLastLoadedUrl());
    }

    @Test
    public void tryAgainLoadsLastUrlOnlyOnceOnline() throws Exception {
        // Launching offline shows the offline page without loading any URL, so the URL that retry
        // falls back to is START. Retry only loads once the capabilities report internet, and each
        // attempt is told apart by its toast.
        setOnline(false);
        launchAndLoad();
        assertTrue(showsOfflinePage());
        assertNull(web().getLastLoadedUrl());
        Object app = web().getJavascriptInterface("App");
        call(app, "retry");
        assertEquals("Still No Internet - Check your connection", ShadowToast.getTextOfLatestToast());
        assertNull(web().getLastLoadedUrl());

        setOnline(true);
        call(app, "retry");
        assertEquals("Connected! Loading...", ShadowToast.getTextOfLatestToast());
        assertEquals(START, web().getLastLoadedUrl());
    }

    @Test
    public void mainFrameErrorShowsOfflinePage() {
        launchAndLoad();
        // A null error with a main-frame request is enough to switch to the offline page.
        web().getWebViewClient().onReceivedError(webView, request(START), null);
        assertTrue(showsOfflinePage());
    }

    @Test
    public void offlinePageKeepsOfflineStateForNoticeAndBack() {
        setOnline(false);
        // The lifecycle is split so the shadow call comes after create has built the WebView and
        // before start, resume and the delayed loads run.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        web().performSuccessfulPageLoadClientCallbacks();
        controller.start().postCreate(null).resume().visible();
        idle(600);
        assertTrue(showsOfflinePage());

        setOnline(true);
        // Only the callbacks the activity registered are fired by hand. On the offline page, a
        // returning network gives a toast and no reload.
        shadowOf(connectivity).getNetworkCallbacks().forEach(c -> c.onAvailable(connectivity.getActiveNetwork()));
        assertEquals("Back online - Tap Try Again", ShadowToast.getTextOfLatestToast());
        // With the offline page showing, back finishes the activity instead of navigating.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksRouteBySchemeHostAndNetwork() {
        launchAndLoad();
        WebViewClient client = web().getWebViewClient();
        // A same-origin link returns false so the WebView loads it itself, and the loader script
        // is injected.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(START + "page")));
        assertTrue(web().getLastEvaluatedJavascript().contains("app-loader"));

        // Other hosts and the tel and mailto schemes are intercepted and handed out as VIEW
        // intents carrying the same URL. START stays the last loaded URL, proving nothing was
        // loaded in the WebView.
        for (String url : new String[]{"https://other.example/x", "tel:123", "mailto:a@b.example"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(url)));
            Intent view = nextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
        assertEquals(START, web().getLastLoadedUrl());

        setOnline(false);
        // Offline, even a same-origin link is intercepted and replaced by the offline page.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(START + "page")));
        assertTrue(showsOfflinePage());
    }

    @Test
    public void loadingOverlayOnlyForWebPages() {
        launchAndLoad();
        WebViewClient client = web().getWebViewClient();
        client.onPageStarted(webView, "about:blank", null);
        // String.valueOf turns a null last script into "null", so the check holds whether or not
        // any script was evaluated before.
        assertFalse(String.valueOf(web().getLastEvaluatedJavascript()).contains("createElement"));
        client.onPageStarted(webView, START, null);
        // onPageStarted on a web page injects the app-loader element, and onPageFinished removes
        // it.
        assertTrue(web().getLastEvaluatedJavascript().contains("d.id='app-loader'"));
        client.onPageFinished(webView, START);
        assertTrue(web().getLastEvaluatedJavascript().contains("removeChild(l)"));
    }

    @Test
    public void pullToRefreshWrapsWebViewAndRetriesWhileOffline() throws Exception {
        setOnline(false);
        launchAndLoad();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The WebView's parent is a SwipeRefreshLayout placed first in the content view. It is
        // disabled in this offline launch.
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) webView.getParent();
        assertEquals(0, content.indexOfChild(refresh));
        assertFalse(refresh.isEnabled());

        // SwipeRefreshLayout has no getter for its listener, so the private mListener field is
        // read to trigger a refresh without a gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener onRefresh = (SwipeRefreshLayout.OnRefreshListener) listener.get(refresh);
        onRefresh.onRefresh();
        assertEquals("Still No Internet", ShadowToast.getTextOfLatestToast());
        assertNull(web().getLastLoadedUrl());

        setOnline(true);
        // The first online refresh loads START because nothing was loaded yet. The second reloads
        // the current page, so exactly one reload is counted.
        onRefresh.onRefresh();
        assertEquals(START, web().getLastLoadedUrl());
        onRefresh.onRefresh();
        assertEquals(1, web().getReloadInvocations());
    }

    @Test
    public void downloadIsEnqueuedOrHandedToSystem() {
        launchAndLoad();
        // The file name comes from the Content-Disposition header. It becomes the request title
        // and the file under Download, and one request is queued.
        web().getDownloadListener().onDownloadStart(START + "get?id=3", "UA",
            "attachment; filename=\"report.pdf\"", "application/pdf", 100);
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals("report.pdf", shadowOf(request).getTitle().toString());
        assertTrue(shadowOf(request).getDestination().toString().endsWith("Download/report.pdf"));
        assertEquals("Downloading: report.pdf", ShadowToast.getTextOfLatestToast());

        // A non-http URL is not queued but handed to the system as a VIEW intent.
        web().getDownloadListener().onDownloadStart("ftp://files.example/a.zip", "UA", null, "application/zip", 1);
        assertEquals("ftp://files.example/a.zip", nextStartedActivity().getDataString());
    }

    /** Robolectric has no WebView provider, which parseResult asks; this answers as it would. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // RESULT_OK with a data URI gives a one-element array. Cancel, a null intent or no URI
            // gives null, which the cancel half of the test checks.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null
                ? new Uri[]{data.getData()} : null;
        }
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void chosenFileOrNothingReachesThePage() {
        launchAndLoad();
        // A one-slot array lets the lambda record what the page received.
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> received[0] = value;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        // Returning true means the activity owns the callback and starts the chooser for result
        // with request code 1001.
        assertTrue(web().getWebChromeClient().onShowFileChooser(webView, callback, params));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1001, chooser.requestCode);

        Uri file = Uri.parse("content://files/picked.png");
        // receiveResult routes the result back through the activity's onActivityResult.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, received[0]);

        // Preset to a non-null empty array, so the null that follows proves the callback ran with
        // null rather than never running.
        received[0] = new Uri[0];
        web().getWebChromeClient().onShowFileChooser(webView, callback, params);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
    }

    @Test
    public void clipboardPastesOnlyOnAppOrigin() throws Exception {
        launchAndLoad();
        Object clipboard = web().getJavascriptInterface("AndroidClipboard");
        // copy writes the text to the primary clip and confirms with a toast.
        call(clipboard, "copy", "code-42");
        ClipboardManager manager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code-42", manager.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());

        // Paste is decided by the URL from the last onPageStarted. START's origin gets the clip;
        // another host gets an empty string.
        web().getWebViewClient().onPageStarted(webView, START + "account", null);
        assertEquals("code-42", call(clipboard, "paste"));
        web().getWebViewClient().onPageStarted(webView, "https://other.example/", null);
        assertEquals("", call(clipboard, "paste"));
    }

    @Test
    public void backSkipsSplashToEarlierWebPage() {
        launchAndLoad();
        // History becomes splash asset, a, b with b current. Back moves to a at index 1, and a
        // second back finishes the activity instead of stepping onto the splash entry.
        web().pushEntryToHistory("file:///android_asset/");
        web().pushEntryToHistory(START + "a");
        web().pushEntryToHistory(START + "b");
        activity.onBackPressed();
        assertEquals(1, webView.copyBackForwardList().getCurrentIndex());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectivityNotices() {
        launchAndLoad();
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        // While the capabilities still report internet, onLost shows no toast. Only after they
        // lose it does the loss notice appear.
        callback.onLost(connectivity.getActiveNetwork());
        assertNull(ShadowToast.getTextOfLatestToast());
        setOnline(false);
        callback.onLost(connectivity.getActiveNetwork());
        assertEquals("Connection lost", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contentIsPaddedForBarsAndKeyboard() {
        launchAndLoad();
        View content = activity.findViewById(android.R.id.content);
        // The builder is reused, so the second setInsets replaces the keyboard inset. Bottom
        // padding follows the 900 px keyboard while it shows and falls back to the 48 px bar
        // without it; top is the 50 px status bar.
        WindowInsetsCompat.Builder insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 50, 0, 48));
        content.dispatchApplyWindowInsets(insets.setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 900))
            .build().toWindowInsets());
        assertEquals(50, content.getPaddingTop());
        assertEquals(900, content.getPaddingBottom());
        content.dispatchApplyWindowInsets(insets.setInsets(WindowInsetsCompat.Type.ime(), Insets.NONE)
            .build().toWindowInsets());
        assertEquals(48, content.getPaddingBottom());
    }

    @Test
    public void setupAsksForNotifications() {
        launchAndLoad();
        // The notification permission is requested during setup. nextStartedActivity skips the
        // resulting start for the same reason.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void destroyUnregistersNetworkCallback() {
        launchAndLoad();
        // Exactly one network callback is registered while running, and destroy removes it.
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }
}
