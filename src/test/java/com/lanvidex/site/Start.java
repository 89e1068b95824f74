/*
 * Runs MainActivity under Robolectric as a small launcher rather than a test with assertions. It
 * fakes an online network and launches from a launcher intent, or from a VIEW intent when the url
 * property is set. It then advances the main looper 200 ms to print the splash name, and 800 ms
 * more to print the URL that was loaded or note the offline page.
 */
package com.lanvidex.site;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: Robolectric plays the host. Run with {@code mvn -q test -Dtest=Start}, optionally
 * {@code -Durl=LINK} to open a link as a tapped VIEW intent would.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);

        // An empty or absent property means a plain launcher start; any other value is parsed as
        // the link to open.
        String url = System.getProperty("url", "");
        Intent intent = url.isEmpty()
            ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The explicit class targets MainActivity whichever action the intent carries.
        intent.setClass(context, MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ShadowWebView.LoadDataWithBaseURL page = webView.getLastLoadDataWithBaseURL();
        // Captures the text of the element with class 'name'. Without a data page the empty string
        // matches nothing, and nothing is printed.
        Matcher name = Pattern.compile("class='name'>([^<]*)<").matcher(page == null ? "" : page.data);
        if (name.find()) System.out.println("splash page: " + name.group(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // If neither a URL nor a data page was loaded by 1000 ms, nothing is printed.
        if (webView.getLastLoadedUrl() != null) {
            System.out.println("loads: " + webView.getLastLoadedUrl());
        } else if (webView.getLastLoadDataWithBaseURL() != null) {
            System.out.println("shows the offline page");
        }
    }
}
