// Stand-in for Capacitor's BridgeActivity (Capacitor's native shell is not served here): it only
// creates one real WebView as the activity's content and hands it out through getBridge().
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class BridgeActivity extends Activity {

    private Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // The WebView is left empty, unlike Capacitor, whose bridge loads the app URL.
        setContentView(webView);
        bridge = new Bridge(webView);
    }

    public Bridge getBridge() {
        return bridge;
    }
}
