/*
 * Looks up the package's discovery, matches its ad id pattern against WebView content, and stores
 * any id found for that WebView.
 */
package com.safedk.android.internal;

import android.webkit.WebView;

import com.safedk.android.analytics.brandsafety.creatives.AdNetworkDiscovery;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

public class SafeDKWebAppInterface {

    private static final String LOG_TAG = "SafeDKWebAppInterface";

    /** Hands an ad id found in the WebView's content to its network's discovery. */
    public static void handleWebViewContent(String sdkPackageName, WebView webView, String content, boolean isLoaded) {
        AdNetworkDiscovery adNetworkDiscovery = CreativeInfoManager.getDiscovery(sdkPackageName);
        // A package with no registered discovery, as before start, is ignored.
        if (adNetworkDiscovery != null) {
            // With no pattern configured, this returns null without reading content; null content
            // throws only when a pattern is set.
            String adId = adNetworkDiscovery.extractAdIdFromScript(content);
            if (adId != null) {
                Logger.d(LOG_TAG, "handleWebViewContent - the ad id found is: ", adId);
                adNetworkDiscovery.onAdIdFound(webView, adId);
            }
        }
    }
}
