/*
 * Keeps one network's configuration and, per WebView, the ad id found in its content and the
 * JavaScript interfaces added to it. Both maps are concurrent, so WebView callbacks on different
 * threads can record into them.
 */
package com.safedk.android.analytics.brandsafety.creatives;

import android.webkit.WebView;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What the library knows of one ad network's WebViews. */
public class AdNetworkDiscovery {

    private final AdNetworkConfiguration configuration;
    private final ConcurrentHashMap<WebView, String> adIds = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<WebView, List<Object>> javascriptInterfaces = new ConcurrentHashMap<>();

    public AdNetworkDiscovery(AdNetworkConfiguration configuration) {
        this.configuration = configuration;
    }

    public AdNetworkConfiguration getConfiguration() {
        return configuration;
    }

    /** Group 1 of the first match of the configured ad id pattern, or null. */
    public String extractAdIdFromScript(String script) {
        String adIdPattern = configuration.getString(AdNetworkConfiguration.AD_ID_PATTERN);
        if (adIdPattern == null) {
            return null;
        }
        // The pattern is compiled on each call and must have at least one group, else compiling or
        // group(1) throws. Example: the pattern adId=(\w+) on "x adId=42&y" yields "42".
        Matcher matcher = Pattern.compile(adIdPattern).matcher(script);
        return matcher.find() ? matcher.group(1) : null;
    }

    public void onAdIdFound(WebView webView, String adId) {
        // A later id for the same WebView replaces the earlier one; a null id throws, since the
        // map rejects nulls.
        adIds.put(webView, adId);
    }

    public String getAdId(WebView webView) {
        return adIds.get(webView);
    }

    public void onJavascriptInterfaceAdded(WebView webView, Object javascriptInterface) {
        // computeIfAbsent creates the list atomically, so concurrent first adds to one WebView
        // share a single list; duplicates are kept.
        javascriptInterfaces.computeIfAbsent(webView, key -> new CopyOnWriteArrayList<>()).add(javascriptInterface);
    }

    public List<Object> getJavascriptInterfaces(WebView webView) {
        // An unknown WebView gets the shared immutable empty list, so callers must not add to the
        // result.
        return javascriptInterfaces.getOrDefault(webView, Collections.emptyList());
    }

    /** The configuration names no change to loaded data, so it is loaded as it is. */
    public String modifyLoadedData(WebView webView, String baseUrl, String data) {
        return data;
    }
}
