/*
 * Writes debug log lines when an SDK's WebView loads a URL and when a WebChromeClient is set on
 * it; nothing is stored.
 */
package com.safedk.android.analytics.brandsafety;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.safedk.android.utils.Logger;

/** The brand-safety log. */
public class BrandSafetyUtils {

    private static final String LOG_TAG = "SafeDKBrandSafety";

    public static void onWebViewLoadUrl(String sdkPackageName, String url, WebView webView) {
        Logger.d(LOG_TAG, "WebView ", webView, " of sdk '", sdkPackageName, "' loads url ", url);
    }

    public static void onWebChromeClientSet(String sdkPackageName, WebView webView, WebChromeClient client) {
        // The client must be non-null, since its class name is read for the message.
        Logger.d(LOG_TAG, "WebChromeClient ", client.getClass().getName(), " set on WebView ", webView,
                " of sdk '", sdkPackageName, "'");
    }
}
